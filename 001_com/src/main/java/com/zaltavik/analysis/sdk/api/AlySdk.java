/*
 * Static entry point that forwards every call to the AnalysisController singleton. The four init
 * methods differ only in the isforeign flag and in whether a delegate or null is passed to start.
 * logEvent, logEventWithValue, logEventWithMapList and count follow the same order: record a
 * session start if one is due, drop keys the controller disables, and encode any value. They then
 * build a high-priority EventRecord and hand it to the controller. Extras live in a map on the
 * controller state that is created lazily and shared by the extra methods.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.event.EventBuilder;
import com.zaltavik.analysis.event.EventLevel;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SDK API入口
 */
public class AlySdk {

    /**
     * SDK初始化
     * @param context 上下文
     * @param productId 游戏id
     * @param channelId 渠道号
     * @param delegate 委托类
     */
    public static void initSdk(Context context,String productId,String channelId, boolean isforeign, InitDelegate delegate){
        AnalysisController.getInstance().start(context,productId,channelId,isforeign, delegate);
    }

    /**
     * SDK初始化
     */
    public static void initForeign(Context context,String productId,String channelId, InitDelegate delegate){
        // Same as initSdk, with isforeign fixed to true.
        AnalysisController.getInstance().start(context,productId,channelId,true, delegate);
    }

    /**
     * SDK初始化
     */
    public static void initSdkWithFlag(Context context,String productId,String channelId, boolean isforeign) {
        // Passes a null delegate, so no InitDelegate callbacks are given.
        AnalysisController.getInstance().start(context,productId,channelId,isforeign, null);
    }

    /**
     * SDK初始化
     */
    public static void initForeignNoDelegate(Context context,String productId,String channelId){
        AnalysisController.getInstance().start(context,productId,channelId, true, null);
    }


    /**
     * 启用调试模式
     *
     * @param debugMode true 为启用调试模式，false 为不启用调试模式
     */
    public static void enalbeDebugMode(boolean debugMode) {
        // Only flips the shared flag; the logging methods read it on each call to decide on debug
        // output.
        ALYSDKConstant.debugMode = debugMode;
    }

    /**
     * 记录自定义事件
     *
     * @param key 自定义事件键值
     */
    public static void logEvent(String key) {
        // The session check runs before the key check, so even a disabled key can trigger a
        // session start record, and that record is made before this event.
        if (AnalysisController.getInstance().isTimeToRefresh()) {
            recordSessionStart();
        }

        if (!AnalysisController.getInstance().isKeyEnabled(key)) {
            // 不记录
            return;
        }

        if (ALYSDKConstant.debugMode) {
            AlyLogger.debug("logEvent key: " + key);
        }
        // No value is attached, so the event carries only its key and type.
        EventRecord event = EventBuilder.createEvent(key, ALYSDKConstant.EVENT_TYPE_EVENT,
                EventLevel.ALYEventLevel_High_Prority, null);
        AnalysisController.getInstance().recordEvent(event);
    }

    /**
     * 记录自定义事件
     *
     * @param key   自定义事件键值
     * @param value 属于封闭事件键值的事件类型值String
     */
    public static void logEventWithValue(String key, String value) {
        if (AnalysisController.getInstance().isTimeToRefresh()) {
            recordSessionStart();
        }

        if (!AnalysisController.getInstance().isKeyEnabled(key)) {
            // 不记录
            return;
        }

        String em = null;
        // A null or empty value is recorded with an empty string; a non-empty value whose encoding
        // comes back empty is dropped instead.
        if (TextUtils.isEmpty(value)) {
            em = "";
        } else {
            em = EventBuilder.encodeValue(value);
            if (TextUtils.isEmpty(em)) {
                // 不记录
                return;
            }
        }

        if (ALYSDKConstant.debugMode) {
            // The log shows the raw value, not the encoded one.
            AlyLogger.debug("logEvent key: " + key + ", value: " + value);
        }
        EventRecord event = EventBuilder.createEvent(
                key,
                ALYSDKConstant.EVENT_TYPE_VALUE,
                EventLevel.ALYEventLevel_High_Prority,
                em);
        AnalysisController.getInstance().recordEvent(event);
    }

