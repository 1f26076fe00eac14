package com.zaltavik.analysis.utils;

import android.util.Log;

/**
 * Writes the SDK's log lines. Callers check ALYSDKConstant.ENABLE_LOG or sDebugLog themselves.
 */
public class Logger {
    private static final String TAG = "<Hola Android>_3018";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
