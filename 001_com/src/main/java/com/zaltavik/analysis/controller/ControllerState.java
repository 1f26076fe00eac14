/*
 * Holds the mutable values that AnalysisController fills in at startup and updates later; fields
 * are public and are read and written directly without locking.
 */
package com.zaltavik.analysis.controller;

import java.util.Map;

public class ControllerState {
    /**
     * 渠道编号
     */
    public String channelId;

    /**
     * 产品编号
     */
    public String productId;

    /**
     * 请求基础数据成功，返回的用户唯一id
     */
    public String userId;


    /**
     * 客户分配的customer id
     */
    public String customerId;

    /**
     * 远程参数
     */
    public Map<String, Object> remoteConfig;


    public Map<String, String> extras;


    public long lastRefreshTime;

    public int appVersionCode;

    public boolean accessPrivacyDisabled;


}
