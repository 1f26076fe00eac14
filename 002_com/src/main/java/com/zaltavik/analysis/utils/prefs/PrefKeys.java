/*
 * Key strings gathered in one class so that code storing and reading a setting can refer to a
 * single constant. They cover user and customer ids, config and key lists, referrer and promotion
 * data, check-in time and privacy flags.
 */
package com.zaltavik.analysis.utils.prefs;

public class PrefKeys {
    public static final String USER_ID = "userId";
    public static final String CONFIG_JSON = "config_json";
    public static final String SEND_OPENID = "send_openid";
    public static final String SEND_GAID = "send_gaid";
    public static final String GAID_RETRY_TIMES = "key_gaid_retry_times";
    public static final String CUSTOMER_ID = "key_customer_id";

    public static final String SQL_CONFIG_VER = "sql_config_ver";
    public static final String SQL_KEYS = "sql_keys";
    public static final String DISABLE_ACCESS_PRIVACY_INFO = "key_disable_access_privacy_info";
    public static final String CHECKIN_KEY = "checkin_key";
    /**
     * The string value names the entry, not the constant name; several values here differ from
     * their constant names, and changing a value names a different entry from before.
     */
    public static final String REFERRER = "reffer";
    public static final String IS_SEND_INSTALL = "is_send_install";
    public static final String PID = "pid_c";
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String OPT_OUT_ENABLED = "optoutenabled";

    public static final String IS_NEW_USER = "is_new_user";
    public static final String PROMOTION_ID = "promotion_id";
    public static final String PROMOTION_CHANNEL = "promotion_channel";

    public static final String IS_PROMOTION_PACKAGE = "is_promotion_package";

    public static final String RECEIVE_REFERRER = "receive_reffer";

    public static final String SQL_KEY_ACCOUNT_PLAYER_ID = "sql_key_account_player_id";
    public static final String SQL_KEY_ACCOUNT_GAME_PLAYER_ID = "sql_key_account_game_player_id";

    public static final String LAST_CHECKIN_TIME_KEY = "sp_key_last_checkin_time";
}
