package com.pelvario.engine.util;

/**
 * The outcome of a billing call: a response code (0 is success; Google's codes are positive,
 * IabHelper's own are negative) and a message.
 */
public class IabResult {
    private final int m_response;
    private final String m_message;

    public IabResult(int response, String message) {
        m_response = response;
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    /**
     * Only 0 is success; every other code, positive or negative, is failure.
     */
    public boolean isSuccess() {
        return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (response " + m_response + ")";
    }
}
