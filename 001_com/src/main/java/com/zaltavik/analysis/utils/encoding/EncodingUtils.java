package com.zaltavik.analysis.utils.encoding;

import java.util.Map;

/**
 * Readable dumps for the logs.
 */
public class EncodingUtils {

    /**
     * "{k1=v1, k2=v2}" in the map's order; "null" for no map.
     */
    public static String mapToString(Map map) {
        return String.valueOf(map);
    }
}
