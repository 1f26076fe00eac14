/*
 * Reads a promotion config bundled as an asset or stored at a file path, records in preferences
 * whether this install came from a promotion along with its id and sub-channel, and sends an
 * install request until one succeeds. loadPromotionConfig drives the flow: readConfigText and
 * readStreamToString produce the text, then the parsed JSON goes to setApkPromotion,
 * setPromotionId and setPromotionChannel. A true promotion flag makes setApkPromotion call
 * sendInstall. The static fields cache preference values, and installRequest is shared between
 * sendInstall, its response callback and the network listener. A stored INSTALL_SENT value of "1"
 * stops both loading and sending.
 */
package com.calsario.install;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.basicdata.ResponseListener;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.NetworkChangeListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.sdk.ALYAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Promotion manager
 *
 */
public class PromotionManager {

    /**
     * Cached copy of the stored sub-channel. An empty or null value makes the getter read
     * preferences again.
     */
    private static String promotionChannel;

    private static String promotionId;

    private static boolean apkPromotion;

    /**
     * Updates the cache and the preference together, so later getters agree with what was stored.
     */
    private static void setPromotionId(String pid) {
        promotionId = pid;
        PreferenceUtils.putString(ConfigKeys.PROMOTION_ID, promotionId);
    }

    /**
     * An empty cache counts as not loaded, so an id stored as empty is read from preferences on
     * every call.
     */
    public static String getPromotionId() {
        if (!TextUtils.isEmpty(promotionId)) {
            return promotionId;
        }

        promotionId = PreferenceUtils.getString(ConfigKeys.PROMOTION_ID);

        return promotionId;
    }


    public static String getPromotionChannel() {
        if (!TextUtils.isEmpty(promotionChannel)) {
            return promotionChannel;
        }

        promotionChannel = PreferenceUtils.getString(ConfigKeys.PROMOTION_CHANNEL);
        return promotionChannel;
    }

    private static void setPromotionChannel(String channel) {
        promotionChannel = channel;
        PreferenceUtils.putString(ConfigKeys.PROMOTION_CHANNEL, promotionChannel);
    }

