/*
 * Looks up the device's advertising ID through Play services and returns it, or an empty string
 * when the info is null or the lookup throws.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {
    public static String getGaid(Context context) {
        try {
            // The library refuses calls made on the main thread, so call this from a background
            // thread or it lands in the catch and returns empty.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                return adInfo.getId();
            }
            if (ALYSDKConstant.DEBUG)
                Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient adInfo is null.");

        } catch (Throwable e) {
            Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient e:" + e);
            e.printStackTrace();
        }

        return "";
    }
}
