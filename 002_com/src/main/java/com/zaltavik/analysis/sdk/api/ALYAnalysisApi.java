/*
 * Static entry points that forward SDK setup, identity and extra-parameter calls to the
 * AnalysisController singleton and turn logged keys into stored events. Each public logging method
 * first inserts a check-in event when the controller says one is due. It then drops the call if
 * the key is not open, encodes the value with EventFactory and inserts a high-priority event
 * carrying a type code from ALYSDKConstant. Identity getters read the controller's config or
 * AppUtils. The extra map lives on the config and is created on the first set or read that finds
 * it missing.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.database.CursorReader;
import com.zaltavik.analysis.order.DbOrder;
import com.zaltavik.analysis.order.DbOrderCallback;
import com.zaltavik.analysis.order.DbOrderFactory;
import com.zaltavik.analysis.event.AnalysisEvent;
import com.zaltavik.analysis.event.EventFactory;
import com.zaltavik.analysis.event.EventLevel;
import com.zaltavik.analysis.utils.AppUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.ConfigHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ALYAnalysisApi {
    /**
     * Overloads without isforeign pass true, and those without a delegate pass null.
     */
    public static void initSdk(Context app, String productId,
                               String channelId, boolean isforeign, InitCallback delegate) {
        AnalysisController.getInstance().start(app, productId, channelId, isforeign, delegate);
    }

    public static void initSdk(Context app, String productId,
                               String channelId, InitCallback delegate) {
        AnalysisController.getInstance().start(app, productId, channelId, true, delegate);
    }

    public static void initSdk(Context app, String productId,
                               String channelId, boolean isforeign) {
        AnalysisController.getInstance().start(app, productId, channelId, isforeign, null);
    }

    public static void initSdk(Context app, String productId,
                               String channelId) {
        AnalysisController.getInstance().start(app, productId, channelId, true, null);
    }

    public static void logEvent(String key) {
        // The check-in runs before the key check, so a call with a closed key can still insert a
        // check-in event.
        if (AnalysisController.getInstance().shouldCheckIn()) {
            checkInEvent();
        }
        if (!AnalysisController.getInstance().isKeyOpen(key)) {
            return;
        }

        if (ALYSDKConstant.ENABLE_LOG) {
            Logger.log("logEvent key: " + key);
        }

        AnalysisEvent event = EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_KEY,
                EventLevel.ALYEventLevel_High_Prority, null);
        AnalysisController.getInstance().insertEvent(event);
    }

    public static void logEvent(String key, String value) {
        if (AnalysisController.getInstance().shouldCheckIn()) {
            checkInEvent();
        }
        if (!AnalysisController.getInstance().isKeyOpen(key)) {
            return;
        }

        // A null or empty value is stored as an empty string, but a non-empty value whose encoding
        // comes back empty drops the whole event.
        String em = null;
        if (TextUtils.isEmpty(value)) {
            em = "";
        } else {
            em = EventFactory.encodeValue(value);
            if (TextUtils.isEmpty(em)) {
                return;
            }
        }

        if (ALYSDKConstant.ENABLE_LOG) {
            Logger.log("logEvent key: " + key + ", value: " + value);
        }
        AnalysisEvent event = EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_KEY_VALUE,
                EventLevel.ALYEventLevel_High_Prority, em);
        AnalysisController.getInstance().insertEvent(event);
    }

    public static void logEvent(String key, Map<String, String> value) {
        // Wraps the map in a one-element list so it is stored as a list event; a null map becomes
        // a list holding a single null.
        List<Map<String, String>> list = new ArrayList<>();
        list.add(value);
        logEvent(key, list);
    }

    public static void logEvent(String key, List<Map<String, String>> value) {
        if (AnalysisController.getInstance().shouldCheckIn()) {
            checkInEvent();
        }

        if (!AnalysisController.getInstance().isKeyOpen(key)) {
            return;
        }

        String em = EventFactory.encodeList(value);
        // A null list still yields an event with whatever encodeList returns for null, while a
        // non-null list that encodes to empty is dropped.
        if (value != null && TextUtils.isEmpty(em)) {
            return;
        }

        if (ALYSDKConstant.ENABLE_LOG) {
            Logger.log("logEvent key: " + key + ", value: " + value);
        }
        AnalysisEvent event = EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_LIST,
                EventLevel.ALYEventLevel_High_Prority, em);
        AnalysisController.getInstance().insertEvent(event);
    }

    public static void count(String key) {
        if (AnalysisController.getInstance().shouldCheckIn()) {
            checkInEvent();
        }
        if (!AnalysisController.getInstance().isKeyOpen(key)) {
            return;
        }
        // Each call stores its own count event with value 1 and the date from AppUtils.getDate;
        // nothing is merged with earlier counts here.
        String em = EventFactory.encodeValue("1");
        if (em == null) {
            return;
        }
        AnalysisEvent event = EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_COUNT,
                EventLevel.ALYEventLevel_High_Prority, em);
        event.date = AppUtils.getDate();
        AnalysisController.getInstance().insertEvent(event);
    }

    /**
     * Stores the current time in milliseconds as the value of key _CI without any isKeyOpen check,
     * then tells the controller a check-in was recorded.
     */
    public static void checkInEvent() {
        String em = EventFactory.encodeValue(System.currentTimeMillis() + "");
        AnalysisEvent event = EventFactory.create("_CI", ALYSDKConstant.EVENT_TYPE_KEY_VALUE,
                EventLevel.ALYEventLevel_High_Prority, em);
        AnalysisController.getInstance().insertEvent(event);
        AnalysisController.getInstance().recordCheckIn();
    }

    private static void countEvent(final String key, final long date) {
        DbOrderCallback callback = new DbOrderCallback() {
            @Override
            public void onQueryResult(DbOrder order, CursorReader set) {

            }

            @Override
            public void onUpdateResult(DbOrder order, boolean result) {
            }

            @Override
            public void onExecute(DbOrder order, SQLiteDatabase db) {
                String selectSql = "SELECT value FROM EventTable2 WHERE date=" + date + " AND key=?";
                Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(key)});
                CursorReader set = new CursorReader();
                set.setCursor(cursor);

                if (set.hasNext()) {
                    set.moveToFirst();
                    String strCount = set.getString(0);
                    set.close();
                    int count = 0;
                    if (!TextUtils.isEmpty(strCount)) {
                        try {
                            count = Integer.parseInt(strCount);
                            if (ALYSDKConstant.sDebugLog) {
                                Logger.log("countEvent exist count: " + count);
                            }
                        } catch (NumberFormatException ex) {

                        }
                    }

                    String em = EventFactory.encodeValue((count + 1) + "");
                    String updateSql = "UPDATE  EventTable2 set value=? WHERE date=" + date + " AND key=?";
                    db.execSQL(updateSql, new Object[]{String.valueOf(em), String.valueOf(key)});

                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("countEvent update value for key: " + key + " at date: " + date);
                    }
                } else {
                    set.close();

                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("countEvent will insert new one for key: " + key + " at date: " + date);
                    }

                    String em = EventFactory.encodeValue("1");
                    AnalysisEvent event = EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_COUNT,
                            EventLevel.ALYEventLevel_High_Prority, em);
                    event.date = date;
                    AnalysisController.getInstance().insertEvent(event);
                }
            }
        };
        DbOrder order = DbOrderFactory.createCallbackOrder(callback, null);
        AnalysisController.getInstance().executeOrder(order);
    }


    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInformation();
    }


    public static void setCustomerId(String id) {
        AnalysisController.getInstance().setCustomerId(id);
    }

    public static String getCustomerId() {
        return AnalysisController.getInstance().getCustomerId();
    }

    /**
     * Returns the open id already held when ConfigHelper reports one, else loads it through
     * ConfigHelper with the context first; a null context with nothing held returns an empty
     * string.
     */
    public static String getOpenId(Context context) {
        if (ConfigHelper.hasOpenId()) {
            return AppUtils.getOpenId();
        }
        if (context != null) {
            ConfigHelper.loadOpenId(context);
            return AppUtils.getOpenId();
        } else {
            return "";
        }
    }

    /**
     * Loads nothing, so it returns whatever AppUtils holds at the moment.
     */
    public static String getOpenId() {
        return AppUtils.getOpenId();
    }

    public static String getUserId() {
        return AnalysisController.getInstance().getConfig().userId;
    }

    public static String getProductId(){
        return AnalysisController.getInstance().getConfig().productId;
    }

    public static void registGetUserIdListener(GetUerIdListener listener) {
        AnalysisController.getInstance().registGetUserIdListener(listener);
    }

    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        AnalysisController.getInstance().unregistGetUserIdListener(listener);
    }

    /**
     * Empties the config's extra map in place, keeping the same map object; a missing map stays
     * null.
     */
    public static void clearExtra(){
        if(AnalysisController.getInstance().getConfig().extraParams != null){
            AnalysisController.getInstance().getConfig().extraParams.clear();
        }
    }

    /**
     * Null or empty input is ignored; entries merge into the existing map, so a repeated key takes
     * the new value and other keys remain.
     */
    public static synchronized void setExtra(Map<String, String> map){
        if (map == null || map.size() == 0)
            return;

        if (AnalysisController.getInstance().getConfig().extraParams == null) {
            AnalysisController.getInstance().getConfig().extraParams = new ConcurrentHashMap<>();
        }
        AnalysisController.getInstance().getConfig().extraParams.putAll(map);
    }

    /**
     * Returns the config's own map, creating an empty one if needed, so changes made through it
     * change the stored extras.
     */
    public static synchronized Map<String, String> getExtraMap(){
        if(AnalysisController.getInstance().getConfig().extraParams == null){
            AnalysisController.getInstance().getConfig().extraParams = new ConcurrentHashMap<>();
        }
        return AnalysisController.getInstance().getConfig().extraParams;
    }
}
