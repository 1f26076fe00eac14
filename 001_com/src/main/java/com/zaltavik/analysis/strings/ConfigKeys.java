/*
 * Holds, as plain public static strings, the table names, SQL, stored keys, request parameter
 * names, JSON field names and class or member names the SDK uses. None is final, so any code can
 * reassign one while running; hasValidValues scans every static String field by reflection and
 * fails if one is null or empty. Several constants under different names share one value and so
 * address the same stored entry, column or parameter.
 */
package com.zaltavik.analysis.strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names and values the SDK uses for preferences, SQL, HTTP parameters, JSON fields and reflection.
 * Where two constants are written by one class and read by another, they hold the same string.
 */
public class ConfigKeys {

    // Database and stored files
    public static String DB_NAME_PREFIX = "channelTable";
    /**
     * Both table-name constants and SqlConstant.TABLE_NAME must equal the table
     * SQL_CREATE_FIRST_TABLE creates; changing one alone points statements at a table that does
     * not exist.
     */
    public static String EVENT_TABLE_NAME = "EventTable2";
    public static String TABLE_NAME = "EventTable2";
    public static String INSERT_PREFIX = "INSERT INTO ";
    /**
     * Joined as INSERT_PREFIX + TABLE_NAME + VALUES_PREFIX this reads INSERT INTO EventTable2(key,
     * sendState, value, msgKey, level, date) VALUES (' so the caller goes on with the key and must
     * close each quoted value and the parenthesis. Columns left out take the table defaults: ID
     * counts up, and failtime and extra_int start at 0.
     */
    public static String VALUES_PREFIX = "(key, sendState, value, msgKey, level, date) VALUES ('";
    /**
     * These column names are the ones SqlConstant, KEY_ID and KEY_MESSAGE refer to. IF NOT EXISTS
     * makes the statement harmless on every open, but it never alters a table that already exists,
     * so a column added here does not reach devices that already have the table.
     */
    public static String SQL_CREATE_FIRST_TABLE = "CREATE TABLE if NOT EXISTS EventTable2 ( ID INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, failtime INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)";
    /**
     * Mirrors the first table without ID and failtime, with dataid in their place; the shared
     * columns default the same way.
     */
    public static String SQL_CREATE_SECOND_TABLE = "CREATE TABLE if NOT EXISTS EventTable2_Temp ( dataid INTEGER DEFAULT 0, date INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)";
    /**
     * Same strings as SqlConstant.COL_ID and COL_VALUE, naming the ID and value columns of the
     * event table.
     */
    public static String KEY_ID = "ID";
    public static String KEY_MESSAGE = "value";
    public static String CONFIG_FILE_PREFIX = "config_json";
    public static String DEBUG_FLAG_FILE_NAME = "log.txt";
    public static String PROMOTION_CONFIG_FILE = "hola.conf";

