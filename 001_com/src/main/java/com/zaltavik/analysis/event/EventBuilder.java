package com.zaltavik.analysis.event;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.database.order.OrderType;
import com.zaltavik.analysis.database.order.SqlOrder;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.codec.ValueEncoder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventBuilder {

    // 超长时返回 null
    public static String encodeValue(String originValue) {
        if (originValue.length() > 32768) {
            return null;
        }

        return ValueEncoder.encode(originValue);
    }

    /**
     * Map 类型转字符串
     *
     * @param map Map 实例
     * @return 转换后的字符串
     */
    public static String mapToString(Map<String, String> map) {
        try {
            if (map == null || map.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append('[');

            String key, value;

            Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
            while (i.hasNext()) {

                Map.Entry<String, String> e = i.next();
                key = e.getKey();

                value = e.getValue();

                value = escapeField(value, 2);

                sb.append(key).append(':').append(value).append('`');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(']');

            return encodeValue(sb.toString().trim());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Map 列表转字符串
     *
     * @param maps 一组 Map 实例
     * @return 转换后的字符串
     */
    public static String mapListToString(List<Map<String, String>> maps) {
        try {
            return joinMapList(maps);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String joinMapList(List<Map<String, String>> maps) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Map<String, String> map : maps) {
            StringBuilder sb1 = new StringBuilder();
            Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();

            String key, value;
            while (i.hasNext()) {
                Map.Entry<String, String> e = i.next();
                key = e.getKey();
                value = e.getValue();
                value = escapeField(value, 2);
                sb1.append(key).append(':').append(value).append('`');
            }
            if (sb1.length() > 0) {
                sb1.deleteCharAt(sb1.length() - 1);
            }
            sb.append(sb1.toString()).append('^');
        }
        sb.append(']');
        return encodeValue(sb.toString().trim());
    }

    private static String escapeField(String src, int type) {

        if (TextUtils.isEmpty(src))
            return "";

        try {
            if (type == 1 || type == 4) {
                return src.replace(' ', '_').replace(',', '_').replace('\'', '_').replace('\"', '_');
            }
            // 其余类型还需替换分隔符
            return src.replace(' ', '_').replace('^', '_').replace('`', '_').replace('[',
                    '_').replace(']', '_').replace(',', '_').replace(':', '_').replace(';',
                    '_').replace('\'', '_').replace('\"', '_');

        } catch (Throwable e) {
            return "";
        }
    }

    private static int levelToPriority(EventLevel level) {
        if (level == EventLevel.ALYEventLevel_Low_Prority) {
            return 1;
        } else if (level == EventLevel.ALYEventLevel_Mid_Prority) {
            return 2;
        } else {
            return 3;
        }
    }

    private static String buildEventString(int networkType, int eventType, long date, String eventId, String value,
                                           String extras, String msgKey) {
        StringBuilder sb = new StringBuilder();

        if(null == value){
            value = "";
        }

        if(null == extras){
            extras = "";
        }

        sb.append(String.valueOf(networkType));
        sb.append("\u0001");
        sb.append(String.valueOf(eventType));
        sb.append("\u0001");
        sb.append(String.valueOf(date));
        sb.append("\u0001");
        sb.append(eventId);
        sb.append("\u0001");
        sb.append(value);
        sb.append("\u0001");
        sb.append(extras);


        if (msgKey != null) {
            sb.append("\u0001");
            sb.append(msgKey);
        }
        sb.append(';');

        return sb.toString();
    }

    public static EventRecord createEvent(String key, int type, EventLevel level,
                                          String value) {
        EventRecord record = new EventRecord();

        // 获取网络类型
        int networkType = CommonUtils.getNetworkType(AnalysisController.getInstance().getContext());

        String extras = "";
        if (AnalysisController.getInstance().getState() != null) {
            extras = mapToString(AnalysisController.getInstance().getState().extras);
        }

        if (extras == null) {
            extras = "";
        }

        record.msgKey = CommonUtils.generateMsgKey();

        record.eventId = key;

        if (value == null) {
            value = "";
        }
        record.value = buildEventString(networkType, type, System.currentTimeMillis(),
                key, value, extras, record.msgKey);

        record.status = 1;

        record.level = levelToPriority(level);

        record.timestamp = System.currentTimeMillis();

        return record;
    }

    // SQL 字符串字面量中的单引号需成对转义
    private static String quoteSql(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    public static SqlOrder buildInsertOrder(EventRecord event) {
        SqlOrder order = new SqlOrder();
        order.type = OrderType.ALYDBOrderTypeInsertData;
        if (event.msgKey == null) {
            event.msgKey = "";
        }

        if (event.status != 1) {
            event.status = 1; // default.
        }

        if (event.timestamp == 0) {
            event.timestamp = System.currentTimeMillis();
        }

        StringBuilder sb = new StringBuilder();

        sb.append(ConfigKeys.INSERT_PREFIX);
        sb.append(ConfigKeys.TABLE_NAME);
        sb.append(ConfigKeys.VALUES_PREFIX);
        sb.append(quoteSql(event.eventId)).append('\'').append(',');
        sb.append(event.status).append(',').append('\'');
        sb.append(quoteSql(event.value)).append('\'').append(',').append('\'');
        sb.append(quoteSql(event.msgKey)).append('\'').append(',');
        sb.append(event.level).append(',');
        sb.append(event.timestamp).append(')');

        order.sql = sb.toString();
        order.table = ConfigKeys.TABLE_NAME;

        return order;
    }
}
