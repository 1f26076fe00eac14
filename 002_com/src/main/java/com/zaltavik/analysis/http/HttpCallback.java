package com.zaltavik.analysis.http;

/**
 * Hears the answer of an HttpSender request; code is 0 when no answer came.
 */
public interface HttpCallback {
    void onHttpRequestCompleted(String response, int code);
}
