/*
 * Supplies HttpRequestTask with the basic-data URL, a map of product id, app version code, SDK
 * version code and channel read from the AnalysisController state, the device user agent and a
 * retry rule. The map is built on the first buildParams call and that same instance is returned on
 * every later call.
 */
package com.zaltavik.analysis.basicdata.basic;

import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.api.ApiUrls;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;

public class BasicDataRequestTask extends HttpRequestTask {
    /**
     * Null until the first buildParams call and never rebuilt afterwards, so later changes to the
     * controller state do not reach it.
     */
    private Map<String, String> params;

    @Override
    public String getUrl() {
        return ApiUrls.getBasicDataUrl();
    }

    @Override
    public Map buildParams() {

        if(params == null){
            params = new HashMap<>();

            // Any Throwable is swallowed and the partly filled map stays cached; if the first read
            // throws, the map stays empty for every later call.
            try {
                putIfNotEmpty(params,ConfigKeys.KEY_PRODUCT_ID,AnalysisController.getInstance().getState().productId);
                int versionCode = AnalysisController.getInstance().getState().appVersionCode;
                putIfNotEmpty(params,ConfigKeys.KEY_VERSION_CODE, String.valueOf(versionCode));
                putIfNotEmpty(params,ConfigKeys.KEY_SDK_VER, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));

                putIfNotEmpty(params,ConfigKeys.KEY_CHANNEL, AnalysisController.getInstance().getState().channelId);
            }catch (Throwable e){

            }
        }
        return params;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // Retries at counts 0, 1 and 2 while the network is reported available, and stops at 3.
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }
}
