/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag at info, error,
 * debug or warn level and silently drops null messages.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

public class AlyLogger {

    public static void logInfo(String info) {
        if (info != null) {
            Log.i("<ALY Android>_4008", info);
        }
    }

    public static void logError(String error) {
        if (error != null) {
            Log.e("<ALY Android>_4008", error);
        }
    }

    /**
     * Alias for logInfo, kept so callers can log at info level without naming it.
     */
    public static void log(String info) {
        logInfo(info);
    }

    public static void debug(String info) {
        if (info != null) {
            Log.d("<ALY Android>_4008", info);
        }
    }

    public static void warn(String warning) {
        if (warning != null) {
            Log.w("<ALY Android>_4008", warning);
        }
    }
}