    // Preference keys
    public static String KEY_DISABLE_ACCESS_PRIVACY_INFO = "key_disable_access_privacy_info";
    /**
     * These strings are the keys under which values persist on the device between runs; renaming
     * one makes the SDK stop seeing what earlier runs stored under the old key.
     */
    public static String KEY_CUSTOMER_ID = "key_customer_id";
    /**
     * Besides its place among the stored keys, this string is the query name HttpSender gives the
     * user id.
     */
    public static String KEY_USER_ID = "userId";
    public static String KEY_LAST_REFRESH_TIME = "sp_key_last_checkin_time";
    public static String KEY_CI_FLAG = "checkin_key";
    public static String KEY_GAID_TRY_TIMES = "key_gaid_retry_times";
    /**
     * KEY_GAID_CACHE and PREF_GAID are one key, so a value written under either is read back by
     * both; CommonUtils.getGaid and getDeviceId reach it through KEY_GAID_CACHE.
     */
    public static String KEY_GAID_CACHE = "advertising_id";
    public static String PREF_GAID = "advertising_id";
    public static String PREF_AFID = "afid";
    public static String PREF_USER_ID_STATUS = "user_id_status";
    public static String PREF_USER_ID = "sql_key_account_player_id";
    public static String PREF_GAME_PLAYER_ID = "sql_key_account_game_player_id";
    /**
     * KEY_REFERRER and REPORT_FLAG_KEY share one key, so writing either overwrites the value read
     * through the other.
     */
    public static String KEY_REFERRER = "receive_reffer";
    public static String REPORT_FLAG_KEY = "receive_reffer";
    public static String newFlagKey = "is_new_user";
    /**
     * Each run of constants with one value addresses a single stored entry: three for reffer,
     * three for pid_c, and two each for install_time and click_time.
     */
    public static String REFERRER_KEY = "reffer";
    public static String referrerKey = "reffer";
    public static String INSTALL_REFERRER = "reffer";
    public static String PID_CHANNEL_KEY = "pid_c";
    public static String PROMOTION_PID_C = "pid_c";
    public static String statKey = "pid_c";
    public static String INSTALL_TIME_KEY = "install_time";
    public static String installTimeKey = "install_time";
    public static String CLICK_TIME_KEY = "click_time";
    public static String clickTimeKey = "click_time";
    public static String INSTALL_SENT = "is_send_install";
    public static String APK_PROMOTION = "is_promotion_package";
    public static String OPT_OUT_ENABLED = "optoutenabled";
    public static String PROMOTION_ID = "promotion_id";
    public static String PROMOTION_CHANNEL = "promotion_channel";

    // Remote key config
    public static String KEY_EVENT_KEYS = "sql_keys";
    public static String KEY_CONFIG_VERSION = "sql_config_ver";
    public static String JSON_VERSION = "config_ver";
    public static String JSON_KEYS = "keys";
    public static String JSON_OPEN = "open";

    // Events
    public static String SESSION_START_EVENT = "_CI";
    public static String EVENT_USER_ID = "UID";
    public static String VALUE_SUCCESS = "1";
    public static String VALUE_FAILURE = "0";
    public static String LOGIN_EVENT = "GIB";
    public static String METHOD_KEY = "M";
    public static String SUCCESS_KEY = "S";

    // Broadcast of the user id
    public static String ACTION_USER_ID = "com.calsario.channel.SDK_BROADCAST";
    /**
     * A sender and a receiver of this broadcast match on the action and the extra name as exact
     * strings, so both sides must use these two values.
     */
    public static String EXTRA_USER_ID = "KEY";

    // HTTP headers
    public static String HEADER_CONTENT_TYPE = "Content-Type";
    public static String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static String CONTENT_TYPE_JSON = "application/json";
    /**
     * HttpSender appends "; charset=utf-8" to this, giving text/plain; charset=utf-8, which
     * matches the UTF-8 bytes it writes.
     */
    public static String CONTENT_TYPE_TEXT = "text/plain";
    public static String HEADER_ACCEPT = "Accept";
    public static String VALUE_ACCEPT = "*/*";
    public static String HEADER_CONNECTION = "Connection";
    public static String VALUE_CONNECTION = "close";
    public static String HEADER_USER_AGENT = "User-Agent";

