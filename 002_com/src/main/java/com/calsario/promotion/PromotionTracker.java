/*
 * Records whether the app was installed as a promotion package and triggers a one-time install
 * report. readPromotionConfig reads the bundled hola.conf until a report succeeds. It stores the
 * promotion flag, key and sub-channel through ConfigHelper, and a true flag starts sendInstall.
 * sendInstall runs one shared ReferrerTask. A result with status 200 marks the install as sent in
 * preferences, after which both sendInstall and readPromotionConfig return at once. Static fields
 * cache the stored promotion id, channel and advertising id, and networkListener restarts the task
 * when connectivity changes.
 */
package com.calsario.promotion;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.net.NetworkListener;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.ConfigHelper;
import com.zaltavik.analysis.utils.prefs.PrefKeys;
import com.norbelor.sdk.HolaAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

public class PromotionTracker {
    private static boolean isPromotion;
    private static String promotionId;
    private static String promotionChannel;
    private static String advertisingId;
    /**
     * Shared by sendInstall, its result callback and networkListener. The callback sets it to null
     * after every result, so the next sendInstall builds a new task.
     */
    private static ReferrerTask referrerTask = null;

    private static void setPromotionId(String prmid) {
        promotionId = prmid;
        ConfigHelper.putString(PrefKeys.PROMOTION_ID, prmid);
    }

    /**
     * Returns the cached id when it is non-empty, otherwise reloads it from preferences. An empty
     * stored value is therefore read again on every call.
     */
    public static String getPromotionId() {
        if (!TextUtils.isEmpty(promotionId)) {
            return promotionId;
        }
        promotionId = ConfigHelper.getString(PrefKeys.PROMOTION_ID);
        return promotionId;
    }

    /**
     * Same caching rule as getPromotionId, applied to the sub-channel.
     */
    public static String getPromotionChannel() {
        if (!TextUtils.isEmpty(promotionChannel)) {
            return promotionChannel;
        }
        promotionChannel = ConfigHelper.getString(PrefKeys.PROMOTION_CHANNEL);
        return promotionChannel;
    }

    private static void setPromotionChannel(String prmChannel) {
        promotionChannel = prmChannel;
        ConfigHelper.putString(PrefKeys.PROMOTION_CHANNEL, prmChannel);
    }

