/*
 * Parses the purchase JSON once, in the constructor. It keeps the sku that Inventory keys on and
 * the token that consumption sends, plus the raw text for toString.
 */
package com.pelvario.engine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the store's purchase JSON once IabHelper has verified its signature.
 */
public class Purchase {
    private final String m_originalJson;
    private final String m_sku;
    private final String m_token;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        m_originalJson = jsonPurchaseInfo;
        m_sku = json.getString("productId");
        // A missing purchaseToken becomes an empty string, while a missing productId throws
        // JSONException.
        m_token = json.optString("purchaseToken");
    }

    public String getSku() {
        return m_sku;
    }

    public String getToken() {
        return m_token;
    }

    @Override
    public String toString() {
        return "Purchase(" + m_sku + "): " + m_originalJson;
    }
}
