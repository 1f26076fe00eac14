/*
 * Builds the parameter map for the install report that this task sends to a fixed HTTPS endpoint.
 * buildParams gathers device, app, locale and network details, the stored install and click times,
 * the installer and the SDK state from the AnalysisController singleton. It returns null if the
 * product id, user id or device id is empty. Otherwise it derives promotion fields, either from
 * the stored referrer string or from PromotionManager, and saves a short summary string in
 * preferences. The overrides below it set how the base task sends and retries the request.
 */
package com.calsario.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.HttpRequestTask;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.codec.ValueEncoder;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request task for the install report; the base HttpRequestTask drives it by calling these
 * overrides.
 */
public class InstallRequest extends HttpRequestTask {

    @Override
    public String getUrl() {
        return "https://analytics.example/install";
    }

    @Override
    public Map buildParams() {
        // Set when a required value is empty; it is checked only after every value has been
        // collected, so the gaid wait below still runs before a null return.
        boolean notEnoughParameters = false;

        // ConcurrentHashMap rejects null keys and values with a NullPointerException, so every
        // value placed here must be non-null.
        Map<String, String> params = new ConcurrentHashMap<String, String>();

        //hags hagp hafb
        List<PackageInfo> packages = null;
        String hagsValue = "";
        String hagpValue = "";
        String hafbValue = "";
        Context context = AnalysisController.getInstance().getContext();
        // Any failure while listing packages is printed and ignored, and the three values keep
        // their initial contents.
        try {
            PackageManager pm = context.getPackageManager();
            packages = pm.getInstalledPackages(4096);

            for (PackageInfo pack : packages) {
                if (pack.packageName.equals(ConfigKeys.hagsPackage)) {
                    hagsValue = "";
                } else if (pack.packageName.equals(ConfigKeys.hagpPackage)) {
                    hagpValue = "";
                } else if (pack.packageName.equals(ConfigKeys.hafbPackage)) {
                    hafbValue = "";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        putIfNotEmpty(params, ConfigKeys.hagsKey, hagsValue);
        putIfNotEmpty(params, ConfigKeys.hagpKey, hagpValue);
        putIfNotEmpty(params, ConfigKeys.hafbKey, hafbValue);

        //installer
        String inst = getInstallerFlag(context);
        putIfNotEmpty(params, ConfigKeys.installerKey, inst);

        //installTime
        String installtime = PreferenceUtils.getString(ConfigKeys.installTimeKey);
        putIfNotEmpty(params, ConfigKeys.installTimeKey, installtime);

        //clickTime
        String clicktime = PreferenceUtils.getString(ConfigKeys.clickTimeKey);
        putIfNotEmpty(params, ConfigKeys.clickTimeKey, clicktime);

        //packagename
        String pkg = context.getPackageName();
        if (!TextUtils.isEmpty(pkg)) {
            putIfNotEmpty(params, ConfigKeys.packageNameKey, pkg);
        }

        putIfNotEmpty(params, ConfigKeys.emptyKey, "");

        int networkType = CommonUtils.getNetworkType(context);
        putIfNotEmpty(params, ConfigKeys.sdkVersionKey, String.valueOf(networkType));

        putIfNotEmpty(params, ConfigKeys.extraBlankKey, "");

        //lang
        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            putIfNotEmpty(params, ConfigKeys.languageKey, lang);
        }

        //pdtid
        String pdtid = AnalysisController.getInstance().getState().productId;
        // Product id, user id and device id are the only required values; an empty android id,
        // brand, model or the like is just left out.
        if (!TextUtils.isEmpty(pdtid)) {
            putIfNotEmpty(params, ConfigKeys.pdtidKey, pdtid);
        } else {
            if (ALYSDKConstant.sDebugLog) {
                AlyLogger.log("===> pdtid notEnoughParameters");
            }
            notEnoughParameters = true;
        }

        //pvc
        int pvc = AnalysisController.getInstance().getState().appVersionCode;
        putIfNotEmpty(params, ConfigKeys.pvcKey, String.valueOf(pvc));

        //userid
        String userId = AnalysisController.getInstance().getState().userId;
        if (!TextUtils.isEmpty(userId)) {
            putIfNotEmpty(params, ConfigKeys.userIdKey, userId);
        } else {
            if (ALYSDKConstant.sDebugLog) {
                AlyLogger.log("===> getUseId notEnoughParameters");
            }
            notEnoughParameters = true;
        }

        String par1 = CommonUtils.getDeviceId(context);
        if (!TextUtils.isEmpty(par1)) {
            putIfNotEmpty(params, ConfigKeys.par1Key, par1);
        } else {
            if (ALYSDKConstant.sDebugLog) {
                AlyLogger.log("===> par1 notEnoughParameters");
            }
            notEnoughParameters = true;
        }

        String par2 = CommonUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(par2)) {
            putIfNotEmpty(params, ConfigKeys.par2Key, par2);
        }

        //brand
        String brand = CommonUtils.getBrand();
        if (!TextUtils.isEmpty(brand)) {
            putIfNotEmpty(params, ConfigKeys.brandKey, brand);
        }

        //model
        String model = DeviceInfoUtils.getModel();
        if (!TextUtils.isEmpty(model)) {
            putIfNotEmpty(params, ConfigKeys.modelKey, model);
        }

        //os version
        String osVersion = String.valueOf(DeviceInfoUtils.getOsVersion());
        if (!TextUtils.isEmpty(osVersion)) {
            putIfNotEmpty(params, ConfigKeys.osVersionKey, osVersion);
        }

        String androidId = CommonUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(androidId)) {
            putIfNotEmpty(params, ConfigKeys.androidIdKey, androidId);
        }

        putIfNotEmpty(params, "", "");

        String cid = AnalysisController.getInstance().getState().channelId;
        if (!TextUtils.isEmpty(cid)) {
            putIfNotEmpty(params, ConfigKeys.cidKey, cid);
        }

        //gaid, retried up to three times
        String gaid = CommonUtils.getGaid(context);
        int times = 0;
        // The emptiness test comes first, so the counter only advances while the gaid is still
        // empty. With the counter at 0, 1 and 2 the test passes, and at 3 it fails, so there are
        // at most four calls and 600 ms of sleep in all. An interrupt just cuts a sleep short.
        while (TextUtils.isEmpty(gaid) && times++ < 3) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = CommonUtils.getGaid(context);
        }
        if (!TextUtils.isEmpty(gaid)) {
            putIfNotEmpty(params, ConfigKeys.gaidKey, gaid);
        }
        String openid = CommonUtils.getOpenId();
        if (!TextUtils.isEmpty(openid)) {
            putIfNotEmpty(params, ConfigKeys.openIdKey, openid);
        }