    /**
     * Falls back to "unknow" when no PID is stored or URL decoding throws. Otherwise it returns
     * the decoded value, so a stored "a%2Cb" becomes "a,b".
     */
    private static String getPromotionPid() {
        String pid = "unknow";
        try {
            String stored = ConfigHelper.getString(PrefKeys.PID);
            if (!TextUtils.isEmpty(stored)) {
                pid = URLDecoder.decode(stored);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }

    static boolean isGooglePlay(String campaign) {
        return campaign.equals("google-play") || campaign.equals("(not set)") || campaign.equals("(not+set)");
    }

    /**
     * As in isGooglePlay, the two "(not set)" spellings also count here, so such a campaign
     * matches both checks.
     */
    static boolean isOrganic(String campaign) {
        return campaign.equals("organic") || campaign.equals("(not set)") || campaign.equals("(not+set)");
    }

    /**
     * Reads the stored flag on every call and refreshes the cached field. Only the exact string
     * "1" means true, so null, empty or "0" all give false.
     */
    public static boolean isApkPromotion() {
        String value = ConfigHelper.getString(PrefKeys.IS_PROMOTION_PACKAGE);
        if (value != null && !value.isEmpty()) {
            isPromotion = value.equals("1");
        } else {
            isPromotion = false;
        }
        return isPromotion;
    }

    /**
     * isApkPromotion is read before the new flag is stored. The D1 event is therefore logged only
     * when a package previously stored as promotion is now set to non-promotion.
     */
    private static void setPromotionPackage(boolean prmPackage) {
        if (isApkPromotion() && !prmPackage) {
            String channel = "";
            // The channel is the second comma-separated PID field: a PID of "x,y,z" yields "y". A
            // PID without a comma, including "unknow", yields an empty channel and an event
            // argument like "<id>_".
            String[] data = getPromotionPid().split(",");
            if (data.length >= 2) {
                channel = data[1];
            }
            HolaAnalysis.log("D1", getPromotionId() + "_" + channel);
        }
        isPromotion = prmPackage;
        ConfigHelper.putString(PrefKeys.IS_PROMOTION_PACKAGE, prmPackage ? "1" : "0");
        // Turning the flag on starts the install report; turning it off only stores "0".
        if (isPromotion) {
            sendInstall();
        }
    }

    public static void setOptOutEnabled(int optStatus) {
        ConfigHelper.putInt(PrefKeys.OPT_OUT_ENABLED, optStatus);
    }

    /**
     * The context argument is not used; the value comes only from preferences.
     */
    public static int getOptOutEnabled(Context context) {
        return ConfigHelper.getInt(PrefKeys.OPT_OUT_ENABLED);
    }

    public static String getAdvertisingId() {
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        advertisingId = ConfigHelper.getString(PrefKeys.ADVERTISING_ID);
        return advertisingId;
    }

    /**
     * Does nothing once the install is marked as sent, or when the config has no install URL.
     */
    public static void sendInstall() {
        String isSendStr = ConfigHelper.getString(PrefKeys.IS_SEND_INSTALL);
        boolean isSend = (isSendStr != null && isSendStr.equals("1"));
        if (ALYSDKConstant.ENABLE_LOG) {
            Logger.log("====> will sendInstall,isSend: " + isSend);
        }
        if (isSend || TextUtils.isEmpty(AnalysisController.getInstance().getConfig().installUrl)) {
            return;
        }
        // Only one referrer task at a time; a finished one clears itself in its callback.
        if (referrerTask == null || !referrerTask.isRunning()) {
            if (referrerTask == null) {
                synchronized (PromotionTracker.class) {
                    if (referrerTask == null) {
                        referrerTask = new ReferrerTask();
                    }
                }
            }
            referrerTask.setListener(new NetworkListener() {
                @Override
                public void onResult(String result, int status) {
                    try {
                        if (ALYSDKConstant.ENABLE_LOG)
                            Logger.log("===> Reffer GetterTask result: " + result);
                        // Cleared for any status, so after a failed request networkListener has no
                        // task to restart until sendInstall creates a fresh one.
                        synchronized (PromotionTracker.class) {
                            referrerTask = null;
                        }
                        // Only status 200 counts as success. It records the install as sent, which
                        // makes later sendInstall and readPromotionConfig calls return at once,
                        // and it stops listening for network changes.
                        if (status == 200) {
                            ConfigHelper.putString(PrefKeys.IS_NEW_USER, "0");
                            ConfigHelper.putString(PrefKeys.RECEIVE_REFERRER, "0");
                            ConfigHelper.putString(PrefKeys.IS_SEND_INSTALL, "1");
                            NetworkMonitor.getInstance().removeListener(networkListener);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            // When the network is not allowed, the task is not started here. The listener
            // registered below can restart it on a later network change.
            if (AnalysisController.getInstance().isNetworkAllowed()) {
                referrerTask.restart();
            }
            NetworkMonitor.getInstance().addListener(networkListener);
        }
    }

    /**
     * Restarts an existing idle task only when the change flag is set and an install URL is still
     * configured; the active argument is not checked.
     */
    private static NetworkChangeListener networkListener = new NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean changed, boolean active) {
            if (changed && referrerTask != null && !referrerTask.isRunning() && !TextUtils.isEmpty(AnalysisController.getInstance().getConfig().installUrl)) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("===> Reffer " + "GetterTask will restart after network ok.");
                }
                referrerTask.restart();
            }
        }
    };

    /**
     * Returns early when there is no context or after a successful install report. A missing or
     * unreadable hola.conf leaves every stored value untouched.
     */
    public static void readPromotionConfig() {
        if (AnalysisController.getInstance().getContext() == null) {
            return;
        }
        String isSendStr = ConfigHelper.getString(PrefKeys.IS_SEND_INSTALL);
        boolean isSend = (isSendStr != null && isSendStr.equals("1"));
        if (isSend) {
            return;
        }
        String json = readConfigFile("hola.conf", AnalysisController.getInstance().getContext().getResources());
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(json);
            // pinfo is taken as text and parsed a second time, so isPromotion, promotionKey and
            // promotionSubC are read from that nested object.
            String pinfo = config.optString("pinfo");
            if (!TextUtils.isEmpty(pinfo)) {
                JSONObject pinfoJson = new JSONObject(pinfo);
                // A missing isPromotion gives false and still overwrites the stored flag. The flag
                // is set before the key, so a D1 event logged here carries the previously stored
                // promotion id.
                boolean isPromotionPackage = pinfoJson.optBoolean("isPromotion");
                setPromotionPackage(isPromotionPackage);
                String promotionKey = pinfoJson.optString("promotionKey");
                // An empty key or sub-channel keeps the value already stored.
                if (!TextUtils.isEmpty(promotionKey)) {
                    setPromotionId(promotionKey);
                }
                String promotionSubC = pinfoJson.optString("promotionSubC");
                if (!TextUtils.isEmpty(promotionSubC)) {
                    setPromotionChannel(promotionSubC);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readConfigFile(String path, Resources resources) {
        try {
            InputStream is = null;
            // Paths starting with a slash, a backslash or the external storage directory are
            // opened from the file system. Anything else, such as "hola.conf", is opened from the
            // app's assets.
            boolean fromFile = path.startsWith("/") || path.startsWith("\\") || path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (fromFile) {
                is = new FileInputStream(new File(path));
            } else {
                is = resources.getAssets().open(path);
            }
            return readStream(is);
        } catch (Exception e) {
            Log.i("===>", "Configuration file does not exist.");
            return null;
        }
    }

    private static String readStream(InputStream is) {
        // Returns null if reading or decoding throws; the input stream is closed in every case.
        String str = null;
        ByteArrayOutputStream baos = null;
        try {
            int i = -1;
            baos = new ByteArrayOutputStream();
            // Copies the stream one byte at a time until read returns -1.
            while ((i = is.read()) != -1) {
                baos.write(i);
            }
            byte[] buff = baos.toByteArray();
            str = new String(buff, "UTF-8");
            // Converts CRLF line endings to LF.
            str = str.replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

}
