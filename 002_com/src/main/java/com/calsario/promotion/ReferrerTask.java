/*
 * Sends one install report at a time: the worker thread posts the product, user, device and
 * install source, clears the running flag, then hands the reply text and status to the listener.
 */
package com.calsario.promotion;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.SessionConfig;
import com.zaltavik.analysis.http.HttpSender;
import com.zaltavik.analysis.net.NetworkListener;
import com.zaltavik.analysis.utils.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The install report: setListener(listener) keeps the listener, restart() sends the report to the
 * config's installUrl on a background thread, and the listener hears the HTTP status.
 */
public class ReferrerTask {
    private NetworkListener listener;
    /**
     * volatile because the worker thread clears it while other threads read it.
     */
    private volatile boolean running;

    public boolean isRunning() {
        return running;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    public void restart() {
        // A call while a report is running does nothing and is not queued.
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder answer = new StringBuilder();
                // Blocks the worker thread until the reply; answer is passed in and its text goes
                // to the listener.
                int status = HttpSender.request(AnalysisController.getInstance().getConfig().installUrl, buildParams(), null, false, false, answer);
                // Cleared before the listener runs, so the listener can call restart again.
                running = false;
                // setListener must come before restart, as there is no null check; this runs on
                // the worker thread.
                listener.onResult(answer.toString(), status);
            }
        }).start();
    }

    /**
     * The product, user and device, and where the install came from: the promotion id for a
     * promotion package, else "organic".
     */
    private Map<String, String> buildParams() {
        // Values are read when the thread runs, not when restart was called.
        SessionConfig config = AnalysisController.getInstance().getConfig();
        Context context = AnalysisController.getInstance().getContext();
        Map<String, String> params = new HashMap<>();
        params.put("pdtid", config.productId);
        params.put("pvc", String.valueOf(config.productVersion));
        params.put("uid", config.userId);
        params.put("par1", config.deviceId);
        params.put("package", context.getPackageName());
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os", String.valueOf(Build.VERSION.SDK_INT));
        params.put("android_id", AppUtils.getAndroidId(context));
        params.put("gaid", AppUtils.getGaid(context));
        params.put("openid", AppUtils.getOpenId());
        params.put("ladt", String.valueOf(PromotionTracker.getOptOutEnabled(context)));
        String pid = PromotionTracker.getPromotionId();
        // A non-promotion package reports organic, a promotion package with an empty id reports
        // unknown.
        if (!PromotionTracker.isApkPromotion()) {
            params.put("pid", "organic");
        } else if (TextUtils.isEmpty(pid)) {
            params.put("pid", "unknown");
        } else {
            params.put("pid", pid);
        }
        return params;
    }
}
