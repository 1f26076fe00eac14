package com.zaltavik.analysis.utils.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible text form of event values, request bodies and parameters. The output is URL-safe
 * Base64 without padding or line breaks, so it never holds the record separators ';' and \u0001.
 */
public class ValueEncoder {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /**
     * The UTF-8 bytes of the value XOR those of the key (the key repeated), in the same Base64
     * form.
     */
    public static String encode(String value, String key) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= keyBytes[i % keyBytes.length];
        }
        return Base64.encodeToString(bytes, FLAGS);
    }
}
