/*
 * Builds a signed JSON request for the user's ad layer. It sends the controller's user id as
 * token, the product id, the stored gaid, the platform and the SDK version code. It adds an access
 * key, a random nonce, a millisecond timestamp and a device tag, then signs all of them. Retries
 * follow the same rule as the afid request: a count under 3 and an available network.
 */
package com.zaltavik.analysis.basicdata.useradlayer;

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

public class UserAdLayerRequest extends HttpRequestTask {
    private static String TOKEN_KEY = "token";
    private static String PRODUCT_ID_KEY = "product_id";
    private static String PF_KEY = "pf";
    private static String SDK_VER_KEY = "sdk_ver";


    @Override
    public String getUrl() {
        return ApiUrls.getUserAdLayerUrl();
    }

    @Override
    public boolean useJsonContentType() {
        return true;
    }

    @Override
    public Map buildParams() {
        Map<String, String> pa = new ConcurrentHashMap<String, String>();

        putIfNotEmpty(pa, TOKEN_KEY, AnalysisController.getInstance().getState().userId);
        putIfNotEmpty(pa, PRODUCT_ID_KEY, AnalysisController.getInstance().getState().productId);
        //获取 adid
        String gaid = PreferenceUtils.getString(ConfigKeys.PREF_GAID);
        putIfNotEmpty(pa, ConfigKeys.PARAM_GAID, gaid);
        putIfNotEmpty(pa, PF_KEY, ConfigKeys.PF_VALUE);
        putIfNotEmpty(pa, SDK_VER_KEY, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));

        putIfNotEmpty(pa, "access_key", ConfigKeys.ACCESS_KEY);
        // Each buildParams call draws a fresh UUID nonce and the current timestamp, so the sign
        // differs between calls.
        putIfNotEmpty(pa, "nonce", UUID.randomUUID().toString());
        putIfNotEmpty(pa, "timestamp", System.currentTimeMillis() + "");
        putIfNotEmpty(pa, ConfigKeys.PARAM_DEVICE_INFO, CommonUtils.getDeviceTag(AnalysisController.getInstance().getContext()));
        // buildSign runs before "sign" is put, so the signature covers every other entry but not
        // itself.
        putIfNotEmpty(pa, "sign", buildSign(pa));

        return pa;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 3 && AnalysisController.getInstance()
                .isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

    // Signs the key-sorted parameters together with the secret key
    private static String buildSign(Map<String, String> params) {
        try {
            // The TreeMap sorts the keys and the LinkedHashMap keeps that order, so secret_key is
            // appended last rather than sorted in. For example, keys nonce, access_key and token
            // become access_key, nonce, token, secret_key.
            Map<String, String> treeMap = new TreeMap<String, String>(params);
            Map<String, String> originalMap = new LinkedHashMap<String, String>(treeMap);
            originalMap.put("secret_key", ConfigKeys.SECRET_KEY);
            String unencryptedSign = SignUtils.buildSignString(originalMap);

            // An empty sign string yields an empty sign instead of being hashed.
            if (TextUtils.isEmpty(unencryptedSign)) {
                return "";
            }
            return CommonUtils.md5(unencryptedSign)
                    .toUpperCase();
        } catch (Throwable e) {
            return "";
        }

    }


}
