/*
 * Parses an install referrer string into pid, channel and click id. It stores the raw referrer,
 * the combined triple and both timestamps through PreferenceUtils, then sends the install through
 * PromotionManager and marks that in preferences. Parsing runs only when the referrer contains
 * ConfigKeys.REFERRER_TAG; otherwise only the report flag and the timestamps are stored. The two
 * stages sit in separate try blocks, so a failure while storing does not stop the install send.
 */
package com.calsario.channel;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.calsario.install.PromotionManager;

import java.net.URLEncoder;

final class ReferrerReporter {

    /**
     * A null referrerString throws inside the first try, which is swallowed, and the install send
     * below still runs. The timestamps are seconds, or 0 when unknown.
     */
    static void reportReferrer(String referrerString, long clickts, long installts) {
        try {
            if (referrerString.contains(ConfigKeys.REFERRER_TAG)) {
                AlyLogger.log("===> install referrer onReceive  Referrers: " + referrerString);
                String pid = "";
                String channel = "";
                String clickid = "";
                // Splits the string into pairs and each pair into a key and a value. A pair that
                // does not split into exactly two parts, or has an empty side, is skipped. Only
                // the key is trimmed, so spaces around a value are kept, and a repeated key keeps
                // its last value.
                String referrers[] = referrerString.split(ConfigKeys.PAIR_SEPARATOR);
                for (String referrerValue : referrers) {
                    String kvs[] = referrerValue.split(ConfigKeys.KEY_VALUE_SEPARATOR);
                    if (kvs.length == 2) {
                        String key = kvs[0];
                        String value = kvs[1];
                        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                            continue;
                        }
                        key = key.trim();
                        if (key.equals(ConfigKeys.PID_KEY)) {
                            pid = value;
                        } else if (key.equals(ConfigKeys.CHANNEL_KEY)) {
                            channel = value;
                        } else if (key.equals(ConfigKeys.CLICK_ID_KEY)) {
                            clickid = value;
                        }
                    }
                }
                // A missing pid becomes "unkown", while channel and click id stay empty, so the
                // triple is "unkown,," when no key matches.
                if (TextUtils.isEmpty(pid)) {
                    pid = "unkown";
                }
                String pidChannel = pid + "," + channel + "," + clickid;
                try {
                    // Initializes preferences from the controller context if needed, before any
                    // write in this branch.
                    if (!PreferenceUtils.isInitialized()) {
                        PreferenceUtils.init(AnalysisController.getInstance().getContext());
                    }
                    PreferenceUtils.putString(ConfigKeys.REPORT_FLAG_KEY, "1");
                    // The raw referrer and the triple are URL-encoded before storage; for example,
                    // "p1,c1,x1" is stored as "p1%2Cc1%2Cx1".
                    PreferenceUtils.putString(ConfigKeys.REFERRER_KEY, URLEncoder.encode(referrerString));
                    PreferenceUtils.putString(ConfigKeys.PID_CHANNEL_KEY, URLEncoder.encode(pidChannel));
                    PreferenceUtils.putString(ConfigKeys.INSTALL_TIME_KEY, String.valueOf(installts));
                    PreferenceUtils.putString(ConfigKeys.CLICK_TIME_KEY, String.valueOf(clickts));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // Stores the flag and both timestamps but no referrer or triple.
                AlyLogger.log("===> install referrer onReceive, Referrers not contains 'referrer' ");
                PreferenceUtils.putString(ConfigKeys.REPORT_FLAG_KEY, "1");
                PreferenceUtils.putString(ConfigKeys.INSTALL_TIME_KEY, String.valueOf(installts));
                PreferenceUtils.putString(ConfigKeys.CLICK_TIME_KEY, String.valueOf(clickts));
            }
        } catch (Throwable e) {
        }

        try {
            // The send and the boolean mark happen only when a context exists. The mark is written
            // after sendInstall returns, so an exception from sendInstall leaves it unset.
            if (AnalysisController.getInstance().getContext() != null) {
                PromotionManager.sendInstall();
                PreferenceUtils.putBoolean("SHARE_HANCE_KEY_INSTALL_REPORT", true);
            }
        } catch (Exception e) {
        }
    }

}
