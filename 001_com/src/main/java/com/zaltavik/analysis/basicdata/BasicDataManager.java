/*
 * Drives the SDK's requests for remote config, user id, attribution data, pay and ad user layers,
 * and the afid upload, each through its own HttpRequestTask subclass held in a field. Each request
 * method skips the call while its task is running, attaches a ResponseListener that parses the
 * reply, and then calls execute(), so results arrive on the task's worker thread. The config and
 * user-id tasks register this object with NetworkMonitor. Their fields are set to null only after
 * a response, so a later reconnect re-sends only the tasks that have not yet answered. The three
 * data requests report to the caller's listener, as onSuccess with the extracted val or as onFail
 * with a message.
 */
package com.zaltavik.analysis.basicdata;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.basicdata.afid.AfidRequest;
import com.zaltavik.analysis.basicdata.basic.BasicDataRequestTask;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.conversion.ConversionRequestTask;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerRequestTask;
import com.zaltavik.analysis.basicdata.userid.UserIdRequestTask;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerRequest;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.event.EventBuilder;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.AlySdk;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * <p/>
 * 基础数据管理器
 * 统一管理获取基础数据的请求
 */
public class BasicDataManager implements NetworkChangeListener {
    /**
     * Cleared in its onResponse, so a non-null task that is not running is a sent request that
     * ended without a response, and onNetworkChanged re-sends it.
     */
    BasicDataRequestTask basicDataTask;
    /**
     * Follows the same life cycle as basicDataTask: it is cleared on a response and kept after an
     * error, so a reconnect retries it.
     */
    UserIdRequestTask userIdTask;
    /**
     * Rebuilt on each accepted call, because the encoded conversion data is passed to the
     * constructor.
     */
    ConversionRequestTask conversionTask;
    /**
     * Created once and then reused, since this field is never cleared here; each call only swaps
     * in a new listener.
     */
    PayUserLayerRequestTask payUserLayerTask;
    UserAdLayerRequest userAdLayerTask;
    /**
     * Replaced on each accepted upload, because the afid is a constructor argument.
     */
    AfidRequest afidTask;

    /**
     * 发送请求
     */
    public void requestBasicData() {
        // Drops the call while a request is in flight, because the running task will already
        // deliver a result.
        if (basicDataTask != null && basicDataTask.isRunning()) {
            return;
        }
        if (basicDataTask == null) {
            basicDataTask = new BasicDataRequestTask();
        }
        // The listener is set on every call, because an earlier response may have nulled the field
        // and this call may have built a fresh task.
        basicDataTask.setListener(new ResponseListener() {

            @Override
            public void onResponse(String result, int code) {
                // Clearing the field before applying the config marks the data as received, so
                // onNetworkChanged stops re-sending it; after an error the field stays set.
                basicDataTask = null;
                AnalysisController.getInstance().applyRemoteConfig(result);
            }

            @Override
            public void onError(String result, int httpcode) {

            }
        });
        // Registers for connectivity changes so that a request which failed while offline is sent
        // again once the network returns.
        NetworkMonitor.getInstance().addListener(this);
        basicDataTask.execute();
    }