    // User id and basic data requests
    public static String KEY_DEVICE_ID = "device_id";
    public static String KEY_MAC_ADDRESS = "mac";
    public static String KEY_OPEN_ID = "open_id";
    public static String PARAM_CUSTOMER_ID = "customer_id";
    public static String KEY_APP_ID = "app_id";
    public static String KEY_CHANNEL_INFO = "channel_info";
    public static String KEY_APP_VERSION = "app_version";
    public static String KEY_APP_PACKAGE = "app_package";
    /**
     * HttpSender builds the event query from KEY_PRODUCT_ID, KEY_CHANNEL, KEY_USER_ID and
     * KEY_DEVICE_ID, so changing these renames its parameters.
     */
    public static String KEY_PRODUCT_ID = "product_id";
    public static String KEY_GAID = "gaid";
    public static String KEY_DEVICE_INFO = "device_info";
    public static String KEY_TIMEZONE = "timezone";
    public static String KEY_VERSION_CODE = "version_code";
    public static String KEY_SDK_VER = "sdk_ver";
    public static String KEY_CHANNEL = "channel";
    public static String KEY_SUCCESS = "success";
    public static String KEY_STATUS_CODE = "status";
    public static String KEY_BRAND = "brand";
    public static String KEY_MODEL = "model";
    public static String KEY_IMEI = "imei";
    public static String KEY_GAID_INFO = "gaid_info";
    public static String KEY_OS_VERSION = "os_version";
    public static String KEY_TOTAL_STORAGE = "total_storage";
    public static String KEY_VERSION_CODE_INFO = "version_code";
    public static String KEY_VERSION_NAME = "version_name";
    public static String KEY_NETWORK_TYPE = "network_type";
    public static String KEY_LOCALE = "locale";
    public static String KEY_CARRIER = "carrier";
    public static String KEY_CPU_COUNT = "cpu_count";
    public static String KEY_SCREEN_DENSITY = "screen_density";
    public static String KEY_BUILD_ID = "build_id";
    public static String KEY_BOOT_TIME = "boot_time";
    public static String KEY_SCREEN_HEIGHT = "screen_height";
    public static String KEY_AVAILABLE_STORAGE = "available_storage";
    public static String KEY_SIM_STATE = "sim_state";
    public static String KEY_BATTERY_LEVEL = "battery_level";

    // Conversion, layer and AF id requests
    public static String KEY_CODE = "code";
    /**
     * PARAM_GAID, KEY_GAID, GAID and gaidKey all send gaid; PLATFORM_NAME, PF_VALUE and
     * PLATFORM_VALUE all hold android.
     */
    public static String PARAM_GAID = "gaid";
    public static String PLATFORM_NAME = "android";
    public static String PF_VALUE = "android";
    public static String KEY_SDK_TYPE = "sdk_type";
    public static String ACCESS_KEY = "aly_sdk_access";
    public static String SECRET_KEY = "aly_sdk_secret";
    public static String KEY_PACKAGE_NAME = "package_name";
    public static String PARAM_DEVICE_INFO = "device_info";

    // Common device parameters
    public static String DEVICE_ID = "device_id";
    public static String OPEN_ID = "open_id";
    public static String ANDROID_ID = "android_id";
    public static String OS_VERSION = "os_version";
    /**
     * Unlike the snake_case names around them, these send sdkVersion and gameVersion;
     * sdkVersionKey (sdk_version) and KEY_SDK_VER (sdk_ver) are separate names, so a request sends
     * whichever spelling its constant holds.
     */
    public static String SDK_VERSION = "sdkVersion";
    public static String MANUFACTURER = "manufacturer";
    public static String DEVICE_TYPE = "device_type";
    public static String MODEL = "model";
    public static String VERSION_CODE = "gameVersion";
    public static String VERSION_NAME = "version_name";
    public static String NETWORK_TYPE = "network_type";
    public static String CARRIER_ID = "carrier_id";
    public static String AD_TRACKING_LIMITED = "ad_tracking_limited";
    public static String LANGUAGE = "language";
    public static String AD_TRACKING_FLAG = "ad_tracking_flag";
    public static String ATTRIBUTION_ID = "attribution_id";
    public static String LOCALE = "locale";
    public static String TIME_ZONE_NAME = "time_zone_name";
    public static String TIME_ZONE_ID = "time_zone_id";
    public static String CARRIER_NAME = "carrier_name";
    public static String SCREEN_DENSITY = "screen_density";
    public static String CPU_COUNT = "cpu_count";
    public static String TOTAL_STORAGE = "total_storage";
    public static String AVAILABLE_STORAGE = "available_storage";
    public static String BUILD_ID = "build_id";
    public static String PLACEHOLDER = "reserved";
    public static String PLATFORM_CODE = "platform_code";
    /**
     * FIRST_TARGET_PACKAGE holds the same package name as hafbPackage.
     */
    public static String FIRST_TARGET_PACKAGE = "com.facebook.katana";
    public static String SECOND_TARGET_PACKAGE = "com.instagram.android";
    /**
     * Class and method names looked up as text, so they must match the platform names exactly;
     * CommonUtils.isClassAvailable reports a class that does not load as false instead of
     * throwing.
     */
    public static String WEB_SETTINGS_CLASS = "android.webkit.WebSettingsClassic";
    public static String WEB_VIEW_CLASSIC_PARAM_CLASS = "android.webkit.WebViewClassic";
    public static String USER_AGENT_GETTER = "getUserAgentString";

