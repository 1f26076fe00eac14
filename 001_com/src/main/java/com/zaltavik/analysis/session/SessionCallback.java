/*
 * Hooks a session queue relies on: network and user-readiness checks, and running an OrderCallback
 * with an attached object.
 */
package com.zaltavik.analysis.session;

import com.zaltavik.analysis.database.order.OrderCallback;

public interface SessionCallback {
    public boolean isNetworkAvailable();
    
    public boolean isUserReady();
    
    public void execute(OrderCallback callback, Object obj);
}
