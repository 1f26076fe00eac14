package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The SDK's stored values, all in one preferences file of its own. Before init the getters
 * return their defaults (null, 0, false) and the setters do nothing.
 */
public class PreferenceUtils {
    private static final String FILE_NAME = "aly_analysis_config";
    public static final String OPEN_ID = "open_id";
    private static final String USER_ID_SAVED = "user_id_saved";
    private static SharedPreferences prefs;

    public static boolean isInitialized() {
        return prefs != null;
    }

    /**
     * Opens the file; on the first run it also makes the open id, which is kept from then on.
     */
    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (!isOpenIdAvailable()) {
            putString(OPEN_ID, UUID.randomUUID().toString());
        }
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

    public static boolean getBoolean(String key) {
        return prefs != null && prefs.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Set once, by the first successful user id reply.
     */
    public static boolean isUserIdSaved() {
        return getBoolean(USER_ID_SAVED);
    }

    public static void saveUserIdFlag(Context context) {
        putBoolean(USER_ID_SAVED, true);
    }

    public static boolean isOpenIdAvailable() {
        return !TextUtils.isEmpty(getString(OPEN_ID));
    }

    /**
     * Makes the open id that CommonUtils.getOpenId reads available.
     */
    public static void loadOpenId(Context context) {
        if (!isOpenIdAvailable()) {
            init(context);
        }
    }
}