    // Install referrer
    public static String REFERRER_CLIENT_CLASS = "com.android.installreferrer.api.InstallReferrerClient";
    public static String REFERRER_TAG = "referrer";
    /**
     * The two spellings of each separator hold the same character, so code using either one splits
     * text alike.
     */
    public static String PAIR_SEPARATOR = "&";
    public static String pairSeparator = "&";
    public static String KEY_VALUE_SEPARATOR = "=";
    public static String keyValueSeparator = "=";
    public static String PID_KEY = "pid";
    public static String pidKey = "pid";
    public static String CHANNEL_KEY = "c";
    public static String CLICK_ID_KEY = "clickid";

    // Promotion and install report
    public static String NOT_SET_PROMOTION_ID = "google-play";
    public static String NOT_SET_PROMOTION_CHANNEL = "organic";
    public static String PROMOTION_INFO = "pinfo";
    public static String IS_PROMOTION = "isPromotion";
    public static String PROMOTION_KEY = "promotionKey";
    public static String PROMOTION_SUB_CHANNEL = "promotionSubC";
    /**
     * Each package constant pairs with the key of the same prefix: hagsPackage with hagsKey,
     * hagpPackage with hagpKey, hafbPackage with hafbKey.
     */
    public static String hagsPackage = "com.huawei.appmarket";
    public static String hagpPackage = "com.android.vending";
    public static String hafbPackage = "com.facebook.katana";
    public static String hagsKey = "hags";
    public static String hagpKey = "hagp";
    public static String hafbKey = "hafb";
    public static String installerKey = "installer";
    public static String packageNameKey = "package";
    public static String emptyKey = "ext1";
    public static String sdkVersionKey = "sdk_version";
    public static String extraBlankKey = "ext2";
    public static String languageKey = "lang";
    public static String pdtidKey = "pdtid";
    public static String pvcKey = "pvc";
    public static String userIdKey = "uid";
    public static String par1Key = "par1";
    public static String par2Key = "par2";
    public static String brandKey = "brand";
    public static String modelKey = "model";
    public static String osVersionKey = "os";
    public static String androidIdKey = "android_id";
    public static String cidKey = "cid";
    public static String gaidKey = "gaid";
    public static String openIdKey = "openid";
    public static String ladtKey = "ladt";
    public static String cidRefKey = "cid_ref";
    public static String encryptedReferrerKey = "af_enc";
    public static String pidTypeKey = "pid_type";
    public static String utmContentKey = "utm_content";
    public static String utmSourceKey = "utm_source";
    public static String utmMediumKey = "utm_medium";
    public static String encryptKey = "aly_salt";
    public static String encryptedValueKey = "apk";
    /**
     * The four pid type values are distinct; defaultPidValue holds organic, the same text as
     * NOT_SET_PROMOTION_CHANNEL.
     */
    public static String unknownPidValue = "unknown";
    public static String defaultPidValue = "organic";
    public static String utmPidValue = "utm";
    public static String otherPidValue = "other";
    public static String requestNameKey = "ALYInstall/4008";