    /**
     * 记录自定义事件
     *
     * @param key 自定义事件键值
     * @param value 属于封闭事件键值的事件属性
     */
    public static void logEventWithMap(String key, Map<String, String> value) {
        // Wraps the map in a one-element list so it is sent in the map-list form.
        List<Map<String,String>> list = new ArrayList<>();
        list.add(value);
        logEventWithMapList(key,list);
    }

    public static void logEventWithMapList(String key, List<Map<String,String>> value) {
        if (AnalysisController.getInstance().isTimeToRefresh()) {
            recordSessionStart();
        }

        if (!AnalysisController.getInstance().isKeyEnabled(key)) {
            // 不记录
            return;
        }

        String em = EventBuilder.mapListToString(value);
        // Only a non-null list with an empty string result is dropped; a null list skips this
        // check and is recorded with whatever mapListToString returns.
        if (value != null && (TextUtils.isEmpty(em))) {
            // 不记录
            return;
        }

        if (ALYSDKConstant.debugMode) {
            AlyLogger.debug("logEvent key: " + key + ", value: " + value);
        }
        EventRecord event = EventBuilder.createEvent(key,
                ALYSDKConstant.EVENT_TYPE_MAP_LIST,
                EventLevel.ALYEventLevel_High_Prority,
                em);
        AnalysisController.getInstance().recordEvent(event);
    }

    /**
     * 记录自定义事件
     *
     * @param key 自定义事件键值
     */
    public static void count(String key) {
        if (AnalysisController.getInstance().isTimeToRefresh()) {
            recordSessionStart();
        }

        if (!AnalysisController.getInstance().isKeyEnabled(key)) {
            // 不记录
            return;
        }

        // Every count call records its own event carrying the encoded "1". Only a null encoding
        // stops it, while an empty one is still recorded.
        String em = EventBuilder.encodeValue("1");
        if (em == null) {
            return;
        }

        EventRecord event = EventBuilder.createEvent(key,
                ALYSDKConstant.EVENT_TYPE_COUNT,
                EventLevel.ALYEventLevel_High_Prority,
                em);
        // Unlike the other logging methods, count overwrites the event timestamp with
        // CommonUtils.getDate().
        event.timestamp = CommonUtils.getDate();

        AnalysisController.getInstance().recordEvent(event);
    }

