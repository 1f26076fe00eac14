/*
 * Builds each server address by adding a fixed path to one shared host, so changing HOST moves
 * every endpoint together.
 */
package com.zaltavik.analysis.network.api;

/**
 * Addresses of the analytics server.
 */
public class ApiUrls {
    /**
     * No trailing slash here, since each path supplies its own leading one.
     */
    private static final String HOST = "https://analytics.example";

    public static String getUserIdUrl() {
        return HOST + "/userid";
    }

    public static String getBasicDataUrl() {
        return HOST + "/basic";
    }

    /**
     * Where HttpSender posts the event records.
     */
    public static String getEventUrl() {
        return HOST + "/events";
    }

    public static String getConversionUrl() {
        return HOST + "/conversion";
    }

    public static String getPayUserLayerUrl() {
        return HOST + "/payuserlayer";
    }

    public static String getUserAdLayerUrl() {
        return HOST + "/aduserlayer";
    }

    public static String getAfidUrl() {
        return HOST + "/afid";
    }
}
