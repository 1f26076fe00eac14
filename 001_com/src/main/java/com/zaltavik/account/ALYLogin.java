/*
 * Static login entry points that check or reshape caller input, optionally log it, and hand it to
 * the LoginManager singleton; the class keeps no state of its own. Debug logging is gated by
 * ALYSDKConstant.DEBUG, and logged token arguments pass through maskSecret. The two Huawei methods
 * validate four required fields, pack them into a JSON object tagged with a numeric key type,
 * Base64-encode it and route the result through commonLogin under HUAWEI_TYPE. Twitter details are
 * likewise packed into a JSON string, while loginWithAASDK also needs the AnalysisController
 * handler to exist before it forwards anything.
 */
package com.zaltavik.account;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.login.LoginManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ALYLogin {

    /**
     * Kept for older callers; the Context is ignored and the call simply delegates.
     */
    @Deprecated
    public static void guestLogin(Context context, String playerId) {
        guestLogin(playerId);
    }

    /**
     * Logs the id only when DEBUG is set, then forwards it unchanged to LoginManager.
     */
    public static void guestLogin(String playerId) {
        // add log
        if (ALYSDKConstant.DEBUG) {
            AlyLogger.logInfo("===> guestLogin playerId:" + playerId);
        }

        LoginManager.getInstance().guestLogin(playerId);
    }

    // 日志中不输出 token 原文
    private static String maskSecret(String secret) {
        // A null secret stays null, so the log line shows "null" and still reveals whether a token
        // was supplied; any other value, even an empty one, becomes "***".
        return secret == null ? null : "***";
    }

    public static void commonLogin(String type, String playerId, String openToken) {
        if (ALYSDKConstant.DEBUG) {
            AlyLogger.logInfo("===> commonLogin type:" + type);
            AlyLogger.logInfo("===> commonLogin playerId:" + playerId);
            AlyLogger.logInfo("===> commonLogin openToken:" + maskSecret(openToken));
        }
        // Forwards the three arguments unchanged; nothing is validated here, so empty or null
        // values reach LoginManager as given.
        LoginManager.getInstance().commonLogin(type, playerId, openToken);
    }

    public static void commonLogin(String type, String playerId, String openToken, Map<String, String> extension) {
        if (ALYSDKConstant.DEBUG) {
            AlyLogger.logInfo("===> commonLogin type:" + type);
            AlyLogger.logInfo("===> commonLogin playerId:" + playerId);
            AlyLogger.logInfo("===> commonLogin openToken:" + maskSecret(openToken));
        }
        // This overload uses accountLogin instead, passing an empty string in the slot that
        // loginWithAASDK fills with ggid.
        LoginManager.getInstance().accountLogin(type, playerId, "", openToken, extension);
    }

    /**
     * 无登陆验证
     *
     * @param appId        接入应用标识
     * @param cpId         CPid
     * @param gameServerId 游戏分区
     * @param playerId     玩家id
     */
    public static void huaWeiLoginNonAuth(String appId, String cpId,
                                          String gameServerId, String playerId) {
        String jsontoken = null;

        // Each empty required field returns early with its own error, and any exception thrown
        // while building or encoding is logged and also ends the call before commonLogin runs.
        try {
            // check appId
            if (TextUtils.isEmpty(appId)) {
                AlyLogger.logError("huaWeiLogin failed, appId can't be null or empty.");
                return;
            }
            // check cpId
            if (TextUtils.isEmpty(cpId)) {
                AlyLogger.logError("huaWeiLogin failed, cpId can't be null or empty.");
                return;
            }
            // check gameServerId
            if (TextUtils.isEmpty(gameServerId)) {
                AlyLogger.logError("huaWeiLogin failed, gameServerId can't be null or empty.");
                return;
            }
            // check playerId
            if (TextUtils.isEmpty(playerId)) {
                AlyLogger.logError("huaWeiLogin failed, playerId can't be null or empty.");
                return;
            }

            // 生成json信息
            JSONObject o = new JSONObject();
            o.put(ConfigKeys.APP_ID, appId);
            o.put(ConfigKeys.CP_ID, cpId);
            o.put(ConfigKeys.PLAYER_ID, playerId);

            // Key type 0 marks this variant without signature data; huaWeiLogin sends 1 along with
            // its signature, level, timestamp and name fields.
            o.put(ConfigKeys.KEY_TYPE, 0);
            jsontoken = o.toString();

            // With the DEFAULT flag Base64 inserts line breaks every 76 output characters and ends
            // with a newline; getBytes uses the platform charset.
            jsontoken = android.util.Base64.encodeToString(jsontoken.getBytes(), android.util.Base64.DEFAULT);

        } catch (Exception e) {
            AlyLogger.logError("huaWeiLogin failed, exception:" + e);
            e.printStackTrace();
            return;
        }

        // gameServerId is sent in commonLogin's playerId position; the player id itself travels
        // only inside the encoded token. For example appId "a", cpId "c", playerId "p" yields a
        // JSON object with those three values plus key type 0.
        commonLogin(ConfigKeys.HUAWEI_TYPE, gameServerId, jsontoken);
    }

    /**
     * 华为传入登录获取到的信息，数据编码后上传登录接口
     *
     * @param appId          接入应用标识
     * @param cpId           CPid
     * @param gameServerId   游戏分区
     * @param playerId       玩家id
     * @param playerSSign    华为登录工具包回来的签名数据
     * @param playerLevel    玩家等级
     * @param ts             华为登录时间戳
     */
    public static void huaWeiLogin(String appId, String cpId,
                                   String gameServerId, String playerId, String playerSSign,
                                   String playerLevel, String ts, String displayName) {
        String jsontoken = null;

        try {
            // check appId
            if (TextUtils.isEmpty(appId)) {
                AlyLogger.logError("huaWeiLogin failed, appId can't be null or empty.");
                return;
            }
            // check cpId
            if (TextUtils.isEmpty(cpId)) {
                AlyLogger.logError("huaWeiLogin failed, cpId can't be null or empty.");
                return;
            }
            // check gameServerId
            if (TextUtils.isEmpty(gameServerId)) {
                AlyLogger.logError("huaWeiLogin failed, gameServerId can't be null or empty.");
                return;
            }
            // check playerId
            if (TextUtils.isEmpty(playerId)) {
                AlyLogger.logError("huaWeiLogin failed, playerId can't be null or empty.");
                return;
            }

            // Optional fields default to empty strings so their keys always appear in the JSON,
            // unlike twitterLogin, where a null value leaves its key out.
            if (null == playerSSign) {
                playerSSign = "";
            }

            if (null == playerLevel) {
                playerLevel = "";
            }

            if (null == ts) {
                ts = "";
            }

            if (null == displayName) {
                displayName = "";
            }

            // 生成json信息
            JSONObject o = new JSONObject();
            o.put(ConfigKeys.APP_ID, appId);
            o.put(ConfigKeys.CP_ID, cpId);
            o.put(ConfigKeys.PLAYER_ID, playerId);

            o.put(ConfigKeys.TS, ts);
            o.put(ConfigKeys.PLAYER_LEVEL, playerLevel);
            o.put(ConfigKeys.PLAYER_SIGN, playerSSign);
            o.put(ConfigKeys.DISPLAY_NAME, displayName);

            o.put(ConfigKeys.KEY_TYPE, 1);
            jsontoken = o.toString();

            jsontoken = android.util.Base64.encodeToString(jsontoken.getBytes(), android.util.Base64.DEFAULT);

        } catch (Exception e) {
            AlyLogger.logError("huaWeiLogin failed, exception:" + e);
            e.printStackTrace();
            return;
        }

        // Same routing as huaWeiLoginNonAuth: the encoded token goes through commonLogin, which
        // logs it masked when debugging.
        commonLogin(ConfigKeys.HUAWEI_TYPE, gameServerId, jsontoken);
    }

    @Deprecated
    public static void facebookLogin(Context context, String playerId, String openId, String openToken) {
        facebookLogin(playerId, openId, openToken);
    }

    public static void facebookLogin(String playerId, String openId, String openToken) {
        if (ALYSDKConstant.DEBUG) {
            // Only the token is masked; playerId and openId are printed as given.
            AlyLogger.logInfo("===> facebookLogin playerId:" + playerId +
                    ", openId:" + openId + ", openToken:" + maskSecret(openToken));
        }
        LoginManager.getInstance().facebookLogin(playerId, openId, openToken);
    }

    /**
     * Deprecated wrapper that drops the Context and delegates.
     */
    @Deprecated
    public static void twitterLogin(Context context, String playerId, long twitterId, String twitterUserName, String twitterAuthToken) {
        twitterLogin(playerId, twitterId, twitterUserName, twitterAuthToken);
    }

    /**
     * twitter 登录。
     *
     * @param playerId           玩家id
     * @param twitterId          twitter 玩家 id
     * @param twitterUserName    twitter 玩家名称 可以传空
     * @param twitterAuthToken   twitter 玩家登录 token 可以传空
     */
    public static void twitterLogin(String playerId,
                                    long twitterId, String twitterUserName, String twitterAuthToken) {
        if (ALYSDKConstant.DEBUG) {
            AlyLogger.logInfo("===> twitterLogin playerId:" + playerId + ", twitterId:" + twitterId +
                    ", twitterUserName:" + twitterUserName + ", twitterAuthToken:" + maskSecret(twitterAuthToken));
        }

        JSONObject json = new JSONObject();
        // A JSONException from put is ignored, and whatever fields were already added are still
        // sent.
        try {
            // org.json put with a null value removes the key, so a null name or token is simply
            // absent from the JSON passed on.
            json.put(ConfigKeys.TWITTER_ID, twitterId);
            json.put(ConfigKeys.TWITTER_USER_NAME, twitterUserName);
            json.put(ConfigKeys.TWITTER_AUTH_TOKEN, twitterAuthToken);
        } catch (JSONException e) {
        }

        // Only playerId travels separately; the Twitter data goes as the JSON text.
        LoginManager.getInstance().twitterLogin(playerId, json.toString());
    }

    @Deprecated
    public static void portalLogin(Context context, String playerId, String portalId) {
        portalLogin(playerId, portalId);
    }

    public static void portalLogin(String playerId, String portalId) {
        if (ALYSDKConstant.DEBUG) {
            AlyLogger.logInfo("===> portalLogin playerId:" + playerId + " portalId:" + portalId);
        }

        // Both ids are forwarded unchanged; nothing is validated.
        LoginManager.getInstance().portalLogin(playerId, portalId);
    }


    /**
     * Requires loginType, ggid and gameAccountId to be non-empty, checked in that order with the
     * first failure logged; loginToken and extension pass through unchecked.
     */
    public static void loginWithAASDK(String loginType, String gameAccountId,
                                      String ggid, String loginToken,
                                      Map<String, String> extension) {
        if (TextUtils.isEmpty(loginType)) {
            AlyLogger.logError("loginWithAASDK, type can't be null");
            return;
        }
        if (TextUtils.isEmpty(ggid)) {
            AlyLogger.logError("loginWithAASDK, ggid can't be null");
            return;
        }
        if (TextUtils.isEmpty(gameAccountId)) {
            AlyLogger.logError("loginWithAASDK, gameAccountId can't be null");
            return;
        }
        Handler handler = AnalysisController.getInstance().getHandler();
        // Without a handler from AnalysisController the call returns silently, with no log, so
        // nothing reaches LoginManager.
        if (handler == null) {
            return;
        }
        LoginManager.getInstance().accountLogin(loginType, gameAccountId, ggid, loginToken, extension);
    }

}
