/*
 * Queues purchase records for upload as POST parameters and tracks each pending upload until it
 * completes or gives up. logPayment and logPaymentWithServer build a parameter map from device
 * info, SDK config, promotion data, stored player ids and the purchase JSON and signature. They
 * wrap the map in a PaymentRequest, add it to payments and call sendPayment. sendPayment waits for
 * a user id while device_id is empty, and otherwise executes the request if the network is allowed
 * and retries remain. Reconnects and user-id callbacks call sendPayment again, and each step is
 * mirrored to the optional PlayReportListener as an event id plus a message.
 */
package com.norbelor.payment.report;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.request.HttpRequestTask;
import com.zaltavik.analysis.request.NetworkListener;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.AppUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.ConfigHelper;
import com.zaltavik.analysis.utils.prefs.PrefKeys;
import com.norbelor.pay.PlayReportListener;
import com.calsario.promotion.PromotionTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentLogger {
    /**
     * volatile makes a fully built instance visible to other threads. The second null check inside
     * the lock stops two threads that both passed the first check from each creating an instance.
     */
    private static volatile PaymentLogger instance;

    public static PaymentLogger getInstance() {
        if (instance == null) {
            synchronized (PaymentLogger.class) {
                if (instance == null) {
                    instance = new PaymentLogger();
                }
            }

        }
        return instance;
    }

    /**
     * Event ids sent to the listener. CALL is sent once per payment with its parameters, and START
     * at each send attempt or wait for a user id. FINISH_OK is sent on HTTP 200, and FINISH_FAIL
     * on any other code or when retries run out.
     */
    private final static String EID_PAY_CALL = "aly_paylog_call";
    private final static String EID_PAY_START = "aly_paylog_start";
    private final static String EID_PAY_FINISH_OK = "aly_paylog_finish_ok";
    private final static String EID_PAY_FINISH_FAIL = "aly_paylog_finish_fail";

    /**
     * While this is null, report and reportParams do nothing.
     */
    private PlayReportListener reportListener;

    public void setReportListener(PlayReportListener reportListener) {
        this.reportListener = reportListener;
    }

    private void report(String eid, String msg) {
        if (reportListener != null) {
            reportListener.onReport(eid, msg);
        }
    }

    private void reportParams(Map<String, String> map) {
        if (reportListener != null) {
            StringBuffer sb = new StringBuffer();
            // Callers add the request to payments before calling this method, so the count
            // includes it. The first pending payment shows "payList size :1".
            sb.append("payList size :" + payments.size()).append(";");
            sb.append("user_id :").append(map.get("user_id")).append(";");
            sb.append("game_player_id :").append(map.get("game_player_id")).append(";");
            sb.append("product_id :").append(map.get("product_id")).append(";");
            sb.append("signature :").append(map.get("signature")).append(";");
            sb.append("original :").append(map.get("original")).append(";");
            sb.append("subc_id :").append(map.get("subc_id")).append(";");
            sb.append("promotion_id :").append(map.get("promotion_id")).append(";");
            // map.get returns null for a missing key and StringBuffer appends it as "null". Only
            // logPaymentWithServer sets "server", so logPayment messages show "server :null".
            sb.append("server :").append(map.get("server")).append(";");
            reportListener.onReport(EID_PAY_CALL, sb.toString());
        }
    }

    /**
     * One pending payment upload. The constructor registers it with NetworkMonitor for network
     * changes. onComplete or giving up in sendPayment unregisters it, so it keeps getting
     * callbacks until then.
     */
    private class PaymentRequest extends HttpRequestTask implements NetworkListener, NetworkChangeListener, GetUerIdListener {
        /**
         * key is the params hash at creation time. Once onSuccess changes device_id, key no longer
         * equals params.hashCode().
         */
        public int key;
        public Map<String, String> params;
        public int retryCount = 0;

        public PaymentRequest(int key, Map<String, String> params, int count) {
            this.key = key;
            this.params = params;
            retryCount = count;
            // The request starts receiving network changes here, before its caller adds it to
            // payments. A change that arrives in between can already call sendPayment for it.
            NetworkMonitor.getInstance().addListener(this);
            setListener(this);
        }

        /**
         * Returns false both for a null value and for an empty value, which makes sendPayment wait
         * for a user id instead of sending.
         */
        boolean hasDeviceId() {
            if (null != params && params.containsKey("device_id")) {
                return !TextUtils.isEmpty(params.get("device_id"));
            }
            return false;
        }

        void registerUserIdListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://ssl08.analytics-host.example/pay/ggdirectpay";
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public String getBody() {
            return null;
        }

        /**
         * Retries while the counter is at most 3 and the network may be used.
         */
        @Override
        public boolean needRetry() {
            // sendPayment checks this before each execute, and onNetworkChanged checks it on
            // reconnect. When the network is disallowed it is false whatever the count, so a
            // reconnect then completes the request as failed.
            return getRetryCount() <= 3 && AnalysisController.getInstance().isNetworkAllowed();
        }

        @Override
        public boolean isGzipRequest() {
            return false;
        }

        @Override
        public void onComplete(String response, int code) {
            if (ALYSDKConstant.ENABLE_LOG) {
                Logger.log("LogPay complete: " + response);
            }
            // Only code 200 counts as success. Any other code, including other 2xx codes, reports
            // FINISH_FAIL with the response text and the code.
            report(code == 200 ? PaymentLogger.EID_PAY_FINISH_OK : PaymentLogger.EID_PAY_FINISH_FAIL, "result: " + response + ", code: " + code);

            // onComplete is also reached with ("fail", 0) when a reconnect finds no retries left,
            // so EID_PAY_FINISH_FAIL is reported on that path. Either way the request leaves the
            // list and stops getting network callbacks.
            removePayment(this);
            NetworkMonitor.getInstance().removeListener(this);
        }

        @Override
        public void onNetworkChanged(boolean connected, boolean wifi) {
            // Acts only on a connect event while no attempt is running. Disconnects, and changes
            // that arrive during a running attempt, are ignored.
            if (connected && !isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("LogPay after network ok, request again!");
                }
                if (needRetry()) {
                    sendPayment(this);
                } else {
                    onComplete("fail", 0);
                }
            }
        }

        @Override
        public void onSuccess(String userId) {
            // The user id becomes device_id, so hasDeviceId is true on the next sendPayment.
            // Unregistering right after means later user-id events no longer touch this request.
            params.put("device_id", userId);
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("LogPay getUserid: " + userId);
            }
            ALYAnalysisApi.unregistGetUserIdListener(this);
            if (!isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("LogPay after getuser, request again!");
                }
                sendPayment(this);
            }
        }
    }

    /**
     * Holds each request from creation until onComplete or the give-up path in sendPayment removes
     * it. add and remove synchronize on the list itself.
     */
    private ArrayList<PaymentRequest> payments = new ArrayList<PaymentRequest>();

    protected void sendPayment(PaymentRequest data) {
        // Prevents a second execution when a reconnect and a user-id callback both arrive while an
        // attempt is in flight.
        if (data.isRunning()) {
            return;
        }

        // The checks run in order: user id first, then network permission, then retry budget. When
        // the network is not allowed nothing happens, and the request stays in the list until a
        // network change.
        if (!data.hasDeviceId()) {
            data.registerUserIdListener();
            Logger.log("logPayment() The userId is not exist, wait to send after got it");
            report(PaymentLogger.EID_PAY_START, "logPayment() The userId is not exist, wait to send after got it.");
        } else if (AnalysisController.getInstance().isNetworkAllowed()) {
            if (data.needRetry()) {
                report(PaymentLogger.EID_PAY_START, "logPayment() start, left retry times: " + data.getRetryCount());
                data.execute();
            } else {
                // This path does the same cleanup as onComplete but reports FINISH_FAIL itself,
                // without going through onComplete.
                report(PaymentLogger.EID_PAY_FINISH_FAIL, "logPayment() give up after max retry times.");
                removePayment(data);
                NetworkMonitor.getInstance().removeListener(data);
            }
        }
    }

    protected void removePayment(PaymentRequest data) {
        synchronized (payments) {
            // Removing a request twice does nothing, because the second call no longer finds it.
            if (payments.contains(data)) {
                payments.remove(data);
            }
        }
    }

    public boolean logPaymentWithServer(Context context, String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // buildParams puts 13 keys, and this method adds cp_player_id and server.
        Map<String, String> params = new HashMap<>(14);
        buildParams(params, context, iabPurchaseOriginalJson, iabPurchaseSignature);
        params.put("cp_player_id", gameAccountId);
        params.put("server", gameAccountServer);
        // Computed after every entry is in place, so it covers both game account values.
        int key = params.hashCode();

        PaymentRequest data = new PaymentRequest(key, params, 0);
        synchronized (payments) {
            // The request is added before sendPayment so that either completion path can find it
            // and remove it.
            payments.add(data);
        }
        reportParams(params);
        sendPayment(data);

        return true;
    }

    /**
     * @param gameId This has been deprecated
     */
    public boolean logPayment(Context context, String gameAccountId, String gameId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        if (ALYSDKConstant.ENABLE_LOG) {
            Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        }
        // gameId is dropped here, so both overloads send the same parameters.
        return this.logPayment(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
    }

    public boolean logPayment(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        Map<String, String> params = new HashMap<>(14);
        buildParams(params, context, iabPurchaseOriginalJson, iabPurchaseSignature);
        params.put("cp_player_id", gameAccountId);
        // Same as logPaymentWithServer but without a "server" entry.
        int key = params.hashCode();

        PaymentRequest data = new PaymentRequest(key, params, 0);
        synchronized (payments) {
            payments.add(data);
        }
        reportParams(params);
        sendPayment(data);

        return true;
    }

    private void buildParams(Map<String, String> paramMap, Context context, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // A new snapshot is taken for each payment, so network status and similar values reflect
        // the moment of the call.
        DeviceInfo di = new DeviceInfo(context);
        paramMap.put("device_info", di.toJson());
        paramMap.put("product_version", String.valueOf(AnalysisController.getInstance().getConfig().productVersion));
        paramMap.put("package_name", context.getPackageName());
        // If the config has no device id, this is empty or null, and sendPayment then waits for a
        // user id before uploading.
        paramMap.put("device_id", AnalysisController.getInstance().getConfig().deviceId);
        paramMap.put("subc_id", PromotionTracker.getPromotionChannel());
        paramMap.put("promotion_id", PromotionTracker.getPromotionId());
        // Set to an empty string when the extra map has no AVID entry.
        paramMap.put("avid", ALYAnalysisApi.getExtraMap().containsKey("AVID") ? ALYAnalysisApi.getExtraMap().get("AVID") : "");
        String userId = ConfigHelper.getString(PrefKeys.SQL_KEY_ACCOUNT_PLAYER_ID);
        // Stored player ids default to an empty string when absent, so neither the upload nor
        // reportParams sees null for user_id or game_player_id.
        if (null == userId) {
            userId = "";
        }
        paramMap.put("user_id", userId);
        String gamePlayerId = ConfigHelper.getString(PrefKeys.SQL_KEY_ACCOUNT_GAME_PLAYER_ID);
        if (null == gamePlayerId) {
            gamePlayerId = "";
        }
        paramMap.put("game_player_id", gamePlayerId);
        paramMap.put("product_id", AnalysisController.getInstance().getConfig().productId);
        // The signature and purchase JSON are stored as given, including null if the caller passed
        // null.
        paramMap.put("signature", iabPurchaseSignature);
        paramMap.put("original", iabPurchaseOriginalJson);
        paramMap.put("androidid", AppUtils.getAndroidId(context));

        // With ENABLE_LOG set, the signature and the full purchase JSON are written to the log.
        if (ALYSDKConstant.ENABLE_LOG) {
            Logger.log("makeParamsMap()," + "product_id：" + AnalysisController.getInstance().getConfig().productId);
            Logger.log("makeParamsMap()," + "signature：" + iabPurchaseSignature);
            Logger.log("makeParamsMap()," + "original：" + iabPurchaseOriginalJson);
            Logger.log("makeParamsMap()," + "promotion_id：" + PromotionTracker.getPromotionId());
            Logger.log("makeParamsMap()," + "subc_id：" + PromotionTracker.getPromotionChannel());
            Logger.log("makeParamsMap()," + "device_id：" + AnalysisController.getInstance().getConfig().deviceId);
            Logger.log("makeParamsMap()," + "game_player_id：" + gamePlayerId);
            Logger.log("makeParamsMap()," + "user_id：" + userId);
        }
    }
}
