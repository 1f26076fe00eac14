package com.zaltavik.analysis.utils;

import java.util.Map;

/**
 * Text that the layer requests sign.
 */
public class SignUtils {

    /**
     * The entries joined as "k1=v1&k2=v2..." in the map's iteration order; "" for an empty map.
     * The caller orders the map and appends the secret before hashing.
     */
    public static String buildSignString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
