package com.zaltavik.analysis.sdk.api;

/**
 * Hears the user id once the server has given it.
 */
public interface GetUerIdListener {
    void onSuccess(String userId);
}
