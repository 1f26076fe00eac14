/*
 * Looks up the device advertising id through the Google Play services AdvertisingIdClient and
 * falls back to an empty string.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {
    public static String getGaid(Context ctx) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            if (adInfo != null) {
                return adInfo.getId();
            } else {
                if(ALYSDKConstant.ENABLE_LOG){
                    Log.i("====>\u00a0xxx","getGaid, AdvertisingIdClient adInfo is null.");
                }
            }

        } catch (Throwable e) {
            Log.i("====>\u00a0xxx","getGaid, AdvertisingIdClient e:" + e);
            e.printStackTrace();
        }

        return "";
    }
}
