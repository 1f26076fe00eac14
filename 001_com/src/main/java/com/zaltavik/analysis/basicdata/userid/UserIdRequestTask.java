/*
 * Builds the user-id request. The first buildParams call gathers device and app identifiers,
 * product and channel info, the GAID and an encoded JSON block of device details, then caches that
 * map. Later calls reuse the map and only retry a missing device id, and every call writes the
 * current customer id. The user agent comes from the controller context, and retries continue
 * while the count is below 6 and the network is available.
 */
package com.zaltavik.analysis.basicdata.userid;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.api.ApiUrls;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.codec.ValueEncoder;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UserIdRequestTask extends HttpRequestTask {
    /**
     * Set on the first build. Later calls only refill the device id and the customer id.
     */
    private Map cachedParams;

    @Override
    public String getUrl() {
        return ApiUrls.getUserIdUrl();
    }

    @Override
    public Map buildParams() {
        if(cachedParams == null){
            // A failed check is only logged; the build goes on with whatever values exist.
            if(!ConfigKeys.hasValidValues()){
                AlyLogger.log("freshValues failed, exist empty values.");
            }

            // ConcurrentHashMap does not accept null values, so each value must be non-null when
            // it is stored.
            Map<String, String> params = new ConcurrentHashMap<>();

            Context context = AnalysisController.getInstance().getContext();

            // If no device id is stored here, the else branch looks it up again on later calls.
            String deviceid = CommonUtils.getDeviceId(context);
            putIfNotEmpty(params,ConfigKeys.KEY_DEVICE_ID,deviceid);
            if (ALYSDKConstant.DEBUG) {
                AlyLogger.log("====> xxx, deviceid:" + deviceid);
                AlyLogger.log("====> xxx, deviceid:" + deviceid);
            }

            putIfNotEmpty(params,ConfigKeys.KEY_MAC_ADDRESS, CommonUtils.getMacAddress(context));

            // Preferences must be ready before the open id is read
            if (!PreferenceUtils.isInitialized()) {
                PreferenceUtils.init(context);
            }
            String openid = CommonUtils.getOpenId();
            if (ALYSDKConstant.DEBUG) {
                AlyLogger.log("====> xxx, openid:" + openid);
                AlyLogger.log("====> xxx, openid:" + openid);
            }
            putIfNotEmpty(params,ConfigKeys.KEY_OPEN_ID, openid);

            putIfNotEmpty(params,ConfigKeys.KEY_APP_ID, "4008");

            String channel = AnalysisController.getInstance().getState().channelId;
            // Channel info is derived from both the product id and the channel id, not from the
            // channel alone.
            putIfNotEmpty(params,ConfigKeys.KEY_CHANNEL_INFO, CommonUtils.getChannelInfo(AnalysisController.getInstance().getState().productId, channel));

            int versionCode = AnalysisController.getInstance().getState().appVersionCode;
            putIfNotEmpty(params,ConfigKeys.KEY_APP_VERSION, String.valueOf(versionCode));

            putIfNotEmpty(params,ConfigKeys.KEY_APP_PACKAGE, CommonUtils.getPackageName(context));

            String pid = AnalysisController.getInstance().getState().productId;
            putIfNotEmpty(params,ConfigKeys.KEY_PRODUCT_ID, pid);

            // This GAID is read live from the device, unlike the preference-cached value the other
            // tasks send, and it is added only when non-empty.
            String gaid = CommonUtils.getGaid(context);
            if (ALYSDKConstant.DEBUG) {
                AlyLogger.log("====> xxx, gaid:" + gaid);
                AlyLogger.log("====> xxx, gaid:" + gaid);
                AlyLogger.log("====> xxx, disable:" + AnalysisController.getInstance().getState().accessPrivacyDisabled);
                AlyLogger.log("====> xxx, disable:" + AnalysisController.getInstance().getState().accessPrivacyDisabled);
            }
            if (!TextUtils.isEmpty(gaid)) {
                putIfNotEmpty(params,ConfigKeys.KEY_GAID, gaid);
            }

            // Device details are collected only when collection is not disabled; the timezone is always sent
            try {
                // The timezone is the one entry written even when collection is disabled, so with
                // collection off the JSON holds only that key.
                JSONObject jsonObject = new JSONObject();
                if (!AnalysisController.getInstance().getState().accessPrivacyDisabled) {

                    // Values put without an appended empty string, such as brand, model, IMEI and
                    // GAID, drop out of the JSON when null, because org.json removes a key that is
                    // put with a null value.
                    jsonObject.put(ConfigKeys.KEY_BRAND, CommonUtils.getBrand());
                    jsonObject.put(ConfigKeys.KEY_MODEL, DeviceInfoUtils.getModel());
                    jsonObject.put(ConfigKeys.KEY_IMEI, CommonUtils.getImei(context));
                    jsonObject.put(ConfigKeys.KEY_GAID_INFO, CommonUtils.getGaid(context));

                    jsonObject.put(ConfigKeys.KEY_OS_VERSION, DeviceInfoUtils.getOsVersion());
                    // Appending an empty string turns each value into text, so numbers arrive as
                    // strings and a null result arrives as the text null.
                    jsonObject.put(ConfigKeys.KEY_TOTAL_STORAGE, DeviceInfoUtils.getTotalExternalStorage() + "");
                    jsonObject.put(ConfigKeys.KEY_VERSION_CODE_INFO, DeviceInfoUtils.getVersionCode(context) + "");
                    jsonObject.put(ConfigKeys.KEY_VERSION_NAME, DeviceInfoUtils.getVersionName(context) + "");
                    jsonObject.put(ConfigKeys.KEY_NETWORK_TYPE, CommonUtils.getNetworkType(context));
                    jsonObject.put(ConfigKeys.KEY_LOCALE, DeviceInfoUtils.getLocale() + "");
                    jsonObject.put(ConfigKeys.KEY_CARRIER, DeviceInfoUtils.getCarrierName(context) + "");
                    jsonObject.put(ConfigKeys.KEY_CPU_COUNT, DeviceInfoUtils.getCpuCount() + "");
                    jsonObject.put(ConfigKeys.KEY_SCREEN_DENSITY, DeviceInfoUtils.getScreenDensity(context) + "");
                    jsonObject.put(ConfigKeys.KEY_BUILD_ID, DeviceInfoUtils.getBuildId() + "");
                    jsonObject.put(ConfigKeys.KEY_BOOT_TIME, CommonUtils.getBootTime(context) + "");
                    jsonObject.put(ConfigKeys.KEY_SCREEN_HEIGHT, DeviceInfoUtils.getDisplayMetrics(context).heightPixels + "");
                    jsonObject.put(ConfigKeys.KEY_AVAILABLE_STORAGE, DeviceInfoUtils.getAvailableExternalStorage() + "");
                    jsonObject.put(ConfigKeys.KEY_SIM_STATE, DeviceInfoUtils.getSimState(context) + "");
                    jsonObject.put(ConfigKeys.KEY_BATTERY_LEVEL, DeviceInfoUtils.getBatteryLevel(context) + "");

                }

                jsonObject.put(ConfigKeys.KEY_TIMEZONE, DeviceInfoUtils.getTimeZoneId());

                String json = jsonObject.toString();
                // The whole JSON goes through ValueEncoder before it is stored, so the server
                // receives the encoded text, not raw JSON.
                json = ValueEncoder.encode(json);

                putIfNotEmpty(params,ConfigKeys.KEY_DEVICE_INFO, json);
            } catch (Throwable e) {
                // On failure the device-info entry is absent, and because the map is still cached
                // below, it stays absent on every later call.
                e.printStackTrace();
            }

            // Cached even if parts of the build failed, so later calls refresh nothing but the
            // device id and the customer id.
            cachedParams = params;
        } else {
            // Retry the device id if it was missing or a placeholder when the params were first built
            Object cachedDeviceId = cachedParams.get(ConfigKeys.KEY_DEVICE_ID);
            // Only a missing id or the placeholder text triggers a new lookup, which repeats on
            // each call until a real id is stored; any other stored id is kept.
            if(cachedDeviceId == null || "__".equals(cachedDeviceId)){
                Context context = AnalysisController.getInstance().getContext();
                String deviceid = CommonUtils.getDeviceId(context);
                putIfNotEmpty(cachedParams,ConfigKeys.KEY_DEVICE_ID,deviceid);
                if (ALYSDKConstant.DEBUG) {
                    AlyLogger.log("====> xxx, deviceid:" + deviceid);
                    AlyLogger.log("====> xxx, deviceid:" + deviceid);
                }
            }

        }

        // Runs on both paths, so a customer id set after the first build still reaches later
        // requests.
        putIfNotEmpty(cachedParams, ConfigKeys.PARAM_CUSTOMER_ID, AnalysisController.getInstance().getState().customerId);
        return cachedParams;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        // Allows more retries than the other tasks: counts 0 to 5 retry while the network is
        // available, and 6 stops.
        return getRetryCount() < 6 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

}
