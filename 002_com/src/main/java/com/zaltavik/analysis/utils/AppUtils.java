package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.zaltavik.analysis.utils.prefs.ConfigHelper;
import com.zaltavik.analysis.utils.prefs.PrefKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Device, app and file helpers.
 */
public class AppUtils {

    /**
     * Names the app's database and config files.
     */
    public static String getAppKey(Context context) {
        return Integer.toHexString(context.getPackageName().hashCode());
    }

    /**
     * The Android id; without one, the open id stands in.
     */
    public static String getDeviceId(Context context) {
        String id = getAndroidId(context);
        if (TextUtils.isEmpty(id)) {
            ConfigHelper.loadOpenId(context);
            id = getOpenId();
        }
        return id;
    }

    /**
     * Blocks; call it off the main thread. "" when there is none. An id found is stored.
     */
    public static String getGaid(Context context) {
        String gaid = AdvertisingIdHelper.getGaid(context);
        if (!TextUtils.isEmpty(gaid)) {
            ConfigHelper.putString(PrefKeys.ADVERTISING_ID, gaid);
        }
        return gaid;
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFile(String text, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when this process carries the package name.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Today at local midnight, in milliseconds.
     */
    public static long getDate() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * The id ConfigHelper.loadOpenId made; null before that.
     */
    public static String getOpenId() {
        return ConfigHelper.getString(ConfigHelper.OPEN_ID);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app's version code, 0 when it cannot be read.
     */
    public static int getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
