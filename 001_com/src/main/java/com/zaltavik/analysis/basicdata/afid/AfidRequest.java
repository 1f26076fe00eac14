/*
 * Builds the request that reports an afid. It sends the controller state's user id as token, its
 * product id as pid, and the afid as pf only when it differs from the value stored in preferences.
 * Retries are allowed only while the retry count is under 3 and the network is available.
 */
package com.zaltavik.analysis.basicdata.afid;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.api.ApiUrls;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AfidRequest extends HttpRequestTask {

    private static String TOKEN_KEY = "token";
    private static String PID_KEY = "pid";
    private static String PF_KEY = "pf";

    /**
     * The afid handed in by the caller, checked against preferences each time the params are
     * built.
     */
    private String currentAfid = "";

    public AfidRequest(String curAfid) {
        currentAfid = curAfid;
    }

    @Override
    public String getUrl() {
        return ApiUrls.getAfidUrl();
    }

    @Override
    public Map buildParams() {
        Map<String,String> pa = new ConcurrentHashMap<>();
        putIfNotEmpty(pa,TOKEN_KEY, AnalysisController.getInstance().getState().userId);
        putIfNotEmpty(pa,PID_KEY,AnalysisController.getInstance().getState().productId);
        // The afid is only sent when it differs from the saved one; it is saved once the server
        // has answered, so a retry after a failure still sends it
        if(isAfidChanged(currentAfid)){
            putIfNotEmpty(pa, PF_KEY, currentAfid);
        }
        return pa;
    }

    /**
     * An empty or null input gives false, so pf is left out. Otherwise a missing or different
     * stored value gives true: stored "a1" with input "a2" gives true, and with input "a1" gives
     * false.
     */
    private boolean isAfidChanged(String curAfid){
        if(!TextUtils.isEmpty(curAfid)){

            String afid  = PreferenceUtils.getString(ConfigKeys.PREF_AFID);

            if(afid==null || !afid.equals(curAfid)){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    @Override
    public String getUserAgent() {
        return DeviceInfoUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 3 && AnalysisController.getInstance()
                .isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

}
