/*
 * Provides a static facade over ALYAnalysisApi and wires promotion tracking into SDK start-up.
 * initWithZone switches off both SDK log flags and passes an InitCallback. After init, the
 * callback asks PromotionTracker to send the install report. During background init, it reads the
 * promotion config and sends the report for promotion packages or received referrers. It also
 * answers the SDK's promotion query from stored preferences. The remaining methods forward
 * directly to ALYAnalysisApi, and most Context overloads ignore the context.
 */
package com.norbelor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitCallback;
import com.calsario.promotion.PromotionTracker;

import java.util.List;
import java.util.Map;

public class HolaAnalysis {

    /**
     * Uses zone 0, which initWithZone turns into true for the fourth initSdk argument.
     */
    public static void init(Context context, String productId, String channelId) {
        initWithZone(context, productId, channelId, 0);
    }

    /**
     * Any zone other than 0 passes false; the zone value itself is not forwarded.
     */
    public static void initWithZone(Context context, String productId, String channelId, int zone) {
        // Both log flags are forced off on every initialization, overriding any earlier setting.
        ALYSDKConstant.ENABLE_LOG = false;
        ALYSDKConstant.sDebugLog = false;
        ALYAnalysisApi.initSdk(context, productId, channelId, zone == 0, new InitCallback() {
            @Override
            public void doSomethingAfterInit() {
                // sendInstall returns at once if a report already succeeded or no install URL is
                // configured, so repeating init sends no second report after a success.
                PromotionTracker.sendInstall();
            }

            @Override
            public void doBackgroundOnInting(String receiveReferrer, String userId) {
                // Runs first so that the promotion flag read next reflects hola.conf. With
                // isPromotion true it may already have called sendInstall, and a second call while
                // that task is still running starts nothing new.
                PromotionTracker.readPromotionConfig();
                // && binds tighter than ||. This passes for a promotion package, or for
                // receiveReferrer exactly "1". A null or empty receiveReferrer relies on the promotion
                // flag alone.
                if (PromotionTracker.isApkPromotion() || !TextUtils.isEmpty(receiveReferrer) && receiveReferrer.equals("1")) {
                    // Both paths need a non-empty userId from the SDK.
                    if (!TextUtils.isEmpty(userId)) {
                        PromotionTracker.sendInstall();
                    }
                }
            }

            @Override
            public boolean isApkPromotion() {
                // Answers from the flag stored in preferences, not by reading hola.conf.
                return PromotionTracker.isApkPromotion();
            }
        });
    }

    public static void log(String eventId) {
        ALYAnalysisApi.logEvent(eventId);
    }

    public static void log(String eventId, String args) {
        ALYAnalysisApi.logEvent(eventId, args);
    }

    public static void log(String eventId, Map<String, String> eventKeyValueMapper) {
        ALYAnalysisApi.logEvent(eventId, eventKeyValueMapper);
    }

    public static void log(String eventId, List<Map<String, String>> eventInfo) {
        ALYAnalysisApi.logEvent(eventId, eventInfo);
    }

    /** @Deprecated use {@link HolaAnalysis#log(String)} */
    @Deprecated
    public static void log(Context context, String eventId) {
        // The context argument is ignored by this overload and by the other deprecated Context
        // overloads of log.
        ALYAnalysisApi.logEvent(eventId);
    }

    /** @Deprecated use {@link HolaAnalysis#log(String, String)} */
    @Deprecated
    public static void log(Context context, String eventId, String args) {
        ALYAnalysisApi.logEvent(eventId, args);
    }

    /** @Deprecated use {@link HolaAnalysis#log(String, Map)} */
    @Deprecated
    public static void log(Context context, String eventId, Map<String, String> eventKeyValueMapper) {
        ALYAnalysisApi.logEvent(eventId, eventKeyValueMapper);
    }

    /** @Deprecated use {@link HolaAnalysis#log(String, List)} */
    @Deprecated
    public static void log(Context context, String eventId, List<Map<String, String>> eventInfo) {
        ALYAnalysisApi.logEvent(eventId, eventInfo);
    }

    /** @Deprecated use {@link HolaAnalysis#getUserId()} */
    @Deprecated
    public static String getUserId(Context context) {
        return getUserId();
    }

    public static String getUserId() {
        return ALYAnalysisApi.getUserId();
    }

    /**
     * The context is not used, so this behaves exactly like getProductId().
     */
    public static String getProductId(Context context) {
        return ALYAnalysisApi.getProductId();
    }

    public static void disableAccessPrivacyInformation() {
        ALYAnalysisApi.disableAccessPrivacyInformation();
    }

    public static void setCustomerId(String customerId) {
        ALYAnalysisApi.setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return ALYAnalysisApi.getCustomerId();
    }

    /**
     * Unlike most other Context overloads, this one forwards the context to the SDK.
     */
    public static String getOpenId(Context context) {
        return ALYAnalysisApi.getOpenId(context);
    }

    /** @Deprecated use {@link HolaAnalysis#getOpenId(Context)} */
    @Deprecated
    public static String getOpenId() {
        return ALYAnalysisApi.getOpenId();
    }

    public static String getProductId() {
        return ALYAnalysisApi.getProductId();
    }

    public static void registGetUserIdListener(GetUerIdListener listener) {
        ALYAnalysisApi.registGetUserIdListener(listener);
    }

    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        ALYAnalysisApi.unregistGetUserIdListener(listener);
    }

    /**
     * @desc 记录一次事件。
     * @param context 上下文。
     * @param eventId 事件id。
     */
    public static void count(Context context, String eventId) {
        // The context is not used, so this behaves exactly like count(String).
        ALYAnalysisApi.count(eventId);
    }

    public static void count(String eventId) {
        ALYAnalysisApi.count(eventId);
    }

    /**
     * @param context 上下文。
     * @param keyValueMapper 键值对。
     */
    @Deprecated
    public static void setExtra(Context context, Map<String, String> keyValueMapper) {
        // The context is not used, so this behaves exactly like setExtra(Map).
        ALYAnalysisApi.setExtra(keyValueMapper);
    }

    /**
     * @param keyValueMapper 键值对。
     */
    public static void setExtra(Map<String, String> keyValueMapper) {
        ALYAnalysisApi.setExtra(keyValueMapper);
    }

    public static Map<String, String> getExtraMap() {
        return ALYAnalysisApi.getExtraMap();
    }

    public static void clearExtra() {
        ALYAnalysisApi.clearExtra();
    }
}
