package com.zaltavik.analysis.controller;

import java.util.Map;

/**
 * The SDK's state for one run, set up by AnalysisController.start.
 */
public class SessionConfig {
    public String channelId;
    public String productId;
    public String userId;
    public String customerId;
    public String deviceId;
    /**
     * Where PromotionTracker sends the install report.
     */
    public String installUrl = "https://analytics.example/install";
    public boolean disableAccessPrivacyInfo;
    public long lastCheckInTime;
    /**
     * "sql_config_ver" and "sql_keys" from the remote key config.
     */
    public Map<String, Object> configMap;
    public Map<String, String> extraParams;
    /**
     * The app's version code.
     */
    public int productVersion;
}