        //ladt
        int ladt = PromotionManager.getOptOutEnabled(context);
        putIfNotEmpty(params, ConfigKeys.ladtKey, String.valueOf(ladt));

        // When null is returned, the referrer handling and the saved summary below are both
        // skipped.
        if (notEnoughParameters) {
            return null;
        }

        String referrerString = PreferenceUtils.getString(ConfigKeys.referrerKey);

        String newStr = PreferenceUtils.getString(ConfigKeys.newFlagKey);
        // Only the exact string "1" marks a new user; a null or any other stored value is treated
        // as an old user.
        boolean isNew = (null != newStr && newStr.equals("1"));

        String encryptSalt = ConfigKeys.encryptKey;

        // With no stored referrer, the promotion fields come from PromotionManager. With one, they
        // come from parsing the referrer's key/value pairs.
        if (TextUtils.isEmpty(referrerString)) {
            String pid = PromotionManager.getPromotionId();

            // The cid reference and its encoded value are added only for an APK promotion with a
            // non-empty channel id. The encoding key is userId, then the salt, then cid; userId is
            // non-empty here, because an empty one would have caused the earlier null return.
            if (!TextUtils.isEmpty(cid) && PromotionManager.isApkPromotion()) {
                putIfNotEmpty(params, ConfigKeys.cidRefKey, cid);
                //encrypt
                String value = ConfigKeys.encryptedValueKey;
                value = ValueEncoder
                        .encode(value, AnalysisController.getInstance().getState().userId + encryptSalt + cid);
                putIfNotEmpty(params, ConfigKeys.encryptedReferrerKey, value);
            }

            // pid and pid type follow the APK promotion first: if it is set, pid is the promotion
            // id, or the unknown marker when that id is empty. Only without it does the old/new
            // user split choose the default or utm value.
            if (!isNew) {//老用户
                putIfNotEmpty(params, ConfigKeys.pidKey,
                        PromotionManager.isApkPromotion() ? (TextUtils.isEmpty(pid) ? ConfigKeys.unknownPidValue : pid) : ConfigKeys.defaultPidValue);
                putIfNotEmpty(params, ConfigKeys.pidTypeKey, ConfigKeys.defaultPidValue);
            } else {//新用户
                putIfNotEmpty(params, ConfigKeys.pidKey,
                        PromotionManager.isApkPromotion() ? (TextUtils.isEmpty(pid) ? ConfigKeys.unknownPidValue : pid) : ConfigKeys.utmPidValue);
                putIfNotEmpty(params, ConfigKeys.pidTypeKey, PromotionManager.isApkPromotion() ? ConfigKeys.otherPidValue : ConfigKeys.utmPidValue);
            }
        } else {
            referrerString = decodeValue(referrerString);

            boolean havePid = false;

            // Both separators are regular expressions for String.split. A pair whose value is
            // missing yields a single piece, because split drops trailing empty strings, and a
            // pair with extra separators yields more than two; both are ignored.
            String values[] = referrerString.split(ConfigKeys.pairSeparator);
            boolean isUtmSource = false;
            boolean isUtmMedium = false;
            for (String value : values) {
                String kv[] = value.split(ConfigKeys.keyValueSeparator);
                if (kv.length == 2) {
                    String key = kv[0];
                    value = kv[1];
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        // Keys are compared after trimming but stored below untrimmed, exactly as
                        // the referrer gave them.
                        if (key.trim().equals(ConfigKeys.pidKey.trim())) {
                            havePid = true;
                        } else if (key.trim().equals(ConfigKeys.encryptedReferrerKey.trim())) {
                            // A referrer value under the encrypted-referrer key is re-encoded
                            // before storing. Its key is userId plus the salt, without the cid
                            // used in the other branch.
                            value = ValueEncoder
                                    .encode(value, AnalysisController.getInstance().getState().userId + encryptSalt);
                        } else if (ConfigKeys.utmSourceKey.equals(key.trim())) {
                            isUtmSource = PromotionManager.isNotSetPromotionId(value);
                        } else if (ConfigKeys.utmMediumKey.equals(key.trim())) {
                            isUtmMedium = PromotionManager.isNotSetPromotionChannel(value);
                        }

                        putIfNotEmpty(params, key, value);
                    }

                    // The log line also runs for pairs that were skipped for an empty part, and it
                    // shows the value after any re-encoding.
                    if (ALYSDKConstant.sDebugLog) {
                        AlyLogger.log("===> sendAppsflyer referrers key:" + key + "=" + value);
                    }
                }
            }