    public void requestUserId() {
        // Any throwable from building or starting the task is swallowed, so this method never
        // throws to its caller.
        try {
            if (userIdTask != null && userIdTask.isRunning()) {
                return;
            }
            if (userIdTask == null) {
                userIdTask = new UserIdRequestTask();
            }
            userIdTask.setListener(new ResponseListener() {

                @Override
                public void onError(String result, int httpcode) {
                }

                @Override
                public void onResponse(String result, int code) {
                    userIdTask = null;
                    if (ALYSDKConstant.sDebugLog) {
                        AlyLogger.debug("UserId onHttpRequestCompleted: " + result);
                    }
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // Expects a JSON object with a boolean success flag; a missing key or
                            // non-JSON text throws, is caught below, and logs no event.
                            JSONObject jsonObject = new JSONObject(result);
                            boolean success = jsonObject.getBoolean(ConfigKeys.KEY_SUCCESS);
                            if (success) {
                                String userId = jsonObject.getString(ConfigKeys.KEY_USER_ID);
                                Context context = AnalysisController.getInstance().getContext();
                                // The broadcast carries the user id and is limited to this app's
                                // own package by setPackage.
                                context.sendBroadcast(new Intent(ConfigKeys.ACTION_USER_ID)
                                        .setPackage(context.getPackageName())
                                        .putExtra(ConfigKeys.EXTRA_USER_ID, userId));
                                if (!PreferenceUtils.isUserIdSaved()) {
                                    PreferenceUtils.saveUserIdFlag(context);
                                }
                                AnalysisController.getInstance().setUserId(userId);

                                // Read after the broadcast and setUserId, so a reply missing this
                                // key still delivers the id but records neither the status
                                // preference nor the success event.
                                int statusCode = jsonObject.getInt(ConfigKeys.KEY_STATUS_CODE);
                                // Stores "1" only when the reply's status is 200; for example, 201
                                // or 500 store "0".
                                PreferenceUtils.putString(ConfigKeys.PREF_USER_ID_STATUS, statusCode == 200 ? "1" : "0");

                                AlySdk.logEventWithValue(ConfigKeys.EVENT_USER_ID, ConfigKeys.VALUE_SUCCESS);
                            } else {
                                AlySdk.logEventWithValue(ConfigKeys.EVENT_USER_ID, ConfigKeys.VALUE_FAILURE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            });
            NetworkMonitor.getInstance().addListener(this);
            userIdTask.execute();
        } catch (Throwable e) {
            // ignor
        }
    }

    /**
     * 请求归因页接口数据
     */
    public void requestConversionData(String conversionData, final AFConversionDataResultListener listener) {
        if (listener == null) {
            AlyLogger.warn("AFConversionDataResultListener should not be null");
            return;
        }
        if (TextUtils.isEmpty(conversionData)) {
            AlyLogger.warn("conversionData should not be null or empty");
            return;
        }
        // A plain substring check: any text containing af_status passes, whether or not it is
        // valid JSON.
        if (!conversionData.contains("af_status")) {
            AlyLogger.warn("conversionData invalidated");
            return;
        }
        if (ALYSDKConstant.debugMode) {
            AlyLogger.debug("orignal conversion data " + conversionData);
        }
        // The encoded form, not the raw text, is what is handed to ConversionRequestTask.
        String result = EventBuilder.encodeValue(conversionData);
        if (ALYSDKConstant.debugMode) {
            AlyLogger.debug("encode conversion data " + result);
        }
        // Unlike the config and user-id tasks, this one is not registered with NetworkMonitor, so
        // a failure is reported once and not re-sent.
        if (conversionTask != null && conversionTask.isRunning()) {
            return;
        }
        conversionTask = new ConversionRequestTask(result);
        conversionTask.setListener(new ResponseListener() {
            @Override
            public void onResponse(String result, int code) {
                try {
                    // Two status levels are checked, first the HTTP code and then the code field
                    // in the JSON body; optInt gives 0 when that field is absent, which produces
                    // "error code in json : 0".
                    if (code == HttpURLConnection.HTTP_OK) {
                        JSONObject response = new JSONObject(result);
                        int statusCode = response.optInt(ConfigKeys.KEY_CODE);
                        if (statusCode == 200) {
                            if (response.has("data")) {
                                // data and SCTYPE_CAMPAIGN_OUT each hold nested JSON; getString
                                // returns it as text and the constructor re-parses it before val
                                // is handed to the caller.
                                JSONObject dataObj = new JSONObject(response.getString("data"));
                                JSONObject dataOut = new JSONObject(dataObj.getString("SCTYPE_CAMPAIGN_OUT"));
                                String val = dataOut.getString("val");
                                listener.onSuccess(val);
                            } else {
                                listener.onFail("no date in json");
                            }
                        } else {
                            listener.onFail("error code in json : " + statusCode);
                        }
                    } else {
                        listener.onFail("get data with error : " + code);
                    }
                } catch (Exception e) {
                    listener.onFail("erro Json : " + e.getMessage());
                }
            }

            @Override
            public void onError(String result, int httpcode) {
                listener.onFail(httpcode + " : " + result);
            }
        });
        conversionTask.execute();
    }

    public void requestPayUserLayer(final PayUserLayerDataListener listener) {
        if (listener == null) {
            AlyLogger.warn("PayUserLayerDataListener should not be null");
            return;
        }

        // Uses the same single-flight rule as the other requests; the reused task gets a fresh
        // listener below, so the newest caller receives the result.
        if (payUserLayerTask != null && payUserLayerTask.isRunning()) {
            return;
        }

        if (payUserLayerTask == null) {
            payUserLayerTask = new PayUserLayerRequestTask();
        }

        payUserLayerTask.setListener(new ResponseListener() {
            @Override
            public void onResponse(String result, int code) {
                try {
                    if (code == HttpURLConnection.HTTP_OK) {
                        JSONObject response = new JSONObject(result);
                        int statusCode = response.optInt(ConfigKeys.KEY_CODE);
                        if (statusCode == 200) {
                            if (response.has("data")) {
                                JSONObject dataObj = new JSONObject(response.getString("data"));
                                // Parses in two levels, like the conversion reply, but the value
                                // sits under PAY_USER_LAYER_OUT_V1.
                                JSONObject dataOut = new JSONObject(dataObj.getString("PAY_USER_LAYER_OUT_V1"));
                                String val = dataOut.getString("val");
                                listener.onSuccess(val);
                            } else {
                                listener.onFail("no date in json");
                            }
                        } else {
                            listener.onFail("error code in json : " + statusCode);
                        }
                    } else {
                        listener.onFail("get data with error : " + code);
                    }
                } catch (Exception e) {
                    listener.onFail("erro Json : " + e.getMessage());
                }
            }

            @Override
            public void onError(String result, int httpcode) {
                listener.onFail(httpcode + " : " + result);
            }
        });


        payUserLayerTask.execute();

    }

    public void requestUserAdLayer(final UserAdLayerDataListener listener) {
        if (listener == null) {
            AlyLogger.warn("UserAdLayerDataListener should not be null");
            return;
        }

        if (userAdLayerTask != null && userAdLayerTask.isRunning()) {
            return;
        }

        if (userAdLayerTask == null) {
            userAdLayerTask = new UserAdLayerRequest();
        }

        userAdLayerTask.setListener(new ResponseListener() {
            @Override
            public void onResponse(String result, int code) {
                try {
                    if (code == HttpURLConnection.HTTP_OK) {
                        JSONObject response = new JSONObject(result);
                        int statusCode = response.optInt(ConfigKeys.KEY_CODE);
                        if (statusCode == 200) {
                            if (response.has("data")) {
                                JSONObject dataObj = new JSONObject(response.getString("data"));
                                // Unlike the pay-layer parse, a missing AD_USER_LAYER_OUT_V1 key
                                // gets its own failure message instead of falling into the
                                // exception path.
                                if (dataObj.has("AD_USER_LAYER_OUT_V1")) {
                                    JSONObject dataOut = new JSONObject(dataObj.getString("AD_USER_LAYER_OUT_V1"));
                                    String val = dataOut.getString("val");
                                    listener.onSuccess(val);
                                } else {
                                    listener.onFail("no AD_USER_LAYER_OUT_V1  in json");
                                }
                            } else {
                                listener.onFail("no date in json");
                            }
                        } else {
                            listener.onFail("error code in json : " + statusCode);
                        }
                    } else {
                        listener.onFail("get data with error : " + code);
                    }
                } catch (Exception e) {
                    listener.onFail("erro Json : " + e.getMessage());
                }
            }

            @Override
            public void onError(String result, int httpcode) {
                listener.onFail(httpcode + " : " + result);
            }
        });


        userAdLayerTask.execute();

    }

    public void uploadAfid(String afid) {
        // A null or empty afid is rejected before any task is created.
        if (TextUtils.isEmpty(afid)) {
            AlyLogger.warn("PayUserLayerDataListener should not be null");
            return;
        }

        if (afidTask != null && afidTask.isRunning()) {
            return;
        }

        afidTask = new AfidRequest(afid);

        // An answer saves the afid, errors are discarded, and this task is not re-sent on network
        // change.
        afidTask.setListener(new ResponseListener() {
            @Override
            public void onResponse(String result, int httpcode) {
                PreferenceUtils.putString(ConfigKeys.PREF_AFID, afid);
            }

            @Override
            public void onError(String result, int httpcode) {

            }
        });


        afidTask.execute();

    }

    /**
     * 网络环境发生改变，重新发送一次请求
     */
    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        // Only the config and user-id tasks are re-sent, and only while they still exist and are
        // idle; disconnect events do nothing.
        if (connected) {
            if (userIdTask != null && !userIdTask.isRunning()) {
                userIdTask.execute();
            }
            if (basicDataTask != null && !basicDataTask.isRunning()) {
                basicDataTask.execute();
            }
        }
    }
}
