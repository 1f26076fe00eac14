/*
 * Builds the conversion upload. Each buildParams call makes a fresh map with a fixed ubt_keys tag,
 * the user id as token, the product id, the GAID cached in preferences, the platform name, the SDK
 * version and an sdk type of 1. The request body is the conversion data given to the constructor,
 * returned unchanged. Retries stop at a count of 3 or when the network is unavailable.
 */
package com.zaltavik.analysis.basicdata.conversion;

import com.zaltavik.analysis.basicdata.BaseRequestTask;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.api.ApiUrls;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversionRequestTask extends BaseRequestTask {

    private static String TOKEN_KEY = "token";

    private static String UBT_KEYS_KEY = "ubt_keys";

    private static String PRODUCT_ID_KEY = "product_id";

    private static String PF_KEY = "pf";

    private static String SDK_VER_KEY = "sdk_ver";

    /**
     * Sent as the request body exactly as passed in, and never changed after construction.
     */
    private String conversionData;

    public ConversionRequestTask(String conversionData) {
        this.conversionData = conversionData;

    }

    @Override
    public String getUrl() {
        return ApiUrls.getConversionUrl();
    }

    @Override
    public Map buildParams() {
        // A new map on every call, so nothing is cached between requests; ConcurrentHashMap
        // rejects null keys and values, so each value must be non-null when stored.
        Map<String, String> params = new ConcurrentHashMap();
        putIfNotEmpty(params, UBT_KEYS_KEY, "SCTYPE_CAMPAIGN_OUT");
        putIfNotEmpty(params, TOKEN_KEY, AnalysisController.getInstance().getState().userId);
        putIfNotEmpty(params, PRODUCT_ID_KEY, AnalysisController.getInstance().getState().productId);
        // Reads whatever GAID was cached in preferences earlier instead of querying the device.
        String gaid = PreferenceUtils.getString(ConfigKeys.KEY_GAID_CACHE);
        putIfNotEmpty(params, ConfigKeys.KEY_GAID, gaid);
        putIfNotEmpty(params, PF_KEY, ConfigKeys.PLATFORM_NAME);
        putIfNotEmpty(params, SDK_VER_KEY, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));
        putIfNotEmpty(params, ConfigKeys.KEY_SDK_TYPE, String.valueOf(1));
        return params;
    }

    @Override
    public String getBody() {
        return conversionData;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }
}
