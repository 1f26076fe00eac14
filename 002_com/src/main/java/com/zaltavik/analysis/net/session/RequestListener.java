package com.zaltavik.analysis.net.session;

/**
 * Hears how each batch ended, and tells HttpSession whether it may send.
 */
public interface RequestListener {
    void onRequestComplete(BatchRequest request, boolean success);

    boolean isNetworkConnected();
}