            // Sets an empty pid placeholder when the referrer had none, before the user-type rules
            // below may replace it.
            if (!havePid) {
                putIfNotEmpty(params, ConfigKeys.pidKey, "");
            }

            // Old users always get the default pid type; pid is overwritten with the default value
            // only when both utm flags are set. Otherwise it keeps the referrer's value.
            if (!isNew) {//老用户
                String pid = "";
                if (isUtmSource && isUtmMedium) {
                    pid = ConfigKeys.defaultPidValue;
                    putIfNotEmpty(params, ConfigKeys.pidKey, pid);
                }
                putIfNotEmpty(params, ConfigKeys.pidTypeKey, ConfigKeys.defaultPidValue);
            } else {//新用户
                String pid = "";
                if (isUtmSource && isUtmMedium) {
                    pid = ConfigKeys.utmPidValue;
                    putIfNotEmpty(params, ConfigKeys.pidKey, pid);
                }
                putIfNotEmpty(params, ConfigKeys.pidTypeKey, isUtmSource && isUtmMedium ? ConfigKeys.utmPidValue : ConfigKeys.otherPidValue);
            }
        }

        // Joins the URL-decoded pid, cid reference and utm content with commas, using "" for any
        // missing one. For example, pid "abc" with neither of the others gives "abc,,", stored as
        // "abc%2C%2C".
        String statistics = decodeValue(params.get(ConfigKeys.pidKey)) + "," + (TextUtils.isEmpty(params.get(ConfigKeys.cidRefKey)) ? "" : decodeValue(params.get(ConfigKeys.cidRefKey))) + "," + (TextUtils.isEmpty(params.get(ConfigKeys.utmContentKey)) ? "" : decodeValue(params.get(ConfigKeys.utmContentKey)));
        PreferenceUtils.putString(ConfigKeys.statKey, encodeValue(statistics));

        return params;
    }

    /**
     * Returns "" for null or empty input. The single-argument URLEncoder.encode uses the platform
     * default charset.
     */
    private String encodeValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            return URLEncoder.encode(value);
        }
        return "";
    }

    /**
     * Returns "" for null or empty input, so callers may pass a missing map entry directly.
     * URLDecoder.decode throws IllegalArgumentException on a malformed percent sequence.
     */
    private String decodeValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            return URLDecoder.decode(value);
        }
        return "";
    }

    @Override
    public boolean acceptEmptyBody() {
        return true;
    }

    @Override
    public String getUserAgent() {
        return ConfigKeys.requestNameKey;
    }

    /**
     * Retries are allowed while the base class's retry count is below 6, that is for counts 0
     * through 5, and only while the controller reports a network connection.
     */
    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 6 && AnalysisController
                .getInstance().isNetworkAvailable();
    }

    @Override
    public boolean allowNullParams() {
        return false;
    }

    // "1" when installed from Google Play, otherwise "0"
    private String getInstallerFlag(Context ctx) {
        String installerPackageName = null;

        try {
            installerPackageName = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            return null == installerPackageName || !installerPackageName.equals(ConfigKeys.hagpPackage) ? "0" : "1";
        } catch (Exception e) {
            return "0";
        }
    }
}
