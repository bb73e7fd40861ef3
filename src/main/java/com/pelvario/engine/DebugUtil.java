/*
 * Wraps android.util.Log behind a compile-time flag; while isEnableTrace is false, every method
 * except forceLogDebug does nothing, though callers still build their message strings.
 */
package com.pelvario.engine;

import android.util.Log;

public class DebugUtil {
    /**
     * Setting this true sends the Trace and Log calls to Logcat; forceLogDebug always logs
     * regardless.
     */
    private static final boolean isEnableTrace = false;

    public static void TraceError(String TAG, String msg) {
        if(isEnableTrace)
            Log.e(TAG, msg);
    }

    public static void TraceException(String TAG, Exception e) {
        if(isEnableTrace)
            Log.e(TAG, e.toString());
    }

    public static void LogVerbose(String TAG, String msg) {
        if(isEnableTrace)
            Log.v(TAG, msg);
    }

    public static void LogInfo(String TAG, String msg) {
        if(isEnableTrace)
            Log.i(TAG, msg);
    }

    public static void LogDebug(String TAG, String msg) {
        if(isEnableTrace)
            Log.d(TAG, msg);
    }

    public static void forceLogDebug(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    public static void TraceWarning(String TAG, String msg) {
        if(isEnableTrace)
            Log.w(TAG, msg);
    }
}