    // Login
    public static String GUEST_LOGIN = "guest";
    public static String FACEBOOK_LOGIN = "facebook";
    public static String TWITTER_LOGIN = "twitter";
    public static String PORTAL_LOGIN = "portal";
    public static String HUAWEI_TYPE = "huawei";
    public static String PACKAGE_NAME = "packageName";
    public static String GAME_ACCOUNT_ID = "gameAccountId";
    public static String LOGIN_TYPE = "thirdPartyName";
    public static String OPEN_TOKEN = "thirdPartyToken";
    public static String PLATFORM_KEY = "platform";
    public static String PLATFORM_VALUE = "android";
    /**
     * USER_ID sends the name staToken, a different parameter from the userId of KEY_USER_ID.
     */
    public static String USER_ID = "staToken";
    public static String GAID = "gaid";
    public static String DEVICE_IMEI = "imei";
    public static String ACCOUNT_KIT_VERSION = "accountKitVersion";
    public static String GGID = "ggid";
    public static String ERROR_PREFIX_1 = "<html>";
    public static String ERROR_PREFIX_2 = "<!DOCTYPE";
    /**
     * STATUS_CODE and KEY_CODE both read code, and RESULT_SUCCESS and KEY_SUCCESS both read
     * success, while KEY_STATUS_CODE reads status.
     */
    public static String STATUS_CODE = "code";
    public static String RESULT = "message";
    public static String RESULT_SUCCESS = "success";
    public static String APP_ID = "appId";
    public static String CP_ID = "cpId";
    public static String PLAYER_ID = "playerId";
    public static String KEY_TYPE = "type";
    public static String TS = "ts";
    public static String PLAYER_LEVEL = "playerLevel";
    public static String PLAYER_SIGN = "playerSSign";
    public static String DISPLAY_NAME = "displayName";
    public static String TWITTER_ID = "id";
    public static String TWITTER_USER_NAME = "name";
    public static String TWITTER_AUTH_TOKEN = "token";

    // Purchase log report
    public static String DEVICE_INFO = "device_info";
    public static String PLAYER_USER_ID = "device_id";
    public static String EXTRA_VALUE = "avid";
    public static String EXTRA_KEY = "AVID";
    public static String GAME_PLAYER_ID = "game_player_id";
    public static String APP_VERSION = "product_version";
    public static String PURCHASE_SIGNATURE = "signature";
    public static String PURCHASE_JSON = "original";
    public static String APP_INFO = "app_info";
    public static String GAME_ACCOUNT_SERVER = "server";
    public static String EXTRA_MAP = "extra_map";
    public static String REPORT_COUNT_LABEL = "payList size :";
    public static String EID_DETAILS = "aly_paylog_call";
    public static String EID_REQUEST = "aly_paylog_start";
    public static String EID_GIVE_UP = "aly_paylog_finish_fail";
    public static String EID_RESULT = "aly_paylog_finish_ok";
    public static String EID_RETRY_FAILED = "fail";
    public static String SEPARATOR = "-";

    // Unity
    public static String UNITY_PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";
    public static String UNITY_PLAYER_FIELD_NAME = "currentActivity";
    public static String ACTIVITY_TYPE_NAME = "android.app.Activity";
    public static String SEND_MESSAGE_METHOD_NAME = "UnitySendMessage";
    public static String KEY_FUNCTION = "function";
    public static String KEY_CPADSID = "cpadsid";
    public static String SENT_MESSAGE_LOG_TAG = "sendToUnity";
    /**
     * Names of a non-public platform class, its static method and its field, reachable only by
     * reflection.
     */
    public static String ACTIVITY_THREAD_CLASS_NAME = "android.app.ActivityThread";
    public static String CURRENT_ACTIVITY_THREAD_METHOD = "currentActivityThread";
    public static String ACTIVITIES_FIELD = "mActivities";

    /**
     * Checks the values again before the SDK starts; false when any of them is empty.
     */
    public static boolean freshValues() {
        // Delegates with no caching, so each call repeats the full scan and sees any value
        // reassigned since the last call.
        return hasValidValues();
    }

    /**
     * Walks the fields declared on this class only and reads each static String field with a null
     * receiver, which static fields allow. The first null or empty value ends the scan with false,
     * so the result is true only while every string here is non-empty.
     */
    public static boolean hasValidValues() {
        try {
            for (Field field : ConfigKeys.class.getDeclaredFields()) {
                // The type must be exactly String, so static fields of other types are skipped,
                // while a new static String field joins the check with no other change.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    String value = (String) field.get(null);
                    if (value == null || value.isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            // A field that cannot be read makes the check fail instead of passing the exception to
            // the caller.
            return false;
        }
    }
}
