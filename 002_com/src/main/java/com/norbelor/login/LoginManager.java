/*
 * Sends a login report for a game account to a remote endpoint, with one request per login type,
 * and logs the outcome as an analytics event. Each public login method posts to the analysis
 * controller's handler. There, login builds the request parameters and keeps a LoginSender per
 * type in the senders map. dispatchSender decides whether a sender waits for a user id, sends, or
 * is given up. The sender calls back into it when the user id arrives or the network reconnects,
 * and it resends failed responses itself; the final success or failure goes through
 * ALYAnalysisApi.logEvent.
 */
package com.norbelor.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.http.HttpCallback;
import com.zaltavik.analysis.http.HttpSender;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.AppUtils;
import com.zaltavik.analysis.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginManager {

    private static final String GUEST_TYPE = "guest";
    private static final String FACEBOOK_TYPE = "facebook";
    private static final String TWITTER_TYPE = "twitter";
    private static final String PORTAL_TYPE = "portal";
    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to threads
     * that skip the lock.
     */
    private static volatile LoginManager instance;
    /**
     * Holds one sender per login type name and is created on the first login. As a
     * ConcurrentHashMap, its two-argument remove drops an entry only while it still maps to that
     * exact sender.
     */
    private Map<String, LoginSender> senders;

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

    /**
     * Guest login sends an empty token with the play id as account id. Like the other login
     * methods, it does nothing when the controller has no handler, and otherwise runs login on
     * that handler instead of the caller's thread.
     */
    public void guestLogin(final String playId) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(GUEST_TYPE, "", playId);
            }
        });
    }

    /**
     * Sends openToken as the third-party token and playerId as the account id.
     */
    public void facebookLogin(final String playerId, final String openId, final String openToken) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(FACEBOOK_TYPE, openToken, playerId);
            }
        });
    }

    /**
     * Sends twitterInfo as the token and twitterId as the account id.
     */
    public void twitterLogin(final String twitterId, final String twitterInfo) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(TWITTER_TYPE, twitterInfo, twitterId);
            }
        });
    }

    /**
     * Sends portalId as the token and playerId as the account id.
     */
    public void portalLogin(final String playerId, final String portalId) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                login(PORTAL_TYPE, portalId, playerId);
            }
        });
    }


    /**
     * Throws when the SDK has no context. If a sender for this type exists and dispatchSender
     * returns true, no new request is built. Otherwise a fresh sender replaces it, and the old one
     * stops listening for network changes.
     */
    private void login(String thirdPartyName, String thirdPartyToken, String gameAccountId) {

        Context context = AnalysisController.getInstance().getContext();
        if (context == null) {
            throw new IllegalArgumentException("context is null, AnalysisSDK is not inited successfully,please init again.");
        }

        // A previous sender is reused if it is waiting for a user id or dispatchSender has just
        // started a send with it. One that is running, blocked by the network setting, or out of
        // retries is detached from network changes and replaced below.
        if (senders != null) {
            LoginSender lastSender = senders.get(thirdPartyName);
            if (lastSender != null) {
                if (dispatchSender(lastSender)) return;
                NetworkMonitor.getInstance().removeListener(lastSender);
            }
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("packageName", context.getPackageName());

        map.put("gameAccountId", gameAccountId);
        map.put("thirdPartyName", thirdPartyName);
        map.put("thirdPartyToken", thirdPartyToken);

        map.put("platform", "android");
        // staToken is the SDK user id; while it is empty, the first dispatch only registers for
        // the user id, and sending waits for onSuccess to fill it in.
        map.put("staToken", AnalysisController.getInstance().getConfig().userId);

        // An empty advertising id is tried again up to three times, 200 ms apart, so this handler
        // thread can block for about 600 ms. An interrupted sleep is ignored, and the id stays
        // empty if every attempt fails.
        String gaid = AppUtils.getGaid(context);
        int retry = 0;
        while (TextUtils.isEmpty(gaid) && retry++ < 3) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = AppUtils.getGaid(context);
        }
        map.put("gaid", gaid);
        map.put("androidId", AppUtils.getAndroidId(context));
        map.put("gameVersion", AppUtils.getGameVersion(context) + "");
        map.put("accountKitVersion", "0.0");
        // The sender is dispatched only once it is in the map, so a request that completes at once
        // finds its entry; a dispatch from the constructor could send it twice.
        LoginSender sender = new LoginSender(map, thirdPartyName);
        if (senders == null) {
            senders = new ConcurrentHashMap<>();
        }
        senders.put(thirdPartyName, sender);
        dispatchSender(sender);

    }

    /**
     * Returns true when the sender is handled, either waiting for a user id or with a send
     * started. Returns false when it is already running or network use is not allowed. It also
     * returns false when retries are used up, after the sender is dropped from the map and a
     * failed login is recorded.
     */
    private boolean dispatchSender(LoginSender sender) {
        if (sender == null) {
            return false;
        }
        if (!sender.isRunning()) {
            if (!sender.hasStaToken()) {
                sender.registerUserIdListener();
                return true;
            }
            // Only send while network is allowed; give up and record the failure once no retry is left.
            if (AnalysisController.getInstance().isNetworkAllowed()) {
                if (sender.canRetry()) {
                    sender.send();
                    return true;
                } else {
                    senders.remove(sender.thirdPartyName, sender);
                    NetworkMonitor.getInstance().removeListener(sender);
                    recordLoginResult(sender.thirdPartyName, false);
                }
            }
        }
        return false;
    }

    private void recordLoginResult(String thirdParty, boolean success) {
        // Reports the outcome as event GIB, with the login type under M and 1 or 0 under S,
        // through the single-map logEvent overload.
        final String LOGIN_AF_KEY = "GIB";
        final String M_KEY = "M";
        final String S_KEY = "S";
        HashMap<String, String> map = new HashMap<>(2);
        map.put(M_KEY, thirdParty);
        map.put(S_KEY, success ? "1" : "0");
        ALYAnalysisApi.logEvent(LOGIN_AF_KEY, map);
    }

    /**
     * One login request: getParams returns the parameter map, getBody is null, and the type name
     * doubles as its key in senders.
     */
    private class LoginSender extends HttpSender implements HttpCallback, NetworkChangeListener, GetUerIdListener {

        Map<String, String> body;
        String thirdPartyName;

        /**
         * Stays registered with NetworkMonitor until a completed request finishes without a
         * further retry, or until it is given up or replaced.
         */
        LoginSender(Map map, String thirdPartyName) {
            body = map;
            this.thirdPartyName = thirdPartyName;
            // listen for network changes
            NetworkMonitor.getInstance().addListener(this);
        }

        /**
         * Returns false when the map is missing, lacks staToken or holds an empty one; login
         * always puts the key, so in practice this tests that the user id was non-empty.
         */
        boolean hasStaToken() {
            if (body == null || !body.containsKey("staToken")) {
                return false;
            }
            return !TextUtils.isEmpty(body.get("staToken"));
        }

        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://accountkit.example/v1.0/account/log";
        }

        @Override
        public Map getParams() {
            return body;
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public boolean canRetry() {
            // Retries while fewer than 5 attempts were made and the network is allowed. Each true
            // result after a send also logs that send's failed login result; the first send logs
            // nothing.
            boolean retry = getRetryCount() < 5 && AnalysisController.getInstance().isNetworkAllowed();
            if (retry && getRetryCount() > 0) {
                recordLoginResult(thirdPartyName, false);
            }
            return retry;
        }

        @Override
        public boolean isGzip() {
            return false;
        }

        @Override
        public void onSuccess(String staToken) {

            if (body != null) {
                body.put("staToken", staToken);
                ALYAnalysisApi.unregistGetUserIdListener(this);
                if (ALYSDKConstant.ENABLE_LOG) {
                    Logger.log("LoginAccount after userid ok, try do again!");
                }
                dispatchSender(this);
            }
        }


        void registerUserIdListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }


        @Override
        public void onNetworkChanged(boolean connected, boolean isWifi) {
            if (connected) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("LoginAccount after network ok, try do again!");
                }
                dispatchSender(this);
            }
        }

        @Override
        public void onHttpRequestCompleted(String response, int code) {
            if (ALYSDKConstant.ENABLE_LOG) {
                Logger.log("LoginAccount onHttpRequestCompleted: " + response);
            }
            // Removed on any response, unless a newer sender has taken the entry, so a new login of
            // the same type builds a fresh sender even while this one keeps retrying.
            senders.remove(thirdPartyName, this);
            // Empty, HTML-looking or literal null responses are resent while canRetry allows;
            // otherwise they fall through to parsing and end up as failures.
            if (TextUtils.isEmpty(response) ||
                    response.startsWith("<html>") ||
                    response.startsWith("<!DOCTYPE") ||
                    "null".equals(response)) {
                if (canRetry()) {
                    send();
                    return;
                }
            }
            boolean result = false;
            try {
                JSONObject obj = new JSONObject(response);
                int status = obj.optInt("code");
                // Success needs both code 200 and message success:
                // {"code":200,"message":"success"} gives true, while code 200 with any other
                // message, or a parse error, gives false.
                if (status == 200) {
                    String message = obj.optString("message");
                    if (message != null && message.equals("success")) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!result) {
                if (canRetry()) {
                    send();
                    return;
                }
            }
            // Reached on success or when no retry is left; the sender stops listening and its
            // final result is logged.
            NetworkMonitor.getInstance().removeListener(this);
            recordLoginResult(thirdPartyName, result);
        }

    }

}
