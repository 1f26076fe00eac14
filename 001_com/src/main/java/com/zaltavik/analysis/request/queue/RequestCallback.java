/*
 * Lets the store check connectivity and hear the result of each send.
 */
package com.zaltavik.analysis.request.queue;

public interface RequestCallback {

    boolean isConnected();

    void onRequestFinished(Request request, boolean success);
}
