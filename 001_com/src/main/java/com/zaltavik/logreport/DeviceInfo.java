/*
 * Captures a snapshot of the device at construction time and renders it either as a
 * separator-joined string or as a JSON object string. The public constructor reads the device id,
 * SIM country, OS release and SDK level, model and brand, active network type, screen size,
 * language and time zone once. No other method changes the fields, so each instance is a fixed
 * record. LogReportManager builds a fresh instance for every report and stores its toJson output
 * as one parameter.
 */
package com.zaltavik.logreport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.CommonUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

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
    private String timezone;
    private DeviceInfo() {
    }
    
    public DeviceInfo(Context context) {
        deviceId = CommonUtils.getDeviceId(context);
        
        // The SIM lookup is guarded, so a missing telephony service or a failing call leaves
        // localCountry null instead of aborting construction; imei and imsi are set to empty
        // strings before the lookup that might throw.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = "";
            imsi = "";
            localCountry = tm.getSimCountryIso();
        } catch (Throwable e) {
        }
        
        // Joins release and API level with a colon, e.g. release 11 on SDK 30 gives "11:30".
        systemOs = android.os.Build.VERSION.RELEASE + ":" + android.os.Build.VERSION.SDK_INT;
        
        productModel = android.os.Build.MODEL;
        phoneModel = android.os.Build.BRAND;
        try {
            // netStatus stays null both when no network is active and when anything in this block
            // throws.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // 网络已连接
                netStatus = networkInfo.getTypeName();
            } else {
                // 网络不可用
                netStatus = null;
            }
        } catch (Exception e) {
        }
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first, e.g. a 1080 by 2340 pixel display gives "1080x2340".
        resolution = String.format("%sx%s", metrics.widthPixels, metrics.heightPixels);
        
        language = Locale.getDefault().getLanguage();
        
        TimeZone tz = TimeZone.getDefault();
        // Uses the short standard-time name (the daylight flag is false) plus the zone id, e.g.
        // "TimeZone CET Timezone id Europe/Berlin".
        timezone = "TimeZone " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + tz.getID();
    }
    
    @Override
    public String toString() {
        // Fields come in a fixed order with SEPARATOR between them and none after the last; a null
        // field appends the text "null".
        StringBuilder sb = new StringBuilder();
        
        sb.append(deviceId).append(ConfigKeys.SEPARATOR);
        sb.append(imei).append(ConfigKeys.SEPARATOR);
        sb.append(imsi).append(ConfigKeys.SEPARATOR);
        sb.append(systemOs).append(ConfigKeys.SEPARATOR);
        sb.append(productModel).append(ConfigKeys.SEPARATOR);
        sb.append(phoneModel).append(ConfigKeys.SEPARATOR);
        sb.append(netStatus).append(ConfigKeys.SEPARATOR);
        sb.append(localCountry).append(ConfigKeys.SEPARATOR);
        sb.append(resolution).append(ConfigKeys.SEPARATOR);
        sb.append(language).append(ConfigKeys.SEPARATOR);
        sb.append(timezone);
        return sb.toString();
    }
    
    public String toJson() {
        // Built by hand so the key order is fixed; JSONObject.quote escapes each value and turns a
        // null field into an empty JSON string.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"device_id\":").append(JSONObject.quote(deviceId)).append(",");
        sb.append("\"imei\":").append(JSONObject.quote(imei)).append(",");
        sb.append("\"imsi\":").append(JSONObject.quote(imsi)).append(",");
        sb.append("\"system_os\":").append(JSONObject.quote(systemOs)).append(",");
        sb.append("\"product_model\":").append(JSONObject.quote(productModel)).append(",");
        sb.append("\"phone_model\":").append(JSONObject.quote(phoneModel)).append(",");
        sb.append("\"net_status\":").append(JSONObject.quote(netStatus)).append(",");
        sb.append("\"local_country\":").append(JSONObject.quote(localCountry)).append(",");
        sb.append("\"resolution\":").append(JSONObject.quote(resolution)).append(",");
        sb.append("\"language\":").append(JSONObject.quote(language)).append(",");
        sb.append("\"timezone\":").append(JSONObject.quote(timezone)).append("}");
        return sb.toString();
    }
    
}