    /**
     * The stored value is URL-decoded. "unknow" is returned when nothing is stored or decoding
     * throws.
     */
    public static String getPromotionInfo() {
        String promotionInfo = "unknow";
        try {
            String promotionInfoEncode = PreferenceUtils.getString(ConfigKeys.PROMOTION_PID_C);
            if (!TextUtils.isEmpty(promotionInfoEncode)) {
                promotionInfo = URLDecoder.decode(promotionInfoEncode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return promotionInfo;
    }

    /**
     * The id must be non-null, because equals is called on it directly. Both the space and the "+"
     * spellings of "(not set)" are treated as unset.
     */
    static boolean isNotSetPromotionId(String id) {
        return (id.equals(ConfigKeys.NOT_SET_PROMOTION_ID)) || (id.equals("(not set)"))
                || (id.equals("(not+set)"));
    }

    static boolean isNotSetPromotionChannel(String channel) {
        return (channel.equals(ConfigKeys.NOT_SET_PROMOTION_CHANNEL)) || (channel.equals("(not set)"))
                || (channel.equals("(not+set)"));
    }

    /**
     * Only the exact stored string "1" gives true. Null, empty, "0" or any other text gives false.
     * Each call also refreshes the cached field.
     */
    public static boolean isApkPromotion() {
        String apkPromotion = PreferenceUtils.getString(ConfigKeys.APK_PROMOTION);

        if ((apkPromotion == null) || (apkPromotion.isEmpty())) {
            PromotionManager.apkPromotion = false;
        } else if (apkPromotion.equals("1")) {
            PromotionManager.apkPromotion = true;
        } else {
            PromotionManager.apkPromotion = false;
        }
        return PromotionManager.apkPromotion;
    }

    private static void setApkPromotion(boolean apkPromotion) {
        // A stored true followed by a new false logs event D1 once. getPromotionId here still
        // returns the previously stored id, because loadPromotionConfig calls this before
        // setPromotionId.
        if (isApkPromotion() && !apkPromotion) {
            String channelname = "";
            // The channel name is the second comma-separated field. For example, "abc,xyz" gives
            // "xyz", while "abc" or the default "unknow" gives "".
            String[] pinfo = getPromotionInfo().split(",");
            if (pinfo.length >= 2) {
                channelname = pinfo[1];
            }
            ALYAnalysis.log("D1", getPromotionId() + "_" + channelname);
        }
        PromotionManager.apkPromotion = apkPromotion;
        // Stored as "1" or "0" so that isApkPromotion reads it back.
        PreferenceUtils.putString(ConfigKeys.APK_PROMOTION, apkPromotion ? "1" : "0");

        // Only a promotion install triggers the install request.
        if (PromotionManager.apkPromotion) {
            sendInstall();
        }
    }

    public static void setOptOutEnabled(int optOutEnabled) {
        PreferenceUtils.putInt(ConfigKeys.OPT_OUT_ENABLED, optOutEnabled);
    }

    public static int getOptOutEnabled(Context context) {
        return PreferenceUtils.getInt(ConfigKeys.OPT_OUT_ENABLED);
    }

    /**
     * Get the stored install referrer, cached after the first read
     */
    public static String getReferrer() {
        if (!TextUtils.isEmpty(referrer)) {
            return referrer;
        }

        referrer = PreferenceUtils.getString(ConfigKeys.INSTALL_REFERRER);

        return referrer;
    }

    private static String referrer;
    private static InstallRequest installRequest;

    /**
     * send the install request once, retrying when the network comes back
     */
    public static void sendInstall() {
        // "1" is written only after an HTTP 200 response, so a sent install is never requested
        // again.
        String sendSign = PreferenceUtils.getString(ConfigKeys.INSTALL_SENT);
        boolean isSend = false;
        if ((sendSign != null) && (sendSign.equals("1"))) {
            isSend = true;
        }
        if (ALYSDKConstant.debugMode) {
            AlyLogger.debug("====> will sendInstall,isSend: " + isSend);
        }
        // Sends only when nothing has been sent, a product id is known and no request is currently
        // running.
        if (!isSend && !TextUtils.isEmpty(AnalysisController.getInstance().getState().productId)
                    && ((installRequest == null) || (!installRequest.isRunning()))) {
            // Double-checked creation. The response callback sets the field to null under the same
            // lock.
            if (installRequest == null) {
                synchronized (PromotionManager.class) {
                    if (installRequest == null) {
                        installRequest = new InstallRequest();
                    }
                }
            }
            // The listener is replaced on every call, including on an existing request that is not
            // running.
            installRequest.setListener(new ResponseListener() {

                @Override
                public void onResponse(String data, int statusCode) {
                    try {
                        if (ALYSDKConstant.debugMode) {
                            AlyLogger.debug("===> Reffer GetterTask result: " + data);
                        }
                        synchronized (PromotionManager.class) {
                            // Cleared on every response, success or not. After this the network
                            // listener does nothing, because it requires a non-null request, until
                            // sendInstall runs again.
                            installRequest = null;
                        }
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            // On success the flags are reset, the install is marked as sent, and
                            // the network retry listener is detached.
                            PreferenceUtils.putString(ConfigKeys.newFlagKey, "0");
                            PreferenceUtils.putString(ConfigKeys.REPORT_FLAG_KEY, "0");
                            PreferenceUtils.putString(ConfigKeys.INSTALL_SENT, "1");
                            NetworkMonitor.getInstance().removeListener(networkListener);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String url, int statusCode) {

                }
            });

            // With no network the request is not started now. The listener registered below starts
            // it when a connection appears.
            if (AnalysisController.getInstance().isNetworkAvailable()) {
                installRequest.execute();
            }
            NetworkMonitor.getInstance().addListener(networkListener);
        }
    }

    /**
     * get network status listener
     */
    private static NetworkChangeListener networkListener = new NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, boolean isWifi) {
            // Retries only on connect, only while a request object exists and is idle, and only
            // when a product id is known.
            if (isConnected && (installRequest != null)
                        && (!installRequest.isRunning())
                        && (!TextUtils.isEmpty(AnalysisController.getInstance().getState()
                        .productId))) {

                if (ALYSDKConstant.sDebugLog) {
                    AlyLogger.debug("===> Reffer GetterTask will restart after network ok.");
                }

                installRequest.execute();
            }
        }
    };

    /**
     * load Promotion Config
     */
    public static void loadPromotionConfig() {
        // Without a context the asset manager is unreachable, so loading is skipped.
        if (AnalysisController.getInstance().getContext() == null) {
            return;
        }
        String sendSign = PreferenceUtils.getString(ConfigKeys.INSTALL_SENT);
        boolean isSend = false;
        if ((sendSign != null) && (sendSign.equals("1"))) {
            isSend = true;
        }
        if (isSend) {
            return;
        }
        // Returns null when the file or asset cannot be opened, which skips parsing.
        String contentString = readConfigText
                                       (ConfigKeys.PROMOTION_CONFIG_FILE,
                                        AnalysisController.getInstance().getContext().getResources());
        if (!TextUtils.isEmpty(contentString)) {
            JSONObject jObj;
            try {
                jObj = new JSONObject(contentString);
                Log.i("sdk_sam", "getConfig: " + contentString);

                // The promotion fields live in a nested JSON string under PROMOTION_INFO, which is
                // parsed a second time below.
                String promotionInfo = jObj.optString(ConfigKeys.PROMOTION_INFO);
                if (!TextUtils.isEmpty(promotionInfo)) {
                    jObj = new JSONObject(promotionInfo);

                    boolean ispromotion = jObj.optBoolean(ConfigKeys.IS_PROMOTION);
                    // This runs before the id and channel are stored, which affects the D1 log in
                    // setApkPromotion. A missing flag reads as false.
                    setApkPromotion(ispromotion);

                    // An empty key or sub-channel leaves the stored value unchanged.
                    String key = jObj.optString(ConfigKeys.PROMOTION_KEY);
                    if (!TextUtils.isEmpty(key)) {
                        setPromotionId(key);
                    }
                    String subChannel = jObj.optString(ConfigKeys.PROMOTION_SUB_CHANNEL);
                    if (!TextUtils.isEmpty(subChannel)) {
                        setPromotionChannel(subChannel);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    private static String readConfigText(String path, Resources res) {
        try {
            InputStream fs = null;
            // Paths that start with "/", "\" or the external storage root are read from the file
            // system. Any other path is opened as an asset.
            boolean fromfile = path.startsWith("/")
                                       || path.startsWith("\\")
                                       || path.startsWith
                                           (Environment.getExternalStorageDirectory()
                                                    .getAbsolutePath());
            if (fromfile) {
                fs = new FileInputStream(new File(path));
            } else {
                AssetManager myAssetManager = res.getAssets();
                fs = myAssetManager.open(path);
            }
            return readStreamToString(fs);
        } catch (Exception e) {
            // Any failure, including a missing file, returns null.
            Log.i("===>", "Configuration file does not exist.");

            return null;
        }
    }

    /**
     * read file content to string
     */
    private static String readStreamToString(InputStream in) {
        // Stays null if reading or decoding throws.
        String result = null;

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int i = -1;
            // Reads byte by byte until -1 (end of stream) and decodes the bytes as UTF-8 once at
            // the end.
            while ((i = in.read()) != -1) {
                baos.write(i);
            }
            byte[] data = baos.toByteArray();
            result = new String(data, "UTF-8");

            // Turns CRLF line endings into LF. Lone CR characters are kept.
            result = result.replaceAll("\\r\\n", "\n");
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
            // The input stream is closed here in every case, so callers do not close it.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
