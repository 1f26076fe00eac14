/*
 * Holds SDK-wide constants and switches: debugMode is set through AlySdk and gates its debug logs,
 * and SDK_VERSION_CODE is sent as sdk_ver.
 */
package com.zaltavik.analysis.sdk.api;

public class ALYSDKConstant {
    public static final int SDK_VERSION_CODE = 4008;
    public static final String SDK_VERSION_NAME = "4.0.0.8";
    public static final String ENCODING = "UTF-8";
    // debug
    public static boolean debugMode = false;
    public static boolean sDebugLog = false;
    public static final boolean DEBUG = false;

    public static final int SDK_PLATFORM = 1;

    public static boolean reportEnabled = true;


    /**
     * Event type codes that AlySdk passes to EventBuilder when it creates events.
     */
    static final int EVENT_TYPE_EVENT = 0x03;
    static final int EVENT_TYPE_VALUE = 0x04;
    static final int EVENT_TYPE_MAP_LIST = 0x05;
    static final int EVENT_TYPE_COUNT = 0x06;

}
