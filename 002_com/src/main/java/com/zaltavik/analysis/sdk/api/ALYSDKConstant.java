/*
 * Shared SDK constants: build and version numbers, logging and upload switches, event type codes,
 * and broadcast and config keys.
 */
package com.zaltavik.analysis.sdk.api;

import com.zaltavik.analysis.analysiscore.BuildConfig;

public class ALYSDKConstant {
    public static final int SDK_BUILD_CODE = 3018;
    public static final String SDK_VERSION = "3.1.1.8";
    /**
     * Both log switches start from the build's debug flag but are not final, so they can be
     * changed at runtime.
     */
    public static boolean ENABLE_LOG = BuildConfig.DEBUG;

    public static boolean sDebugLog = BuildConfig.DEBUG;

    public static final boolean DEBUG = false;
    public static final int SCHEMA_VERSION = 1;

    public static boolean ENABLE_UPLOAD = true;

    /**
     * Package-private type codes that ALYAnalysisApi attaches to each event it creates.
     */
    static final int EVENT_TYPE_KEY = 3;
    static final int EVENT_TYPE_KEY_VALUE = 4;
    static final int EVENT_TYPE_LIST = 5;
    static final int EVENT_TYPE_COUNT = 6;

    public static final String BROADCAST_ACTION = "com.calsario.channel.SDK_BROADCAST";
    public static final String EXTRA_KEY = "KEY";
    public static final String CONFIG_VER_KEY = "config_ver";
    public static final String KEYS_KEY = "keys";
    public static final String OPEN_KEY = "open";


}
