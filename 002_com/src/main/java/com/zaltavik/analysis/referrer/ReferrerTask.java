/*
 * Sends two requests on background threads. fetch() puts device, app and install identifiers into
 * the query string of a GET and passes the userId of a JSON answer marked success to
 * AnalysisController.setUserId. start() sends product, version, SDK build code and channel, and
 * hands the raw answer to saveConfig only on HTTP 200. Both read SessionConfig and the Context
 * from AnalysisController when the thread runs, so start-up must have set them first. Each call
 * starts a new thread, and nothing stops two calls from overlapping.
 */
package com.zaltavik.analysis.referrer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.SessionConfig;
import com.zaltavik.analysis.event.EventFactory;
import com.zaltavik.analysis.http.HttpSender;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.AppUtils;
import com.zaltavik.analysis.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Asks the server for the user id and for the remote key config, each on a background thread.
 */
public class ReferrerTask {

    /**
     * Requests the user id and hands it to AnalysisController.setUserId. With the privacy switch on,
     * no device_info is sent.
     */
    public void fetch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception below, including a null config or an answer that is not JSON, ends
                // the request quietly; the user id then stays unset and nothing retries.
                try {
                    SessionConfig config = AnalysisController.getInstance().getConfig();
                    Context context = AnalysisController.getInstance().getContext();
                    Map<String, String> params = new HashMap<>();
                    params.put("device_id", config.deviceId);
                    params.put("open_id", ALYAnalysisApi.getOpenId(context));
                    params.put("app_id", String.valueOf(ALYSDKConstant.SDK_BUILD_CODE));
                    params.put("channel_info", config.channelId);
                    params.put("app_version", String.valueOf(config.productVersion));
                    params.put("app_package", context.getPackageName());
                    params.put("product_id", config.productId);
                    // getGaid blocks, which is one reason this runs off the main thread; an id it
                    // finds is also stored in the preferences.
                    String gaid = AppUtils.getGaid(context);
                    // An empty GAID becomes null. HttpSender.request skips null values, so the
                    // parameter is left out rather than sent empty.
                    params.put("gaid", TextUtils.isEmpty(gaid) ? null : gaid);
                    // With the privacy switch on, no device_info is sent. Otherwise it is a JSON
                    // object with brand, model and OS version, passed through encodeValue. If
                    // encodeValue returns null, the parameter is dropped.
                    if (!config.disableAccessPrivacyInfo) {
                        params.put("device_info", EventFactory.encodeValue(new JSONObject().put("brand", Build.BRAND)
                                .put("model", Build.MODEL).put("os_version", Build.VERSION.RELEASE).toString()));
                    }
                    params.put("timezone", TimeZone.getDefault().getID());
                    params.put("customer_id", config.customerId);
                    StringBuilder answer = new StringBuilder();
                    // The status code is not checked. An error body or an empty answer ("" when
                    // nothing came) goes straight to the JSON parse. An empty answer throws and
                    // lands in the catch.
                    HttpSender.request("https://analytics.example/userid", params, null, false, false, answer);
                    JSONObject json = new JSONObject(answer.toString());
                    // optBoolean is false when "success" is missing. A success answer with no
                    // "userId" passes "" to setUserId.
                    if (json.optBoolean("success")) {
                        AnalysisController.getInstance().setUserId(json.optString("userId"));
                    }
                } catch (Exception e) {
                    if (ALYSDKConstant.ENABLE_LOG) {
                        Logger.log("userId request failed: " + e);
                    }
                }
            }
        }).start();
    }

    /**
     * Requests the remote key config and hands it to AnalysisController.saveConfig.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SessionConfig config = AnalysisController.getInstance().getConfig();
                Map<String, String> params = new HashMap<>();
                params.put("product_id", config.productId);
                params.put("version_code", String.valueOf(config.productVersion));
                params.put("sdk_ver", String.valueOf(ALYSDKConstant.SDK_BUILD_CODE));
                params.put("channel", config.channelId);
                StringBuilder answer = new StringBuilder();
                // Any code other than 200, including 0 when no answer came, leaves the stored key
                // config as it was.
                if (HttpSender.request("https://analytics.example/basic", params, null, false, false, answer) == 200) {
                    // The body goes on unparsed. HolaInitTest shows it cached byte for byte in a
                    // config_json_ file.
                    AnalysisController.getInstance().saveConfig(answer.toString());
                }
            }
        }).start();
    }
}
