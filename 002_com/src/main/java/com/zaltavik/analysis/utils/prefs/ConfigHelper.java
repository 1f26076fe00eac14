package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The SDK's stored values, in a preferences file of its own. Before init the getters return their
 * defaults (null, 0) and the setters do nothing.
 */
public class ConfigHelper {
    private static final String FILE_NAME = "hola_analysis_config";
    public static final String OPEN_ID = "open_id";
    private static SharedPreferences prefs;

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key) {
        return prefs == null ? 0 : prefs.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static long getLong(String key) {
        return prefs == null ? 0L : prefs.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static boolean hasOpenId() {
        return !TextUtils.isEmpty(getString(OPEN_ID));
    }

    /**
     * The open id is made once per install and kept; AppUtils.getOpenId reads it.
     */
    public static synchronized void loadOpenId(Context context) {
        if (!isInitialized()) {
            init(context);
        }
        if (!hasOpenId()) {
            putString(OPEN_ID, UUID.randomUUID().toString());
        }
    }
}
