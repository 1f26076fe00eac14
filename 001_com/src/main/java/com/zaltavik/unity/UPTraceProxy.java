/*
 * Gives a Unity script static entry points that drive the analytics, login, duration and
 * log-report libraries, mostly by passing arguments through unchanged. Parameter maps arrive as
 * JSON of the form {"array":[{"k":...,"v":...}]} and are flattened into string maps by
 * convertJsonToMap. Calls that need a Context first resolve an Activity through ensureActivity.
 * That step tries the player class by reflection and then the base class's fallback. The
 * player-class path also records the player object and its send-message method in static fields.
 * Asynchronous query results travel back through unityMessageSender to the object and function
 * names that initTrace stored; before initTrace runs, those names are null.
 */
package com.zaltavik.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.duration.DurationReport;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.zflog.ZFLogReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unity的代理类，将游戏和unity联系在一起，
 * 以使得游戏的数据传递至unity。
 * 该类使用了反射机制，在程序运行时，
 * 通过寻找特定的类名和方法名来取得与unity程序交互的内容。
 */
public class UPTraceProxy extends UnityProxyBase {


	/**
	 * 初始化统计SDK，并记录接收回调的 Unity 对象名和方法名
	 */
	public static void initTrace(String gameObjectName, String functionName,
			final String appKey, final String channel, int MCCMNC) {

		// The callback target is stored before the Activity is resolved, so it is kept even when
		// no Activity is found.
		setGameObjectName(gameObjectName);
		setFunctionName(functionName);
		ensureActivity();

		// Without an Activity the SDK is not initialised and only a failure line is logged. Later
		// methods that run ensureActivity may find an Activity, but they do not repeat this
		// initialisation.
		if (getActivity() != null) {
			ALYAnalysis.initWithZone(getActivity(), appKey, channel, MCCMNC);
			logInfo("","---- unity iniAndroidSDK(" + appKey + "," + channel + "," + MCCMNC + ") Susscess-----");
		}else {
			logInfo("","---- unity iniAndroidSDK(" + appKey + "," + channel + "," + MCCMNC + ") Fail-----");
		}
	}

	/**
	 * 打点
	 */
	public static void logMap(String event, String data) {
		// Empty data sends no event. A payload with no usable pairs sends none either, because
		// convertJsonToMap returns null for it.
		if(!TextUtils.isEmpty(data)) {
			try {
				Map<String, String> paraMap = convertJsonToMap(data);
				if (null != paraMap) {
					ALYAnalysis.log(event, paraMap);
				}
			}catch (Exception e) {

			}
		}
	}

