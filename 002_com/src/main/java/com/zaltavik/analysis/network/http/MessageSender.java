package com.zaltavik.analysis.network.http;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.SessionConfig;
import com.zaltavik.analysis.http.HttpSender;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one batch of event records.
 */
public class MessageSender {

    /**
     * Posts the message with the ids that identify it; true only when the server acknowledged it.
     * Blocks, so it runs on HttpSession's thread.
     */
    public static boolean send(String message) {
        SessionConfig config = AnalysisController.getInstance().getConfig();
        Map<String, String> params = new HashMap<>();
        params.put("product_id", config.productId);
        params.put("channel", config.channelId);
        params.put("userId", config.userId);
        params.put("device_id", config.deviceId);
        return HttpSender.request("https://analytics.example/events", params, message, true, false, new StringBuilder()) == 200;
    }
}