    /**
     * Records the session start with the current millis as its value. It then stamps the refresh
     * time, so the next session start is due about 6 h later.
     */
    public static void recordSessionStart() {
        // The value is the current millis as a decimal string, so 1234 becomes "1234". This event
        // bypasses the isKeyEnabled check.
        String em = EventBuilder.encodeValue(System.currentTimeMillis() + "");
        EventRecord event = EventBuilder.createEvent(
                ConfigKeys.SESSION_START_EVENT,
                ALYSDKConstant.EVENT_TYPE_VALUE,
                EventLevel.ALYEventLevel_High_Prority,
                em);
        AnalysisController.getInstance().recordEvent(event);

        AnalysisController.getInstance().updateRefreshTime();
    }

    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInformation();
    }

    public static void setCustomerId(String customerId) {
        AnalysisController.getInstance().setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return AnalysisController.getInstance().getCustomerId();
    }

    public static String getAid(Context context){
        String aid = "";
        try {
            // Any Throwable from the lookup leaves the result as an empty string.
            aid = CommonUtils.getAndroidId(context);
        } catch (Throwable e) {

        }

        return aid;
    }

    public static String getDid(Context context){
        String did = "";
        try {
            // As in getAid, a failing lookup yields an empty string.
            did = CommonUtils.getDeviceId(context );
        } catch (Throwable e) {

        }
        return did;
    }

    public static String getOpenId( Context context ) {
        // When PreferenceUtils reports the open id as available, it is read directly. Otherwise a
        // non-null context lets loadOpenId run first, and with neither the result is an empty
        // string.
        if (PreferenceUtils.isOpenIdAvailable()) {
            return CommonUtils.getOpenId();
        } else if (context != null) {
            PreferenceUtils.loadOpenId(context);
            return CommonUtils.getOpenId();
        }

        return "";
    }

    public static String getOpenId() {
        // Reads the open id without the availability check or the load that getOpenId(Context) can
        // do.
        return CommonUtils.getOpenId();
    }

    public static String getUserId(){
        // This user id is what AfidRequest and UserAdLayerRequest send as token.
        return AnalysisController.getInstance().getState().userId;
    }

    public static String getProductId(){
        // Sent as pid in the afid request and as product_id in the ad layer request.
        return AnalysisController.getInstance().getState().productId;
    }

    /**
     * 注册获取用户ID变化的回调
     *
     * @param listener 用户ID变化的回调
     */
    public static void registGetUserIdListener( GetUerIdListener listener ) {
        AnalysisController.getInstance().registGetUserIdListener(listener);
    }

    /**
     * 反注册获取用户ID变化的回调
     *
     * @param listener 用户ID变化的回调
     */
    public static void unregistGetUserIdListener( GetUerIdListener listener ) {
        AnalysisController.getInstance().unregistGetUserIdListener(listener);
    }

    public static void clearExtra(){
        // Empties the map but keeps it, and does nothing if no extra was ever set or read.
        if(AnalysisController.getInstance().getState().extras != null ){
            AnalysisController.getInstance().getState().extras.clear();
        }
    }

    public static synchronized void setExtra( Map<String,String> map ){
        // A null or empty map is ignored, so this method cannot clear extras; clearExtra does
        // that.
        if(map == null || map.size() == 0 )
            return;

        // Lazy creation runs under the class lock shared with getExtraMap, so the two cannot each
        // create a separate map.
        if(AnalysisController.getInstance().getState().extras == null ){
            AnalysisController.getInstance().getState().extras = new ConcurrentHashMap<>();
        }

        // putAll overwrites existing keys, and as a ConcurrentHashMap the map throws
        // NullPointerException on a null key or value.
        AnalysisController.getInstance().getState().extras.putAll(map);
    }

    public static synchronized Map<String,String> getExtraMap( ){
        if(AnalysisController.getInstance().getState().extras == null ){
            AnalysisController.getInstance().getState().extras = new ConcurrentHashMap<>();
        }

        // Returns the live map, so a caller's changes alter the stored extras.
        return AnalysisController.getInstance().getState().extras;
    }

    public static void getConversionData(Map<String, Object> conversionData, AFConversionDataResultListener listener) {
        // The Map and String forms of conversion data go to matching controller overloads with the
        // same listener.
        AnalysisController.getInstance().requestConversionData(conversionData, listener);
    }

    /**
     * 获取转化数据 Get Conversion Data
     * @param conversionData
     * @param listener
     */
    public static void getConversionData(String conversionData,AFConversionDataResultListener listener) {
        AnalysisController.getInstance().requestConversionData(conversionData, listener);
    }

    /**
     * 获取用户付费数据 Get Pay User Layer Data
     * @param listener
     */
    public static void getPayUserLayerData(PayUserLayerDataListener listener) {
        AnalysisController.getInstance().requestPayUserLayer(listener);
    }

    /**
     * 获取广告用户层级数据
     * @param listener
     */
    public static void getUserAdLayerData(UserAdLayerDataListener listener) {
        AnalysisController.getInstance().requestUserAdLayer(listener);
    }

    public static void setAFId( String afId ){
        // A null or empty afid only logs a warning; any other value is passed to uploadAfid
        // without further checks.
        if(TextUtils.isEmpty(afId)){
            AlyLogger.warn("invalidated afid ");
            return;
        }
        AnalysisController.getInstance().uploadAfid( afId );
    }

}
