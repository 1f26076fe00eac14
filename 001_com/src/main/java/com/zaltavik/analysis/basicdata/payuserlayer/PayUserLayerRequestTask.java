/*
 * Builds a signed request for the pay-user-layer URL with a JSON content type. Each buildParams
 * call makes a new map with the tag, user and product ids, the cached GAID, the platform, the SDK
 * version, the access key, a random UUID nonce, the current time in milliseconds and the package
 * name. It then adds a sign computed over those entries, so each call gets its own nonce,
 * timestamp and sign. Retries stop at a count of 3 or when the network is unavailable.
 */
package com.zaltavik.analysis.basicdata.payuserlayer;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.api.ApiUrls;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.SignUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PayUserLayerRequestTask extends HttpRequestTask {

    private static String TOKEN_KEY = "token";

    private static String UBT_KEYS_KEY = "ubt_keys";

    private static String PRODUCT_ID_KEY = "product_id";

    private static String PF_KEY = "pf";

    private static String SDK_VER_KEY = "sdk_ver";


    @Override
    public String getUrl() {
        return ApiUrls.getPayUserLayerUrl();
    }

    @Override
    public boolean useJsonContentType() {
        return true;
    }

    @Override
    public Map buildParams() {
        Map<String, String> params = new ConcurrentHashMap();
        putIfNotEmpty(params, UBT_KEYS_KEY, "PAY_USER_LAYER_OUT_V1");
        putIfNotEmpty(params, TOKEN_KEY, AnalysisController.getInstance().getState().userId);
        putIfNotEmpty(params, PRODUCT_ID_KEY, AnalysisController.getInstance().getState().productId);
        String gaid = PreferenceUtils.getString(ConfigKeys.KEY_GAID_CACHE);
        putIfNotEmpty(params, ConfigKeys.KEY_GAID,gaid);
        putIfNotEmpty(params, PF_KEY, ConfigKeys.PLATFORM_NAME);
        putIfNotEmpty(params, SDK_VER_KEY, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));
        putIfNotEmpty(params, "access_key", ConfigKeys.ACCESS_KEY);
        putIfNotEmpty(params, "nonce", UUID.randomUUID().toString());
        putIfNotEmpty(params, "timestamp", System.currentTimeMillis() + "");

        putIfNotEmpty(params, ConfigKeys.KEY_PACKAGE_NAME, CommonUtils.getPackageName(AnalysisController.getInstance().getContext()));

        // Must stay the last entry: the sign covers only what is already in the map, so a
        // parameter added after this line would go unsigned.
        putIfNotEmpty(params, "sign", buildSign(params));

        return params;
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

    // Sorts the parameters by key, appends the secret key and hashes the joined string in upper case.
    private static String buildSign(Map<String, String> params) {
        try {
            // Copies the entries into key order; for example, keys pf, nonce and access_key become
            // access_key, nonce, pf.
            Map<String, String> treeMap = new TreeMap<>(params);
            // LinkedHashMap keeps that sorted order and appends new keys, so secret_key comes
            // after every sorted key instead of being sorted among them.
            Map<String, String> originalMap = new LinkedHashMap<>(treeMap);
            originalMap.put("secret_key", ConfigKeys.SECRET_KEY);
            String unencryptedSign = SignUtils.buildSignString(originalMap);
            // An empty joined string gives an empty sign instead of a hash of nothing.
            if (TextUtils.isEmpty(unencryptedSign)) {
                return "";
            }
            return CommonUtils.md5(unencryptedSign).toUpperCase();
        } catch (Throwable e) {
        }
        // A failure while sorting, joining or hashing also ends here with an empty sign.
        return "";
    }

}
