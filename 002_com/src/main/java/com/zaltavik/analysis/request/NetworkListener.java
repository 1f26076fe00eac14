package com.zaltavik.analysis.request;

/**
 * Hears the answer of an HttpRequestTask.
 */
public interface NetworkListener {
    void onComplete(String response, int code);
}
