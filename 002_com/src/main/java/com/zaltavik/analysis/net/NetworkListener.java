package com.zaltavik.analysis.net;

/**
 * Hears the answer of the install report; status is the HTTP status, 0 when no answer came.
 */
public interface NetworkListener {
    void onResult(String result, int status);
}
