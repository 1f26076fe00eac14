/*
 * Sends one batch of event text to the event address as a blocking POST and reports whether the
 * server took it. The product, channel and user ids come from AnalysisController's state and the
 * device id from CommonUtils.getDeviceId, all read at call time and carried in the query string,
 * while the body is the message as UTF-8 text. Because the network work is synchronous, it belongs
 * off the main thread.
 */
package com.zaltavik.analysis.network.http;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.ControllerState;
import com.zaltavik.analysis.database.DbConstants;
import com.zaltavik.analysis.network.api.ApiUrls;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads a batch of event records. The records carry no identity, so the product, channel, user
 * and device go in the query.
 */
public class HttpSender {

    /**
     * Posts the records as the body and blocks until the answer. True only for HTTP 200, which
     * acknowledges the whole batch; any other code or a network error gives false.
     */
    public static boolean send(String message) {
        // State is read on every call, so the query carries whatever ids the controller holds now;
        // a user id not yet known goes out empty.
        ControllerState state = AnalysisController.getInstance().getState();
        Context context = AnalysisController.getInstance().getContext();
        // LinkedHashMap keeps insertion order, so the query always lists product_id, channel,
        // userId and device_id in that order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put(ConfigKeys.KEY_PRODUCT_ID, state.productId);
        params.put(ConfigKeys.KEY_CHANNEL, state.channelId);
        params.put(ConfigKeys.KEY_USER_ID, state.userId);
        params.put(ConfigKeys.KEY_DEVICE_ID, CommonUtils.getDeviceId(context));
        HttpURLConnection conn = null;
        try {
            StringBuilder url = new StringBuilder(ApiUrls.getEventUrl());
            char separator = '?';
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value still sends its key with nothing after the equals sign; for example
                // productId p1, channel null, userId "u 2" and device d give
                // /events?product_id=p1&channel=&userId=u+2&device_id=d.
                String value = e.getValue() == null ? "" : e.getValue();
                url.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
                separator = '&';
            }
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(DbConstants.TIMEOUT_MS);
            conn.setReadTimeout(DbConstants.TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty(ConfigKeys.HEADER_CONTENT_TYPE, ConfigKeys.CONTENT_TYPE_TEXT + "; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // Closing the stream ends the body; getResponseCode then blocks until the status line
            // arrives or the read timeout runs out, which lands in the catch.
            out.write(message.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            if (ALYSDKConstant.debugMode) {
                AlyLogger.debug("events sent, http code: " + code);
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            if (ALYSDKConstant.debugMode) {
                AlyLogger.debug("events not sent: " + e);
            }
            return false;
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike, so no connection is left open after a
                // batch.
                conn.disconnect();
            }
        }
    }
}
