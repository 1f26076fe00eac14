/*
 * Queues purchase reports and sends each one as an HTTP request with JSON content type to a fixed
 * report URL. A public logReport method fills a parameter map through fillCommonParams and wraps
 * it in a LogReportRequest. It then adds the request to the shared requests list, sends a details
 * event and calls sendRequest. sendRequest holds the request back until a user id is known and the
 * network is up, and gives it up once retries run out. Each request is its own user-id,
 * network-change and response listener, so those callbacks route back into sendRequest or
 * onResponse. onResponse then removes the request from the list and the network monitor.
 */
package com.zaltavik.logreport;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.basicdata.ResponseListener;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.AlySdk;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.JsonUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.zflog.ZFReportListener;
import com.calsario.install.PromotionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogReportManager {

    private static volatile LogReportManager instance;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads after the unsynchronized first check.
     */
    public static LogReportManager getInstance() {
        if (instance == null) {
            synchronized (LogReportManager.class) {
                if (instance == null)
                    instance = new LogReportManager();
            }
        }
        return instance;
    }

    /**
     * Optional; while it is null, reportEvent and reportDetails do nothing.
     */
    private ZFReportListener reportListener;
    public void setReportListener(ZFReportListener listener) {
        this.reportListener = listener;
    }

    private void reportEvent(String eventId, String msg) {
        if (reportListener != null) reportListener.onReport(eventId, msg);
    }
    // 统计上传的详细内容
    private void reportDetails(Map<String, String> params) {
        if (reportListener != null) {
            StringBuffer msgBuilder = new StringBuffer();
            // The count includes the request just queued, because both callers add it to the list
            // before calling this; the + "" makes a missing key print as "null".
            msgBuilder.append(ConfigKeys.REPORT_COUNT_LABEL + requests.size()).append(";");
            msgBuilder.append(ConfigKeys.USER_ID).append(" :").append(params.get(ConfigKeys.USER_ID) + "").append(";");
            msgBuilder.append(ConfigKeys.GAME_PLAYER_ID).append(" :").append(params.get(ConfigKeys.GAME_PLAYER_ID) + "").append(";");
            msgBuilder.append(ConfigKeys.APP_VERSION).append(" :").append(params.get(ConfigKeys.APP_VERSION) + "").append(";");

            msgBuilder.append(ConfigKeys.PURCHASE_SIGNATURE).append(" :").append(params.get(ConfigKeys.PURCHASE_SIGNATURE) + "").append(";");
            msgBuilder.append(ConfigKeys.PURCHASE_JSON).append(" :").append(params.get(ConfigKeys.PURCHASE_JSON) + "").append(";");
            msgBuilder.append(ConfigKeys.PROMOTION_INFO).append(" :").append(params.get(ConfigKeys.PROMOTION_INFO) + "").append(";");
            msgBuilder.append(ConfigKeys.PROMOTION_ID).append(" :").append(params.get(ConfigKeys.PROMOTION_ID) + "").append(";");
            msgBuilder.append(ConfigKeys.GAME_ACCOUNT_SERVER).append(" :").append(params.get(ConfigKeys.GAME_ACCOUNT_SERVER) + "").append(";");
            reportListener.onReport(ConfigKeys.EID_DETAILS, msgBuilder.toString());
        }
    }

    // Waits for a user id first; sends only when the network is available and retries are left
    protected void sendRequest(LogReportRequest request) {
        // A request already in flight is left alone, so a network or user-id callback arriving
        // during a send does not start a second one.
        if (!request.isRunning()) {
            // Without a user id the request stays queued; its onSuccess callback fills in the id
            // and calls back here.
            if (!request.hasUserId()) {
                request.registerUserIdListener();
                AlyLogger.log("logReportRequest() The userId is not exist, wait to send after got it");
                reportEvent(ConfigKeys.EID_REQUEST, "logReportRequest() The userId is not exist, wait to send after got it.");
                return;
            }
            // When offline nothing happens here; the request stays in the list, and
            // onNetworkChanged resends it after reconnecting.
            if (AnalysisController.getInstance().isNetworkAvailable()) {
                if (request.shouldRetry()) {
                    reportEvent(ConfigKeys.EID_REQUEST, "logReportRequest() start, left retry times: " + request.getRetryCount());
                    request.execute();
                }
                else {
                    // The network was just seen as available, so a false shouldRetry here normally
                    // means getRetryCount() is above 3.
                    reportEvent(ConfigKeys.EID_GIVE_UP, "logReportRequest() give up after max retry times.");
                    removeRequest(request);
                    NetworkMonitor.getInstance().removeListener(request);
                }
            }
        }
    }

    protected void removeRequest(LogReportRequest data) {
        synchronized (requests) {
            // Reached from both give-up paths; a request that is no longer in the list is ignored.
            if (requests.contains(data)) requests.remove(data);
        }
    }

    /**
     * Holds each request from creation until onResponse or give-up. Add and remove lock on the list
     * itself.
     */
    private ArrayList<LogReportRequest> requests = new ArrayList<LogReportRequest>();

    /**
     * Same as logReportWithExtras with no extra map.
     */
    public boolean logReport(Context context, String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        return logReportWithExtras(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature, null);
    }

    public boolean logReportWithExtras(Context context, String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature, HashMap<String, String> extraMap) {
        Map<String, String> params = new HashMap<>(14);
        fillCommonParams(params, context, iabPurchaseOriginalJson, iabPurchaseSignature);
        params.put(ConfigKeys.GAME_ACCOUNT_ID, gameAccountId);
        params.put(ConfigKeys.GAME_ACCOUNT_SERVER, gameAccountServer);
        if (extraMap != null && extraMap.size() > 0) {
            params.put(ConfigKeys.EXTRA_MAP, JsonUtils.toJson(extraMap));
        }
        // The key is the hash of the map contents at this moment, so two reports with identical
        // parameters get the same key.
        int key = params.hashCode();
        LogReportRequest request = new LogReportRequest(key, params, 0);
        synchronized (requests) {
            requests.add(request);
        }
        // Details are reported before sending, so the listener sees the parameters even when the
        // send is deferred.
        reportDetails(params);
        sendRequest(request);
        return true;
    }

    public boolean logReportWithGameId(Context context, String gameAccountId, String gameId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        if (ALYSDKConstant.debugMode) {
            AlyLogger.log("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }
        // gameId is dropped, and the simple path sets no GAME_ACCOUNT_SERVER.
        return logReportSimple(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
    }

    public boolean logReportSimple(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        return logReportSimpleWithExtras(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature, null);
    }

    /**
     * Differs from logReportWithExtras only in leaving out the GAME_ACCOUNT_SERVER key.
     */
    public boolean logReportSimpleWithExtras(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature, HashMap<String, String> extraMap) {
        Map<String, String> params = new HashMap<>(14);
        fillCommonParams(params, context, iabPurchaseOriginalJson, iabPurchaseSignature);
        params.put(ConfigKeys.GAME_ACCOUNT_ID, gameAccountId);
        if (extraMap != null && extraMap.size() > 0) {
            params.put(ConfigKeys.EXTRA_MAP, JsonUtils.toJson(extraMap));
        }
        int key = params.hashCode();
        LogReportRequest request = new LogReportRequest(key, params, 0);
        synchronized (requests) {
            requests.add(request);
        }
        reportDetails(params);
        sendRequest(request);
        return true;
    }

    private void fillCommonParams(Map<String, String> params, Context context, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // A new DeviceInfo for each report, so network type, language and time zone reflect the
        // moment of the call.
        params.put(ConfigKeys.DEVICE_INFO, new DeviceInfo(context).toJson());
        params.put(ConfigKeys.APP_ID, String.valueOf(AnalysisController.getInstance().getState().productId));
        params.put(ConfigKeys.PACKAGE_NAME, context.getPackageName());
        // hasUserId checks this key, so an empty user id here defers sending until a user-id
        // callback arrives.
        params.put(ConfigKeys.PLAYER_USER_ID, AnalysisController.getInstance().getState().userId);
        params.put(ConfigKeys.PROMOTION_INFO, PromotionManager.getPromotionInfo());
        params.put(ConfigKeys.PROMOTION_ID, PromotionManager.getPromotionId());
        // Falls back to "" when the key is absent.
        params.put(ConfigKeys.EXTRA_VALUE, AlySdk.getExtraMap().containsKey(ConfigKeys.EXTRA_KEY)?
                AlySdk.getExtraMap().get(ConfigKeys.EXTRA_KEY): "");
        // Null preference values become "", so USER_ID and GAME_PLAYER_ID always hold strings.
        String userId = PreferenceUtils.getString(ConfigKeys.PREF_USER_ID);
        userId = userId == null ? "" : userId;
        params.put(ConfigKeys.USER_ID, userId);
        String gamePlayerId = PreferenceUtils.getString(ConfigKeys.PREF_GAME_PLAYER_ID);
        gamePlayerId = gamePlayerId == null ? "" : gamePlayerId;
        params.put(ConfigKeys.GAME_PLAYER_ID, gamePlayerId);
        params.put(ConfigKeys.APP_VERSION, String.valueOf(AnalysisController.getInstance().getState().appVersionCode));
        // The purchase signature and JSON are stored exactly as passed, null included.
        params.put(ConfigKeys.PURCHASE_SIGNATURE, iabPurchaseSignature);
        params.put(ConfigKeys.PURCHASE_JSON, iabPurchaseOriginalJson);
        params.put(ConfigKeys.APP_INFO, CommonUtils.getAppInfo(context));
    }

    /**
     * One queued report. It serves as its own response, network-change and user-id listener, so
     * every callback acts on this same object and its params map.
     */
    private class LogReportRequest extends HttpRequestTask implements NetworkChangeListener, ResponseListener, GetUerIdListener {
        public int key;
        public Map<String, String> params;
        public int count;

        public LogReportRequest(int key, Map<String, String> params, int count) {
            super();
            this.key = key;
            this.params = params;
            this.count = count;
            // Registered for network changes from construction; onResponse or giving up removes it.
            NetworkMonitor.getInstance().addListener(this);
            this.setListener(this);
        }

        /**
         * fillCommonParams always puts the PLAYER_USER_ID key, so in practice this tests whether
         * its value is non-empty.
         */
        boolean hasUserId() {
            if (params != null && params.containsKey(ConfigKeys.PLAYER_USER_ID))
                return !TextUtils.isEmpty(params.get(ConfigKeys.PLAYER_USER_ID));
            else return false;
        }

        /**
         * onSuccess unregisters this again after the first id arrives.
         */
        void registerUserIdListener() {
            AlySdk.registGetUserIdListener(this);
        }

        @Override
        public boolean useJsonContentType() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://ssl08.report.example/p/ggdirect";
        }

        @Override
        public Map buildParams() {
            return params;
        }

        @Override
        public String getUserAgent() {
            return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
        }

        /**
         * A retry needs both getRetryCount() of 3 or less and an available network.
         */
        @Override
        public boolean shouldRetry() {
            // E.g. a getRetryCount() of 4 stops retries even with a working network, and a count
            // of 0 still fails while offline.
            return this.getRetryCount() <= 3
                    && AnalysisController.getInstance().isNetworkAvailable();
        }

        @Override
        public boolean allowNullParams() {
            return false;
        }

        /**
         * Also reached from onNetworkChanged when retries are exhausted, with EID_RETRY_FAILED as
         * the result text and code 0, which reports EID_GIVE_UP. Either way the request leaves the
         * queue and stops listening for network changes.
         */
        @Override
        public void onResponse(String result, int code) {
            if (ALYSDKConstant.debugMode)
                AlyLogger.log("ZFLogReport complete: " + result);
            // Any code other than 200 reports EID_GIVE_UP, and in both cases the request is
            // dropped from the queue.
            reportEvent(code == HttpURLConnection.HTTP_OK ? ConfigKeys.EID_RESULT : ConfigKeys.EID_GIVE_UP, "result: " + result);
            removeRequest(this);
            NetworkMonitor.getInstance().removeListener(this);
        }

        @Override
        public void onError(String errorMsg, int code) {

        }

        @Override
        public void onNetworkChanged(boolean connected, boolean isWifi) {
            // Disconnects are ignored. On reconnect, an idle request is resent if retries remain;
            // otherwise it finishes through onResponse with code 0, which counts as a give-up.
            if (connected) {
                if (!this.isRunning()) {
                    if (ALYSDKConstant.sDebugLog)
                        AlyLogger.log("ZFLogReport after network ok, request again!");
                    if (this.shouldRetry()) {
                        sendRequest(this);
                    } else {
                        onResponse(ConfigKeys.EID_RETRY_FAILED, 0);
                    }
                }
            }
        }

        @Override
        public void onSuccess(String userId) {
            // Writes into the same map that buildParams returns, so the next send carries the id
            // and hasUserId now passes.
            params.put(ConfigKeys.PLAYER_USER_ID, userId);
            if (ALYSDKConstant.sDebugLog)
                AlyLogger.log("ZFLogReport getUserid: " + userId);
            // Unregistered at once so later user-id callbacks do not trigger further sends.
            AlySdk.unregistGetUserIdListener(this);
            if (!this.isRunning()) {
                if (ALYSDKConstant.sDebugLog)
                    AlyLogger.log("ZFLogReport after getuser, request again!");
                sendRequest(this);
            }
        }
    }
}
