/*
 * Gathers device, app, locale, network, battery and storage facts and flattens them into one
 * string map in getCommonParams, which calls most getters here plus CommonUtils. Nearly every
 * getter swallows any Throwable and returns a neutral default (empty string, 0 or -1), so a
 * missing service or permission rarely aborts building the map. The user agent is kept in the
 * static cachedUserAgent, which getUserAgent fills lazily and a runnable posted to the main thread
 * may fill later; userAgentRequested limits that posting to once per process.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zaltavik.analysis.strings.ConfigKeys;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfoUtils {
    /**
     * Queried by getAttributionId; the resolver returns a null cursor when no installed app serves
     * this authority, which yields an empty ID.
     */
    private final static Uri ATTRIBUTION_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN = "aid";

    /**
     * Any failure, including the lookup error thrown for an absent package, counts as not
     * installed.
     */
    private static boolean isPackageInstalled(String pkgName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isFirstTargetAppInstalled(Context context) {
        return isPackageInstalled(ConfigKeys.FIRST_TARGET_PACKAGE, context);
    }

    public static boolean isSecondTargetAppInstalled(Context context) {
        return isPackageInstalled(ConfigKeys.SECOND_TARGET_PACKAGE, context);
    }

    private static String getAttributionId(Context context) {
        String[] projection = new String[]{ATTRIBUTION_ID_COLUMN};
        Cursor c = context.getContentResolver().query(ATTRIBUTION_URI, projection, null, null, null);
        // Only the first row's aid column is read; the cursor is closed on both the found and the
        // not-found path, and a null cursor or empty result gives an empty string.
        if (c != null && c.moveToFirst()) {
            String attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN));
            c.close();
            return attributionId;
        }
        if (c != null) {
            c.close();
        }
        return "";
    }

    public static int getLimitAdTrackingFlag(Context context) {
        // Stays -1 when the ad ID info cannot be read; otherwise 1 if the user limited ad tracking
        // and 0 if not.
        int optOutEnabled = -1;

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            optOutEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
        } catch (Throwable t) {

        }

        return optOutEnabled;
    }

    public static String getLocale() {
        try {
            return Locale.getDefault().toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getLanguage(Context context) {
        try {
            // Reads the locale from the resource configuration, which can differ from the JVM
            // default used by getLocale.
            Locale locale = context.getResources().getConfiguration().locale;
            return locale.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getTimeZoneName() {
        try {
            TimeZone tz = TimeZone.getDefault();
            // The short name depends on whether daylight time is in effect at this moment, so one
            // zone reports its summer or its winter abbreviation depending on the date.
            return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getTimeZoneId() {
        try {
            return TimeZone.getDefault().getID();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getManufacturer() {
        String manufacturer = "";

        try {
            // Spaces become underscores so the value carries no spaces.
            manufacturer = Build.MANUFACTURER.replace(" ", "_");
        } catch (Throwable e) {

        }

        return manufacturer;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCarrierName(Context context) {
        String carrier = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = telephonyManager.getNetworkOperatorName();
        } catch (Throwable e) {

        }

        // An unread or empty operator name is reported as the literal NoCarrier.
        return TextUtils.isEmpty(carrier) ? "NoCarrier" : carrier;
    }

    public static double getScreenDensity(Context context) {
        try {
            return getDisplayMetrics(context).density;
        } catch (Throwable e) {
            return 0.0D;
        }
    }

    public static int getSdkVersion() {
        int sdkVersion = 0;

        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (Throwable e) {

        }

        return sdkVersion;
    }

    public static String getOsVersion() {
        String name = "";

        try {
            name = Build.VERSION.RELEASE;
        } catch (Throwable e) {

        }

        return name;
    }

    public static int getVersionCode(Context context) {
        try {
            // Uses the older int versionCode field; any failure gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Returned even when the window service lookup fails, in which case it holds the values of
        // a freshly constructed DisplayMetrics.
        DisplayMetrics dm = new DisplayMetrics();

        try {
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        } catch (Throwable e) {

        }

        return dm;
    }

    /**
     * The SIM state code of TelephonyManager, or 0 (unknown) when it cannot be read.
     */
    public static int getSimState(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getBuildId() {
        return "Build/" + Build.ID;
    }

    public static int getCpuCount() {
        int count = 0;

        try {
            // Clamped to at least 1; the result is 0 only if the runtime query throws.
            count = Math.max(Runtime.getRuntime().availableProcessors(), 1);
        } catch (Throwable e) {

        }

        return count;
    }

    // Available external storage, in whole gigabytes
    public static long getAvailableExternalStorage() {
        long availableExternalStorage = 0L;

        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                // Block count is widened to long before multiplying so large volumes do not
                // overflow int arithmetic.
                availableExternalStorage = (long)stat.getAvailableBlocks() * stat.getBlockSize();
            }

            // Also runs when storage is not mounted, turning the initial 0 into 0.
            availableExternalStorage = bytesToGigabytes(availableExternalStorage);
        } catch (Throwable e) {

        }

        return availableExternalStorage;
    }

    // Total external storage, in whole gigabytes
    public static long getTotalExternalStorage() {
        long totalExternalStorage = 0L;

        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                // Same long widening as the available-space calculation, using the total block
                // count instead.
                totalExternalStorage = (long)stat.getBlockCount() * stat.getBlockSize();
            }

            totalExternalStorage = bytesToGigabytes(totalExternalStorage);
        } catch (Throwable e) {

        }

        return totalExternalStorage;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static long bytesToGigabytes(double bytes) {
        double gb = 1.073741824E9D;
        // Divides by 2^30 and rounds to the nearest whole number: 1,610,612,736 bytes is exactly
        // 1.5 and becomes 2, while 1,500,000,000 bytes is about 1.40 and becomes 1.
        return Math.round(bytes / gb);
    }


    public static int getBatteryLevel(Context context) {
        int level = 0;
        // A null context returns 0 instead of throwing.
        if (context == null) return level;

        // API 21 and later read the capacity percentage straight from BatteryManager.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager manager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            //Older device
            Intent intent = new ContextWrapper(context.getApplicationContext()).
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The older path reads the sticky battery broadcast, obtained by registering a null
            // receiver, and scales level to a percentage: level 45 of scale 50 gives 45 * 100 / 50
            // = 90.
            level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        return level;
    }

    public static Map<String, String> getCommonParams(Context context) {
        // Every value is stored as a String; numbers become text by concatenation with an empty
        // string, so -1 from getLimitAdTrackingFlag is stored as "-1".
        HashMap<String, String> params = new HashMap<>();

        params.put(ConfigKeys.DEVICE_ID, CommonUtils.getDeviceId(context));
        params.put(ConfigKeys.OPEN_ID, CommonUtils.getOpenId());
        params.put(ConfigKeys.ANDROID_ID, CommonUtils.getAndroidId(context));
        params.put(ConfigKeys.OS_VERSION, DeviceInfoUtils.getOsVersion());
        params.put(ConfigKeys.SDK_VERSION, getSdkVersion() + "");
        params.put(ConfigKeys.MANUFACTURER, DeviceInfoUtils.getManufacturer());
        params.put(ConfigKeys.DEVICE_TYPE, CommonUtils.getDeviceType(context) + "");
        params.put(ConfigKeys.MODEL, getModel());
        params.put(ConfigKeys.VERSION_CODE, getVersionCode(context) + "");
        params.put(ConfigKeys.VERSION_NAME, getVersionName(context) + "");
        params.put(ConfigKeys.NETWORK_TYPE, CommonUtils.getNetworkType(context) + "");
        params.put(ConfigKeys.CARRIER_ID, CommonUtils.getCarrierId(context) + "");
        // This key and AD_TRACKING_FLAG below each make their own getLimitAdTrackingFlag call, so
        // the advertising ID service is queried twice per map.
        params.put(ConfigKeys.AD_TRACKING_LIMITED, getLimitAdTrackingFlag(context) + "");
        params.put(ConfigKeys.LANGUAGE, getLanguage(context));
        params.put(ConfigKeys.AD_TRACKING_FLAG, getLimitAdTrackingFlag(context) + "");
        // getAttributionId has no catch of its own, so an exception from its content query
        // propagates out of getCommonParams.
        params.put(ConfigKeys.ATTRIBUTION_ID, getAttributionId(context) + "");
        params.put(ConfigKeys.LOCALE, getLocale() + "");

        params.put(ConfigKeys.TIME_ZONE_NAME, getTimeZoneName() + "");
        params.put(ConfigKeys.TIME_ZONE_ID, getTimeZoneId() + "");

        params.put(ConfigKeys.CARRIER_NAME, getCarrierName(context) + "");
        params.put(ConfigKeys.SCREEN_DENSITY, getScreenDensity(context) + "");
        params.put(ConfigKeys.CPU_COUNT, getCpuCount() + "");
        params.put(ConfigKeys.TOTAL_STORAGE, getTotalExternalStorage() + "");
        params.put(ConfigKeys.AVAILABLE_STORAGE, getAvailableExternalStorage() + "");

        params.put(ConfigKeys.BUILD_ID, getBuildId( ) + "");

        // The placeholder key is present in every map, always with an empty value.
        params.put(ConfigKeys.PLACEHOLDER, "");

        // A fixed platform code, the same number that appears in AlyLogger's tag.
        params.put(ConfigKeys.PLATFORM_CODE, "4008");

        return params;
    }

    /**
     * Empty means not loaded yet; getUserAgent attempts a load on each call while it stays empty.
     */
    private static String cachedUserAgent = "";
    /**
     * Set once the main-thread WebView load has been posted, so later background calls do not post
     * again even if that attempt fails.
     */
    private static boolean userAgentRequested;

    public static String getUserAgent(final Context context) {
        // A null context skips loading and returns whatever is cached, possibly empty.
        if (TextUtils.isEmpty(cachedUserAgent) && context != null) {
            cachedUserAgent = loadUserAgent(context);
        }
        return cachedUserAgent;
    }

    private static String loadUserAgent(Context context) {
        // API 17 and later use the public default user agent call and return empty on failure
        // without trying the fallbacks below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Throwable throwable) { }

            return "";
        }
        try {
            // Older releases build the settings class named in ConfigKeys by reflection, passing
            // null as the second constructor argument, and call its user agent getter.
            Class<?> webSettingsClassicClass = Class.forName(ConfigKeys.WEB_SETTINGS_CLASS);
            Constructor<?> constructor = webSettingsClassicClass.getDeclaredConstructor(
                    Context.class, Class.forName(ConfigKeys.WEB_VIEW_CLASSIC_PARAM_CLASS));
            constructor.setAccessible(true);
            Method method = webSettingsClassicClass.getMethod(ConfigKeys.USER_AGENT_GETTER);
            return (String) method.invoke(constructor.newInstance(context, null));
        } catch (Throwable e) {
            try {
                // On the main thread a throwaway WebView supplies the string directly.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return new WebView(context).getSettings().getUserAgentString();
                }
                // A WebView may only be created on the main thread; fill the cache from there
                if (!userAgentRequested) {
                    userAgentRequested = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                try {
                                    // Runs later on the main thread; the result only reaches
                                    // callers through cachedUserAgent on their next getUserAgent
                                    // call.
                                    cachedUserAgent = new WebView(context).getSettings().getUserAgentString();
                                } catch (Throwable e1) {
                                    e1.printStackTrace();
                                }
                            } catch (Throwable e1) {
                                throw e1;
                            }

                        }
                    });
                }
                // Off the main thread this returns the current cache, usually still empty at this
                // point.
                return cachedUserAgent;
            } catch (Throwable throwable) {
                return "";
            }
        }


    }

}
