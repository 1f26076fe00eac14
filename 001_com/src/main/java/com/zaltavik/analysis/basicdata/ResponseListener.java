/*
 * Callbacks through which a request task reports a reply or a failure.
 */
package com.zaltavik.analysis.basicdata;

/**
 * <p/>
 * 响应监听器
 */
public interface ResponseListener {
    public void onResponse(String result, int code);

    public void onError(String result, int httpcode);
}
