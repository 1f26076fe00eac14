package com.zaltavik.analysis.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * JSON text of plain maps.
 */
public class JsonUtils {

    public static String toJson(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
