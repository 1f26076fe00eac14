package com.zaltavik.analysis.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own folder on external storage, where a developer may drop the debug flag file.
 */
public class ALYSDCardUtil {

    /**
     * "" when there is no context or no external storage.
     */
    public static String getExternalSDPath(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            return dir == null ? "" : dir.getAbsolutePath();
        } catch (Throwable e) {
            return "";
        }
    }
}
