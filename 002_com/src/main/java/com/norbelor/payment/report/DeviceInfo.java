/*
 * Takes a one-time snapshot of device and environment properties in its constructor and renders it
 * as a dash-joined string or as a flat JSON object. PaymentLogger.buildParams creates one for each
 * payment and stores its toJson() output under "device_info". The fixed serialVersionUID keeps the
 * serialized form readable across builds as long as the fields stay the same.
 */
package com.norbelor.payment.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.utils.AppUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 6052268655231655894L;
    private String deviceId;
    private String imei;
    private String imsi;

    private String systemOs;
    private String productModel;
    private String phoneModel;
    private String netStatus;
    private String localCountry;
    private String resolution;
    private String language;
    private String timeZone;

    private DeviceInfo() {
    }

    public DeviceInfo(Context context) {
        deviceId = AppUtils.getDeviceId(context);
        // Failures here are swallowed. If getSystemService returns null, the exception comes from
        // getSimCountryIso after imei and imsi are already empty, so only localCountry stays null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = "";
            imsi = "";
            localCountry = telephonyManager.getSimCountryIso();
        } catch (Throwable e) {
        }
        // Combines the release name with the API level, for example release "11" and SDK 30 give
        // "11:30".
        systemOs = Build.VERSION.RELEASE  + ":"  + Build.VERSION.SDK_INT;
        productModel = Build.MODEL;
        phoneModel = Build.BRAND;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // getTypeName gives names such as "WIFI" or "MOBILE". netStatus stays null when there
            // is no active network or the lookup throws, and toJson then writes it as an empty
            // string.
            netStatus = activeNetInfo != null
                    ? activeNetInfo.getTypeName()
                    : null;
        } catch (Exception e) {
        }
        // Unlike the two lookups above, this and the lines after it have no try block, so an
        // exception from getResources propagates out of the constructor.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        resolution = dm.widthPixels + "x" + dm.heightPixels;
        language = Locale.getDefault().getLanguage();
        TimeZone tz = TimeZone.getDefault();
        // Uses the short standard-time name plus the zone id, for example "TimeZone PST Timezone
        // id America/Los_Angeles".
        timeZone = "TimeZone " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + tz.getID();
    }

    @Override
    public String toString() {

        // Null fields appear as the text "null" here, unlike in toJson. A field that itself
        // contains a dash cannot be told apart from a separator.
        return deviceId
                + "-" + imei
                + "-" + imsi
                + "-" + systemOs
                + "-" + productModel
                + "-" + phoneModel
                + "-" + netStatus
                + "-" + localCountry
                + "-" + resolution
                + "-" + language
                + "-" + timeZone;
    }

    /**
     * Every value is written as a quoted JSON string; a null value as "".
     */
    public String toJson() {
        // The JSON is built by hand with a fixed key order. JSONObject.quote escapes quotes and
        // control characters in each value.
        return "{\"device_id\":" + JSONObject.quote(deviceId) +
                ",\"imei\":" + JSONObject.quote(imei) +
                ",\"imsi\":" + JSONObject.quote(imsi) +
                ",\"system_os\":" + JSONObject.quote(systemOs) +
                ",\"product_model\":" + JSONObject.quote(productModel) +
                ",\"phone_model\":" + JSONObject.quote(phoneModel) +
                ",\"net_status\":" + JSONObject.quote(netStatus) +
                ",\"local_country\":" + JSONObject.quote(localCountry) +
                ",\"resolution\":" + JSONObject.quote(resolution) +
                ",\"language\":" + JSONObject.quote(language) +
                ",\"timezone\":" + JSONObject.quote(timeZone) +
                "}";
    }
}