	/**
	 * Reads the "array" member and copies each element's "k" and "v" strings. For
	 * {"array":[{"k":"lv","v":"3"},{"k":"","v":"x"}]} the result is {lv=3}. Returns null for empty
	 * input, malformed JSON, a missing or empty array, or any non-object element, since
	 * getJSONObject then throws and the whole parse is abandoned. It returns an empty map when
	 * every pair is skipped.
	 */
	public static HashMap<String, String> convertJsonToMap(String json)  {
		if(!TextUtils.isEmpty(json)) {
			try{
				JSONObject jsondata = new JSONObject(json);
				JSONArray jsondataarr = jsondata.optJSONArray("array");
				if (jsondataarr != null && jsondataarr.length() > 0) {
					HashMap<String, String> paraMap = new HashMap<String, String>();
					for (int i = 0; i < jsondataarr.length(); i++) {
						JSONObject obj = jsondataarr.getJSONObject(i);
						String key = obj.optString("k");
						String value = obj.optString("v");
						// optString yields "" for an absent key, so a missing k or v is dropped
						// here too. A later duplicate key overwrites the earlier value.
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
							paraMap.put(key, value);
						}
					}
					return paraMap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Same parse as convertJsonToMap, but typed for Object values; the values stored are still the
	 * strings read from "v".
	 */
	public static HashMap<String, Object> jsonToMap(String json)  {
		if(!TextUtils.isEmpty(json)) {
			try{
				JSONObject jsondata = new JSONObject(json);
				JSONArray jsondataarr = jsondata.optJSONArray("array");
				if (jsondataarr != null && jsondataarr.length() > 0) {
					HashMap<String, Object> paraMap = new HashMap<String, Object>();
					for (int i = 0; i < jsondataarr.length(); i++) {
						JSONObject obj = jsondataarr.getJSONObject(i);
						String key = obj.optString("k");
						String value = obj.optString("v");
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
							paraMap.put(key, value);
						}
					}

					return paraMap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static void logString(String event, String msg) {
		ALYAnalysis.log(event, msg);
	}
	
	public static void enalbeDebugMode(boolean enable) {
		ALYAnalysis.enalbeDebugMode(enable);
	}
	
	public static void logKey(String eventKey) {
		ALYAnalysis.log(eventKey);
	}
	
	public static void countKey(String eventKey) {
		ALYAnalysis.count(eventKey);
	}
	
	public static void disableAccessPrivacyInformation() {
		ALYAnalysis.disableAccessPrivacyInformation();
	}
	
	public static void setCustomerId(String id) {
		ALYAnalysis.setCustomerId(id);
	}
	
	public static String getCustomerId() {
		return ALYAnalysis.getCustomerId();
	}

	/**
	 * Retries ensureActivity when no Activity is held and returns an empty string, not null, when
	 * none can be found. Otherwise it passes the held Activity's application context.
	 */
	public static String getOpenId() {
		Activity activity = getActivity();
		if (activity == null) {
			ensureActivity();
			activity = getActivity();
			if (activity == null) {
				logInfo("", "Fail to Call getOpenId(), because of the activity object is not got.");
				return "";
			}
		}

		return ALYAnalysis.getOpenId(activity.getApplicationContext());
		
	}
	
	/**
	 * The Activity serves only as a readiness check; the value comes from ALYAnalysis.getUserId
	 * without it.
	 */
	public static String getUserId() {
		Activity activity = getActivity();
		if (activity == null) {
			ensureActivity();
			activity = getActivity();
			if (activity == null) {
				logInfo("", "Fail to Call getUserId(), because of the activity object is not got.");
				return "";
			}
		}
		return ALYAnalysis.getUserId();
	}

	
	public static void logReportWithServer(String playerId, String zoneId, String JsonData, String Signature) {
		ZFLogReport.logReportWithServer(playerId, zoneId, JsonData, Signature);
	}

	/**
	 * extraJson goes through convertJsonToMap, so empty or invalid JSON reaches the report as a
	 * null map; the same holds for logReportWithExtraJson.
	 */
	public static void logReportWithServerAndExtraJson(String playerId, String zoneId, String JsonData, String Signature, String extraJson){
		ZFLogReport.logReportWithServerAndExtraMap(playerId, zoneId, JsonData, Signature,
				convertJsonToMap(extraJson));
	}

	public static void logReport(String playerId, String JsonData, String Signature) {
		ZFLogReport.logReport(playerId, JsonData, Signature);
	}

	public static void logReportWithExtraJson(String playerId,  String JsonData, String Signature, String extraJson){
		ZFLogReport.logReportWithExtraMap(playerId, JsonData, Signature,
				convertJsonToMap(extraJson));
	}

	/**
	 * 游客登录
	 */
	public static void guestLogin(String playerId) {
		ALYLogin.guestLogin(playerId);
	}
	
	/**
	 * 通用登录注册
	 */
	public static void commonLogin(String eventTokenId, String playerId, String bitrhDate) {
		ALYLogin.commonLogin(eventTokenId, playerId, bitrhDate);
	}
	
	/**
	 * param uses the same k/v array format, and invalid input passes a null map.
	 */
	public static void commonLogin(String eventTokenId, String playerId, String bitrhDate, String param){
		ALYLogin.commonLogin(eventTokenId, playerId, bitrhDate, convertJsonToMap(param));
	}

	/**
	 * 华为非认证登录点
	 */
	public static void huaWeiLoginNonAuth(String playerId, String userName, String userId, String displayName){
		ALYLogin.huaWeiLoginNonAuth(playerId, userName, userId, displayName);
	}

	/**
	 * 华为认证登录点
	 */
	public static void huaWeiLogin(String playerId, String userName, String userId, String displayName, String ts,String playerLevel, String gameAuthSign, String SDKServerRetInfo){
		ALYLogin.huaWeiLogin(playerId,userName,userId,displayName, ts, playerLevel,  gameAuthSign, SDKServerRetInfo);
	}

	/**
	 * Facebook登录注册
	 */
	public static void facebookLogin(String loginType,String playerId, String birthday) {
		ALYLogin.facebookLogin(loginType,playerId, birthday);
	}

	/**
	 * 初始化时长上报
	 */
	public static void initReport(String children,String region,String gameID,String subGameID){
		DurationReport.initReport(children,region,gameID,subGameID);
	}

	/**
	 * 当前游戏暂停
	 */
	public static void onAppPause(){
		DurationReport.onAppPause();
	}

	/**
	 * 当前游戏继续
	 */
	public static void onAppResume(){
		DurationReport.onAppResume();
	}
	/**
	 * TWITTER 登录点
	 * @param gameAccountId 自己游戏服账号id
	 * @param userIdlong twitter 的用户id字符串，解析为long，无法解析时为0
	 * @param userName twitter 的用户名
	 * @param token token
	 */
	public static void twitterLogin(String gameAccountId, String userIdlong, String userName, String token){
		// Example: "12345" becomes 12345L. Empty or null input, "abc", or a number outside the
		// long range all leave 0, the last two through NumberFormatException.
		long userId = 0;
		if(!TextUtils.isEmpty(userIdlong)) {
			try {
				userId = Long.parseLong(userIdlong);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		ALYLogin.twitterLogin(gameAccountId, userId, userName, token);
	}

	public static void portalLogin(String loginType, String gameAccountId) {
		ALYLogin.portalLogin(loginType, gameAccountId);
	}

	/**
	 * 设置 af当前用户id
	 */
	public static void setAFId(String afid){
		ALYAnalysis.setAFId(afid);
	}

	/**
	 * AASDK 的登录注册点
	 */
   public static void loginWithAASDK(String platform, String userAssetId, String name, String account, String extra){
		// extra is parsed like the other k/v JSON parameters, so invalid input passes null.
		ALYLogin.loginWithAASDK(platform, userAssetId, name, account, convertJsonToMap(extra));
	}

	
	/**
	 * Tries the player-class lookup first, because only that path also captures the player object
	 * and send method. getCurrentActivity is used only when that lookup yields nothing. Once any
	 * Activity is held, neither lookup runs again. An Activity taken from the fallback therefore
	 * leaves the send method unset on later calls.
	 */
	private static void ensureActivity() {
		if (getActivity() == null) {
			findActivityFromUnityPlayer();
		}							 
		
		if (getActivity() == null) {
			setActivity(getCurrentActivity());
		}
	}

	/**
	 * 通过反射从 Unity 播放器类取得当前 Activity，
	 * 并找到播放器对象及其发送消息的方法
	 */
	private static void findActivityFromUnityPlayer() {
		// Any reflection failure, from a missing class to an access error, is printed and leaves
		// whatever state was already set.
		try {
			Class<?> unityPlayerClass = Class.forName(com.zaltavik.analysis.strings.ConfigKeys.UNITY_PLAYER_CLASS_NAME);

			if (unityPlayerClass != null) {
				// getDeclaredField throws when the named field is absent, which ends the whole
				// lookup before the type scan below.
				Field field = unityPlayerClass.getDeclaredField(com.zaltavik.analysis.strings.ConfigKeys.UNITY_PLAYER_FIELD_NAME);
				field.setAccessible(true);

				// get(null) reads the field as a static; on an instance field it throws, and the
				// lookup ends.
				Object currentActivity = field.get(null);
				if (currentActivity != null && currentActivity instanceof Activity) {
					setActivity((Activity)currentActivity);
				} else {
					// When the named field holds no Activity, takes only the first declared field
					// whose type name equals ConfigKeys.ACTIVITY_TYPE_NAME. A null value there
					// leaves the Activity unset, because setActivity ignores null.
					Field[] flds = unityPlayerClass.getDeclaredFields();
					if (flds != null) {
						for (Field f: flds) {
							String typename = f.getType().getName();
							if (typename.equals(com.zaltavik.analysis.strings.ConfigKeys.ACTIVITY_TYPE_NAME)) {
								f.setAccessible(true);
								currentActivity = f.get(null);
								setActivity((Activity)currentActivity);
								break;
							}
						}
					}
				}
				
				Activity activity = getActivity();
				
				// The player instance is sought among the fields of the held Activity, so the send
				// method binds to the object that Activity refers to.
				if (activity != null) {
					Object obj = null;
					// Walks from the runtime class up to Object and stops at the first player field
					// that holds a player, so an unset field lower down does not hide a set one.
					for (Class<?> acls = activity.getClass(); acls != null && obj == null; acls = acls.getSuperclass()) {
						// A failure reading one class's fields is printed, and the walk continues
						// with the superclass.
						try {
							Field[] flds = acls.getDeclaredFields();
							if (flds != null) {
								for (Field f: flds) {
									String typename = f.getType().getName();
									if (com.zaltavik.analysis.strings.ConfigKeys.UNITY_PLAYER_CLASS_NAME.equals(typename)) {
										f.setAccessible(true);
										obj = f.get(activity);
										break;
									}
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					
					if (obj != null) {
						// Matches by name only, among methods declared on the object's runtime
						// class, and takes the first match; inherited methods are not searched.
						// The player object is stored only together with a matching method.
						Method[] ms = obj.getClass().getDeclaredMethods();
						if (ms != null) {
							for (Method m: ms) {
								String name = m.getName();
								if (name.equals(com.zaltavik.analysis.strings.ConfigKeys.SEND_MESSAGE_METHOD_NAME)) {
									m.setAccessible(true);
									setSendMessageMethod(m);
									setPlayerObject(obj);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private static void setGameObjectName(String gameObjectName) {
		UPTraceProxy.gameObjectName = gameObjectName;
	}
	
	private static String getGameObjectName() {
		return UPTraceProxy.gameObjectName;
	}
	
	private static void setFunctionName(String functionName) {
		UPTraceProxy.functionName = functionName;
	}
	
	private static void setPlayerObject(Object obj) {
		UPTraceProxy.unityPlayerObject = obj;
	}
	
	private static Object getPlayerObject() {
		return UPTraceProxy.unityPlayerObject;
	}
	
	private static void setSendMessageMethod(Method meth) {
		UPTraceProxy.unitySendMessageMethod = meth;
	}
	
	private static Method getSendMessageMethod() {
		return UPTraceProxy.unitySendMessageMethod;
	}
	
	/**
	 * Unlike unityMessageSender, this variant also writes datastamp under ConfigKeys.KEY_CPADSID.
	 */
	private void sendToUnity(String func, String message, String datastamp) {
		Method sendMessageMethod = getSendMessageMethod();
		if (sendMessageMethod != null) {
			try {
				JSONObject json = new JSONObject();
				json.put(com.zaltavik.analysis.strings.ConfigKeys.KEY_FUNCTION, func);
				json.put(com.zaltavik.analysis.strings.ConfigKeys.KEY_MESSAGE, message);
				json.put(com.zaltavik.analysis.strings.ConfigKeys.KEY_CPADSID, datastamp);
				String data = json.toString();
				sendMessageMethod.invoke(getPlayerObject(), gameObjectName, functionName, data);
				
				logResult(data, com.zaltavik.analysis.strings.ConfigKeys.SENT_MESSAGE_LOG_TAG);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns without a request when no Activity can be found. Otherwise the raw paramJson goes to
	 * ALYAnalysis, and the outcome arrives later through the listener. The listener forwards the
	 * result string under the success or fail function name.
	 */
	public static void getConversionData(String  paramJson) {
	    ensureActivity();
	   if (getActivity() == null)
	    	return;

		HashMap<String, Object> map = null;
		if (!TextUtils.isEmpty(paramJson)) {
			try {
				map = jsonToMap(paramJson);
			} catch (Exception e) {
				map = null;
			}
		}
		  ALYAnalysis.getConversionData(paramJson, new AFConversionDataResultListener() {
			  @Override
			  public void onSuccess(String data) {
				  unityMessageSender.sendToUnity(AF_CONVERSION_SUCCESS_CALLBACK, data, "");
			  }

			  @Override
			  public void onFail(String data) {
				  unityMessageSender.sendToUnity(AF_CONVERSION_FAIL_CALLBACK, data, "");
			  }
		  });
	}

	/**
	 * Same pattern: an Activity is required, then the listener's result string is forwarded under
	 * the pay-user-layer callback names.
	 */
	public static void getPayUserLayer () {
		ensureActivity();
		if (getActivity() == null)
			return;
		ALYAnalysis.getPayUserLayerData( new PayUserLayerDataListener() {
			@Override
			public void onSuccess(String data) {
				logResult(" getPayUserLayer onSuccess ", data);
				unityMessageSender.sendToUnity(PAY_USER_LAYER_SUCCESS_CALLBACK, data, "");
			}

			@Override
			public void onFail(String data) {
				logResult(" getPayUserLayer onFail ", data);
				unityMessageSender.sendToUnity(PAY_USER_LAYER_FAIL_CALLBACK, data, "");
			}
		});


	}

	/**
	 * Same pattern, with the user-ad-layer callback names.
	 */
	public static void getUserAdLayer () {
		ensureActivity();
		if (getActivity() == null)
			return;
		ALYAnalysis.getUserAdLayerData( new UserAdLayerDataListener() {
			@Override
			public void onSuccess(String data) {
				logResult(" getUserAdLayer onSuccess ", data);
				unityMessageSender.sendToUnity(USER_AD_LAYER_SUCCESS_CALLBACK, data, "");
			}

			@Override
			public void onFail(String data) {
				logResult(" getUserAdLayer onFail ", data);
				unityMessageSender.sendToUnity(USER_AD_LAYER_FAIL_CALLBACK, data, "");
			}
		});
	}

	private static void logResult(String message, String cpadsid) {
	}

	/**
	 * Packs the callback name and payload into one JSON string and invokes the captured send
	 * method with the stored object and function names. The script can then dispatch on the
	 * function key. With no send method captured, the result is discarded without error, and
	 * invocation failures are printed. Because the target comes from static fields, every callback
	 * goes to the player found by the last successful lookup.
	 */
	private static UnityMessageSender unityMessageSender = new UnityMessageSender() {
		@Override
		public void sendToUnity(String func, String message, String datastamp) {
			Method sendMessageMethod = unitySendMessageMethod;
			if (sendMessageMethod != null) {
				try {
					JSONObject json = new JSONObject();
					json.put(com.zaltavik.analysis.strings.ConfigKeys.KEY_FUNCTION, func);
					json.put(com.zaltavik.analysis.strings.ConfigKeys.KEY_MESSAGE, message);
					String data = json.toString();
					sendMessageMethod.invoke(unityPlayerObject, gameObjectName, functionName, data);

					logResult(data, com.zaltavik.analysis.strings.ConfigKeys.SENT_MESSAGE_LOG_TAG);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Set by initTrace and read by both senders as the message target.
	 */
	private static String gameObjectName;
	private static String functionName;
	/**
	 * Set together by findActivityFromUnityPlayer; both stay null until a player object with a
	 * matching method is found.
	 */
	private static Object unityPlayerObject;
	private static Method unitySendMessageMethod;

	/**
	 * Each constant is the function value written into the JSON payload for one query outcome.
	 */
	public static final String AF_CONVERSION_SUCCESS_CALLBACK = "AF_OnConversionDataSuccess";
	public static final String AF_CONVERSION_FAIL_CALLBACK = "AF_OnConversionDataFail";
	public static final String PAY_USER_LAYER_SUCCESS_CALLBACK = "OnPayUserLayerSuccess";
	public static final String PAY_USER_LAYER_FAIL_CALLBACK = "OnPayUserLayerFail";
	public static final String USER_AD_LAYER_SUCCESS_CALLBACK = "OnUserAdLayerSuccess";
	public static final String USER_AD_LAYER_FAIL_CALLBACK = "OnUserAdLayerFail";
}
