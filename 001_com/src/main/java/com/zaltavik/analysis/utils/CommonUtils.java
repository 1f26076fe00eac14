package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.statistics.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.UUID;

/**
 * Device, app, file and text helpers. The getters report a failure as "" or 0 instead of throwing.
 */
public class CommonUtils {
    private static final String DEVICE_ID = "device_id";
    private static String deviceId;
    private static String gaid;

    /**
     * Names this process's database and config files, so processes never share them.
     */
    public static String getNameSuffix(Context context) {
        return Integer.toHexString(getProcessName(context).hashCode());
    }

    private static String getProcessName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return context.getPackageName();
    }

    /**
     * True when this process carries the package name.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    /**
     * The advertising id, kept in memory and under ConfigKeys.KEY_GAID_CACHE once found. Where it
     * cannot be read (main thread, no Play services) the stored one is returned, or "".
     */
    public static String getGaid(Context context) {
        if (TextUtils.isEmpty(gaid)) {
            String id = AdvertisingIdHelper.getGaid(context);
            if (TextUtils.isEmpty(id)) {
                id = PreferenceUtils.getString(ConfigKeys.KEY_GAID_CACHE);
                return id == null ? "" : id;
            }
            gaid = id;
            PreferenceUtils.putString(ConfigKeys.KEY_GAID_CACHE, id);
        }
        return gaid;
    }

    /**
     * The id this install reports for the device: chosen once (stored advertising id, else the
     * Android id, else a random one), then kept in the preferences. Cheap on any thread.
     */
    public static synchronized String getDeviceId(Context context) {
        if (TextUtils.isEmpty(deviceId)) {
            if (!PreferenceUtils.isInitialized()) {
                PreferenceUtils.init(context);
            }
            String id = PreferenceUtils.getString(DEVICE_ID);
            if (TextUtils.isEmpty(id)) {
                id = PreferenceUtils.getString(ConfigKeys.KEY_GAID_CACHE);
                if (TextUtils.isEmpty(id)) {
                    id = getAndroidId(context);
                }
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                }
                PreferenceUtils.putString(DEVICE_ID, id);
            }
            deviceId = id;
        }
        return deviceId;
    }

    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The open id PreferenceUtils made; "" before the preferences are loaded.
     */
    public static String getOpenId() {
        String id = PreferenceUtils.getString(PreferenceUtils.OPEN_ID);
        return id == null ? "" : id;
    }

    /**
     * "" unless the build allows the IMEI and the app may read it.
     */
    public static String getImei(Context context) {
        if (!BuildConfig.IMEI) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The Wi-Fi hardware address as aa:bb:cc:dd:ee:ff, or "".
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 1 for a phone, 2 for a tablet (large screen or bigger).
     */
    public static int getDeviceType(Context context) {
        try {
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * MCC and MNC of the current network operator, or "".
     */
    public static String getCarrierId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getNetworkOperator();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Package name and version name, as "com.example.game/1.2.0".
     */
    public static String getAppInfo(Context context) {
        return context.getPackageName() + "/" + DeviceInfoUtils.getVersionName(context);
    }

    /**
     * Brand and model, as "Google_Pixel 7".
     */
    public static String getDeviceTag(Context context) {
        return Build.BRAND + "_" + Build.MODEL;
    }

    public static String getChannelInfo(String productId, String channelId) {
        return productId + "_" + channelId;
    }

    /**
     * Wall-clock time of the last boot, in milliseconds.
     */
    public static long getBootTime(Context context) {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 0 none or unknown (also without a context), 1 Wi-Fi, 2/3/4/5 mobile 2G/3G/4G/5G, 6 other.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return 6;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return 5;
                default:
                    return 3;
            }
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * A 16-character random key that tells a resent event from a new one.
     */
    public static String generateMsgKey() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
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
     * The file's UTF-8 text, or null when it cannot be read.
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

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
