package com.zaltavik.analysis.session;

import com.zaltavik.analysis.order.DbOrderCallback;

/**
 * What the event queue asks of the controller.
 */
public interface DbInsertListener {
    void queueCallback(DbOrderCallback cb, Object value);

    boolean isNetworkAllowed();

    boolean hasUserId();
}
