package com.zaltavik.analysis.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.SessionConfig;
import com.zaltavik.analysis.utils.codec.ValueEncoder;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the stored event record: network type, event type, millis, key, value, extras and msgKey,
 * joined by U+0001 and ended by ';'. Values and extras are encoded by encodeValue.
 */
public class EventFactory {

    public static AnalysisEvent create(String key, int type, EventLevel level, String value) {
        AnalysisEvent event = new AnalysisEvent();
        event.key = key;
        event.msgKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        event.sendState = 1;
        if (level == EventLevel.ALYEventLevel_Low_Prority) {
            event.level = 1;
        } else if (level == EventLevel.ALYEventLevel_Mid_Prority) {
            event.level = 2;
        } else {
            event.level = 3;
        }
        event.date = System.currentTimeMillis();
        SessionConfig config = AnalysisController.getInstance().getConfig();
        String extras = config == null || config.extraParams == null || config.extraParams.isEmpty()
                ? "" : encodeValue("[" + join(config.extraParams) + "]");
        event.value = getNetworkType() + "\u0001" + type + "\u0001" + event.date + "\u0001" + key + "\u0001"
                + (value == null ? "" : value) + "\u0001" + (extras == null ? "" : extras) + "\u0001" + event.msgKey + ";";
        return event;
    }

    /**
     * The ValueEncoder form of the text; null above 32768 characters.
     */
    public static String encodeValue(String value) {
        if (value.length() > 32768) {
            return null;
        }
        return ValueEncoder.encode(value);
    }

    /**
     * [k:v`k:v^k:v^], encoded. A null list or map counts as empty.
     */
    public static String encodeList(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder("[");
        if (list != null) {
            for (Map<String, String> map : list) {
                sb.append(join(map)).append('^');
            }
        }
        return encodeValue(sb.append(']').toString());
    }

    private static String join(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                String value = e.getValue() == null ? "" : e.getValue().replaceAll("[ ^`\\[\\],:;'\"]", "_");
                sb.append(sb.length() > 0 ? "`" : "").append(e.getKey()).append(':').append(value);
            }
        }
        return sb.toString();
    }

    /**
     * 0 offline, 1 Wi-Fi, 2 other networks.
     */
    private static int getNetworkType() {
        try {
            Context context = AnalysisController.getInstance().getContext();
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else {
                return 2;
            }
        } catch (Throwable e) {
            return 0;
        }
    }
}
