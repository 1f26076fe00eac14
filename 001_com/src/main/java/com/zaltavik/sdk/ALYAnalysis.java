/*
 * Static entry point that forwards calls to AlySdk. init is initWithZone with zone 0. initWithZone
 * hands AlySdk a delegate whose callbacks load promotion config, start install-referrer collection
 * unless a stored flag marks it as done, and send promotion install reports. Most other methods
 * pass their arguments straight through. Several overloads accept a Context they never use.
 */
package com.zaltavik.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.sdk.api.AlySdk;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitDelegate;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.calsario.channel.InstallReferrerHelper;
import com.calsario.install.PromotionManager;

import java.util.List;
import java.util.Map;

public class ALYAnalysis {

	public static void init(Context context, String key, String channelId) {

		// Zone 0 makes the boolean passed to initSdk true.
		initWithZone(context, key, channelId, 0);
	}

	public static void enalbeDebugMode(boolean enable) {
		AlySdk.enalbeDebugMode(enable);
	}

	public static void initWithZone(Context context, String key, String channel, int zone) {
		// The flag is true only for zone 0; any other zone, such as 1 or -1, passes false.
		AlySdk.initSdk(context, key, channel, zone == 0 ? true : false, new InitDelegate() {

			@Override
			public void doBackgroundOnInting(String receiveReferrer, String userId) {
				// Promotion config is loaded before the checks below query PromotionManager.
				PromotionManager.loadPromotionConfig();
				// 先判断是否上报过安装参照，没有上报过就上报
				if (!PreferenceUtils.getBoolean("SHARE_HANCE_KEY_INSTALL_REPORT")) {
					// Collection starts only when the referrer client class can be found;
					// otherwise the miss is logged and skipped. Nothing in this method sets the
					// install-report flag.
					if (CommonUtils.isClassAvailable(ConfigKeys.REFERRER_CLIENT_CLASS)) {
						InstallReferrerHelper.startInstallReferrer();
					} else {
						AlyLogger.log("===> install referrer miss REFERRER_CLIENT_CLASS or not gaid ");
					}
				} else {
					AlyLogger.log("===> install referrer has be sent. ");
				}

				// A report needs a promotion signal and a non-empty userId. The signal is either
				// an apk promotion or a receiveReferrer of exactly "1".
				if (PromotionManager.isApkPromotion() || (!TextUtils.isEmpty(receiveReferrer) && receiveReferrer.equals("1"))) {
					// Example: receiveReferrer "01" is not a signal, and "1" with an empty userId
					// sends nothing.
					if (!TextUtils.isEmpty(userId)) {
						PromotionManager.sendInstall();
					}
				}
			}

			@Override
			public boolean isApkPromotion() {
				// The result is logged on every query.
				boolean b = PromotionManager.isApkPromotion();
				AlyLogger.log("===> isApkPromotion() : " + b);
				return b;
			}

			@Override
			public void doSomethingAfterInit() {
				AlyLogger.log("===> doSomethingAfterInit()");

				// Unlike the background step, this report runs with no promotion or userId check.
				PromotionManager.sendInstall();
			}
		});

	}

	/**
	 * The log overloads pick the AlySdk call from the argument shape: event only, a single value,
	 * a map, or a list of maps.
	 */
	public static void log(String eventId) {
		AlySdk.logEvent(eventId);
	}

	public static void log(String eventId, String msg) {
		AlySdk.logEventWithValue(eventId, msg);

	}

	public static void log(String eventId, Map<String, String> map) {
		AlySdk.logEventWithMap(eventId, map);

	}

	public static void log(String eventId, List<Map<String, String>> eventList) {
		AlySdk.logEventWithMapList(eventId, eventList);

	}

	@Deprecated
	public static void log(Context context, String eventId) {
		AlySdk.logEvent(eventId);

	}

	@Deprecated
	public static void log(Context context, String eventId, String msg) {
		AlySdk.logEventWithValue(eventId, msg);

	}

	@Deprecated
	public static void log(Context context, String eventId, Map<String, String> map) {

		AlySdk.logEventWithMap(eventId, map);

	}

	@Deprecated
	public static void log(Context context, String eventId, List<Map<String, String>> eventList) {
		AlySdk.logEventWithMapList(eventId, eventList);

	}

	@Deprecated
	public static String getUserId(Context context) {
		// The context is dropped and the call goes to the no-argument form.
		return getUserId();
	}

	public static String getUserId() {
		return AlySdk.getUserId();
	}

	/**
	 * The context is ignored; the result is the same as getProductId().
	 */
	public static String getProductId(Context context) {
		return AlySdk.getProductId();
	}

	public static void disableAccessPrivacyInformation() {
		AlySdk.disableAccessPrivacyInformation();

	}

	public static void setCustomerId(String customerId) {
		AlySdk.setCustomerId(customerId);
	}

	public static String getCustomerId() {
		return AlySdk.getCustomerId();
	}

	/**
	 * aid
	 * 
	 * @param context
	 *            上下文
	 * @return aid
	 */
	public static String getAid(Context context) {
		// Unlike the deprecated overloads, this passes the context through.
		return AlySdk.getAid(context);
	}

	/**
	 * did
	 * 
	 * @param context
	 *            上下文
	 * @return did
	 */
	public static String getDid(Context context) {
		return AlySdk.getDid(context);
	}

	public static String getOpenId(Context context) {
		return AlySdk.getOpenId(context);
	}

	@Deprecated
	public static String getOpenId() {
		return AlySdk.getOpenId();
	}

	public static String getProductId() {
		return AlySdk.getProductId();
	}

	/**
	 * This is the same user-id callback registration that login requests use while they wait for a
	 * user id.
	 */
	public static void registGetUserIdListener(GetUerIdListener listener) {
		AlySdk.registGetUserIdListener(listener);
	}

	public static void unregistGetUserIdListener(GetUerIdListener listener) {
		AlySdk.unregistGetUserIdListener(listener);
	}

	/**
	 * The context is not used.
	 */
	public static void count(Context context, String eventId) {
		AlySdk.count(eventId);
	}

	public static void count(String eventId) {
		AlySdk.count(eventId);
	}

	@Deprecated
	public static void setExtra(Context context, Map<String, String> map) {
		AlySdk.setExtra(map);
	}

	public static void setExtra(Map<String, String> map) {
		AlySdk.setExtra(map);
	}

	public static Map<String, String> getExtraMap() {
		return AlySdk.getExtraMap();
	}

	public static void clearExtra() {
		AlySdk.clearExtra();
	}

	/**
	 * Conversion data can be given as a map or as a string; both forward with the same listener.
	 */
	public static void getConversionData(Map<String, Object> conversionData, AFConversionDataResultListener afConversionDataResultListener) {
		AlySdk.getConversionData(conversionData, afConversionDataResultListener);
	}

	public static void getConversionData(String conversionData, AFConversionDataResultListener afConversionDataResultListener) {
		AlySdk.getConversionData(conversionData, afConversionDataResultListener);
	}

	public static void getPayUserLayerData(PayUserLayerDataListener listener) {
		AlySdk.getPayUserLayerData(listener);
	}

	public static void getUserAdLayerData(UserAdLayerDataListener listener) {
		AlySdk.getUserAdLayerData(listener);
	}

	public static void setAFId(String afid) {
		AlySdk.setAFId(afid);
	}

}
