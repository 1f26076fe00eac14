/*
 * Sends login trace records to a remote endpoint from the analysis controller's handler thread.
 * Each public entry point posts a task that calls sendLogin or sendAccountLogin. Those first
 * re-dispatch any pending request of the same type; otherwise they build a parameter map from
 * account, device and SDK data and store a new LoginRequest in senders under that type. dispatch
 * decides whether a request waits for a user id, executes now, or is given up. LoginRequest
 * re-enters dispatch when a user id arrives or the network returns, retries from onResponse, and
 * each final outcome is logged as a login event by reportLoginResult.
 */
package com.zaltavik.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.basicdata.ResponseListener;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.AlySdk;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginManager {
    /**
     * Holds at most one request per login type. It stays null until the first send creates it as a
     * ConcurrentHashMap, which is why the send methods check for null before reading it.
     */
    private Map<String, LoginRequest> senders;
    private static volatile LoginManager instance;

    /**
     * Double-checked locking on the volatile field, so every caller gets the same instance.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void guestLogin(final String gameAccountId) {
        Handler handler = AnalysisController.getInstance().getHandler();
        // With no handler the call is dropped: nothing is queued and nothing is logged. The same
        // check guards every public login method.
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // A guest login sends the empty string as its open token.
                sendLogin(ConfigKeys.GUEST_LOGIN, "", gameAccountId);
            }
        });
    }

    /**
     * 手动设置登陆方式
     * 
     * @param type
     *            , 登录类型，不能为空
     * @param gameAccountId
     *            , 游戏账户Id
     * @param openToken
     *            , openToken
     */
    @Deprecated
    public void commonLogin(final String type, final String gameAccountId, final String openToken) {
        // type becomes both the senders key and the LOGIN_TYPE field, so an empty type is rejected
        // before any work is posted.
        if (TextUtils.isEmpty(type)) {
            AlyLogger.log("commonLogin(), type can't be null and empty.");
            return;
        }
        Handler handler = AnalysisController.getInstance().getHandler();
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                sendLogin(type, openToken, gameAccountId);
            }
        });
    }

    public void accountLogin(final String type, final String gameAccountId, final String ggid, final String openToken, final Map<String, String> extMsg) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // Unlike the fixed-type methods, this path carries ggid and extra fields into the
                // request body.
                sendAccountLogin(type, gameAccountId, ggid, openToken, extMsg);
            }
        });
    }

    public void facebookLogin(final String gameAccountId, final String openId, final String openToken) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // Only openToken goes into the request; openId is not placed in the body.
                sendLogin(ConfigKeys.FACEBOOK_LOGIN, openToken, gameAccountId);
            }
        });
    }

    public void twitterLogin(final String gameAccountId, final String twitterJson) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The Twitter JSON travels in the OPEN_TOKEN field.
                sendLogin(ConfigKeys.TWITTER_LOGIN, twitterJson, gameAccountId);
            }
        });
    }

    public void portalLogin(final String gameAccountId, final String portalId) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The portal id travels in the OPEN_TOKEN field.
                sendLogin(ConfigKeys.PORTAL_LOGIN, portalId, gameAccountId);
            }
        });
    }

    //not runable in main thread
    private void sendLogin(final String type, final String openToken, final String gameAccountId) {
        Context context = AnalysisController.getInstance().getContext();
        if (null == context) {
            throw new IllegalArgumentException("context is null, AnalysisSDK is not inited successfully,please init again.");
        }

        // A request still held for this type is tried first. If dispatch takes it (parked for a
        // user id, or executed), the new arguments are discarded. Example: a guest login waiting
        // for a user id, then a second guestLogin with another account id, only re-registers the
        // listener, so the first account id is the one sent. A false result (running, offline, or
        // given up) falls through and builds a replacement.
        if (null != senders) {
            LoginRequest sender = senders.get(type);
            if (null != sender) {
                if (dispatch(sender)) {
                    return;
                }
            }
        }

        HashMap<String, String> body = new HashMap<String, String>();
        body.put(ConfigKeys.PACKAGE_NAME, context.getPackageName());
        body.put(ConfigKeys.GAME_ACCOUNT_ID, gameAccountId);
        body.put(ConfigKeys.LOGIN_TYPE, type);
        body.put(ConfigKeys.OPEN_TOKEN, openToken);
        body.put(ConfigKeys.PLATFORM_KEY, ConfigKeys.PLATFORM_VALUE);
        body.put(ConfigKeys.USER_ID, AnalysisController.getInstance().getState().userId);
        body.put(ConfigKeys.SDK_VERSION, ALYSDKConstant.SDK_VERSION_NAME);

        String gaid = CommonUtils.getGaid(context);
        int i = 0;

        // Because of i++ < 3 there are at most three more reads, 200 ms apart, so about 600 ms of
        // sleep in total. Interrupts are swallowed and the loop goes on. If the GAID is still
        // empty afterwards, it is stored as it is.
        while (TextUtils.isEmpty(gaid) && i++ < 3) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = CommonUtils.getGaid(context);
        }

        body.put(ConfigKeys.GAID, gaid);
        body.put(ConfigKeys.DEVICE_IMEI, CommonUtils.getImei(context));
        // The version code is turned into a decimal string by concatenation.
        body.put(ConfigKeys.VERSION_CODE, DeviceInfoUtils.getVersionCode(context) + "");
        body.put(ConfigKeys.ACCOUNT_KIT_VERSION, "0.0");

        LoginRequest sender = new LoginRequest(body, type);
        if (senders == null) {
            senders = new ConcurrentHashMap<String, LoginRequest>();
        }
        senders.put(type, sender);
        // The result is ignored. If the user id was empty when the body was built, the request
        // waits in senders until onSuccess supplies one.
        dispatch(sender);
    }

    private void sendAccountLogin(final String type, final String gameAccountId, final String ggid, final String openToken, final Map<String, String> extMsg) {
        if (ALYSDKConstant.debugMode) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("type = " + type);
            stringBuilder.append("gameAccountId = " + gameAccountId);
            stringBuilder.append("ggid = " + ggid);
            // openToken is printed only when it is null or empty; any other value appears as
            // "***".
            stringBuilder.append("openToken = " + (TextUtils.isEmpty(openToken) ? openToken : "***"));
            if (null != extMsg && !extMsg.isEmpty()) {
                for (Map.Entry<String, String> entry : extMsg.entrySet()) {
                    stringBuilder.append("key is " + entry.getKey());
                    stringBuilder.append("  || valse is " + entry.getValue() + "\n");
                }
            }
            AlyLogger.log("sendAccountLoginWithAASDK content is " + stringBuilder.toString());
        }

        Context context = AnalysisController.getInstance().getContext();
        if (null == context) {
            throw new IllegalArgumentException("context is null, AnalysisSDK is not inited successfully,please init again.");
        }

        if (null != senders) {
            LoginRequest sender = senders.get(type);
            if (null != sender) {
                if (dispatch(sender)) {
                    return;
                }
            }
        }

        HashMap<String, String> body = new HashMap<String, String>();
        body.put(ConfigKeys.PACKAGE_NAME, context.getPackageName());
        body.put(ConfigKeys.LOGIN_TYPE, type);
        body.put(ConfigKeys.GAME_ACCOUNT_ID, gameAccountId);
        body.put(ConfigKeys.OPEN_TOKEN, openToken);
        // GGID is left out when ggid is null or empty, rather than sent blank.
        if (!TextUtils.isEmpty(ggid)) {
            body.put(ConfigKeys.GGID, ggid);
        }
        body.put(ConfigKeys.PLATFORM_KEY, ConfigKeys.PLATFORM_VALUE);
        body.put(ConfigKeys.USER_ID, AnalysisController.getInstance().getState().userId);

        String gaid = CommonUtils.getGaid(context);
        int i = 0;
        while (TextUtils.isEmpty(gaid) && i++ < 3) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = CommonUtils.getGaid(context);
        }

        body.put(ConfigKeys.GAID, gaid);
        body.put(ConfigKeys.DEVICE_IMEI, CommonUtils.getImei(context));
        body.put(ConfigKeys.VERSION_CODE, DeviceInfoUtils.getVersionCode(context) + "");
        body.put(ConfigKeys.ACCOUNT_KIT_VERSION, "0.0");
        body.put(ConfigKeys.SDK_VERSION, ALYSDKConstant.SDK_VERSION_NAME);
        // Extra fields are merged last, so an entry whose key matches a standard field name
        // replaces that field. Entries with empty keys are skipped.
        if (null != extMsg && !extMsg.isEmpty()) {
            for (Map.Entry<String, String> entry : extMsg.entrySet()) {
                if (TextUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                body.put(entry.getKey(), entry.getValue());
            }
        }
        LoginRequest sender = new LoginRequest(body, type);
        if (senders == null) {
            senders = new ConcurrentHashMap<String, LoginRequest>();
        }
        senders.put(type, sender);
        dispatch(sender);
    }

    /**
     * Returns true when the request was taken over, either parked until a user id arrives or
     * executed. Returns false while it is running, while offline, and after giving up. Giving up
     * happens when shouldRetry refuses; it also drops the request from senders, stops its network
     * callbacks and logs a failed login.
     */
    private boolean dispatch(LoginRequest sender) {
        if (null == sender) {
            return false;
        }

        // A running request returns false, so the caller builds a new request instead of waiting
        // on this one.
        if (!sender.isRunning()) {
            // The user id is checked before the network, so a request without one is parked even
            // while offline.
            if (!sender.hasUserId()) {
                sender.registerUserIdListener();
                return true;
            }

            // When offline the request stays in senders with its network listener, and
            // onNetworkChanged dispatches it again once the network is back.
            if (AnalysisController.getInstance().isNetworkAvailable()) {
                if (sender.shouldRetry()) {
                    sender.execute();
                    return true;
                } else {
                    // Two-argument remove drops the entry only if it still maps to this instance,
                    // so a newer request of the same type is kept.
                    senders.remove(sender.type, sender);//give up
                    NetworkMonitor.getInstance().removeListener(sender);
                    reportLoginResult(sender.type, false);
                }

            }
        }

        return false;
    }

    private class LoginRequest extends HttpRequestTask implements NetworkChangeListener, ResponseListener, GetUerIdListener {
        /**
         * This is the same map built by the send method. onSuccess writes USER_ID into it, and
         * buildParams returns it as it stands, so the next execute sends the updated id.
         */
        Map<String, String> params;
        String type;

        /**
         * Registers with NetworkMonitor at once. Only the final branch of onResponse and giving up
         * remove it, so a request replaced in senders keeps receiving network callbacks.
         */
        LoginRequest(Map map, String type) {
            params = map;
            this.type = type;
            NetworkMonitor.getInstance().addListener(this);
            setListener(this);
        }

        /**
         * True only when USER_ID is present and non-empty. It starts from the controller state
         * read when the body was built.
         */
        boolean hasUserId() {
            if (null == params || !params.containsKey(ConfigKeys.USER_ID)) {
                return false;
            }

            return !TextUtils.isEmpty(params.get(ConfigKeys.USER_ID));
        }


        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://accounts.login.example/v1.0/account/trace";
        }

        @Override
        public Map buildParams() {
            return params;
        }

        @Override
        public String getUserAgent() {
            // The user agent is read from the controller's current context on each call.
            return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
        }

        @Override
        public boolean shouldRetry() {
            // Allows fewer than five retries and only while online. A true result asked while an
            // attempt is finishing also logs that attempt as a login event marked as not successful.
            boolean can = getRetryCount() < 5 && AnalysisController.getInstance().isNetworkAvailable();
            if (can && isRunning()) {
                reportLoginResult(type, false);
            }
            return can;
        }

        @Override
        public boolean allowNullParams() {
            return false;
        }

        @Override
        public void onSuccess(String value) {
            if (null != params) {
                params.put(ConfigKeys.USER_ID, value);
                AlySdk.unregistGetUserIdListener(this);
                if (ALYSDKConstant.debugMode) {
                    AlyLogger.log("LoginAccount after userid ok, try do again!");
                }
                dispatch(this);
            }
        }

        void registerUserIdListener() {
            AlySdk.registGetUserIdListener(this);
        }

        @Override
        public void onNetworkChanged(boolean networkOn, boolean isWifiConnected) {
            // Only a network-on change acts. dispatch then skips a running request, and a request
            // without a user id goes back to waiting for one.
            if (networkOn) {
                if (ALYSDKConstant.sDebugLog) {
                    AlyLogger.log("LoginAccount after network ok, try do again!");
                }
                dispatch(this);
            }
        }

        @Override
        public void onError(String errorMessage, int code) {
        }

        @Override
        public void onResponse(String response, int code) {
            if (ALYSDKConstant.debugMode) {
                AlyLogger.log("LoginAccount onHttpRequestCompleted: " + response);
            }

            // The entry is removed before the outcome is known, unless a newer request has taken it.
            // A new call for the same type therefore builds a new request even while this one
            // retries.
            senders.remove(type, this);//finish

            // Empty, "null" or error-prefixed bodies are re-sent without parsing while shouldRetry
            // allows. Example: "null" once the retry count reaches 5 skips this branch.
            // JSONObject("null") then throws because it is not an object, sendsuccess stays false,
            // shouldRetry refuses again, and the login is reported as failed.
            if ((TextUtils.isEmpty(response)
                    || response.startsWith(ConfigKeys.ERROR_PREFIX_1)
                    || response.startsWith(ConfigKeys.ERROR_PREFIX_2)
                    || "null".equals(response)) && shouldRetry()) {
                execute();
            } else {
                boolean sendsuccess = false;
                try {
                    JSONObject obj = new JSONObject(response);
                    // Success needs STATUS_CODE equal to 200 and RESULT equal to RESULT_SUCCESS.
                    // optInt yields 0 when the field is missing, so a missing status counts as
                    // failure.
                    int statusCode = obj.optInt(ConfigKeys.STATUS_CODE);

                    if (statusCode == 200) {
                        response = obj.optString(ConfigKeys.RESULT);
                        if (null != response) {
                            sendsuccess = response.equals(ConfigKeys.RESULT_SUCCESS);
                        }
                    }

                } catch (Exception e) {
                    // A parse failure only prints the stack trace and is treated like an
                    // unsuccessful response.
                    e.printStackTrace();
                }

                if (!sendsuccess && shouldRetry()) {
                    execute();
                } else {
                    // Final outcome: the network listener is removed (the senders entry was
                    // already dropped above) and the result is logged once.
                    NetworkMonitor.getInstance().removeListener(this);
                    reportLoginResult(type, sendsuccess);
                }
            }
        }
    }

    /**
     * @param method  登录方式
     * @param isSuccess 是否发送成功
     */
    private void reportLoginResult(String method, boolean isSuccess) {


        // Records LOGIN_EVENT with the method and "1" or "0". It is called when dispatch gives up,
        // from shouldRetry during a running attempt, and from the final branch of onResponse.
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put(ConfigKeys.METHOD_KEY, method);
        map.put(ConfigKeys.SUCCESS_KEY, isSuccess ? "1" : "0");
        AlySdk.logEventWithMap(ConfigKeys.LOGIN_EVENT, map);

    }
}
