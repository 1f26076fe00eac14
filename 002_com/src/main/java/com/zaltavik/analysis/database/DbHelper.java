package com.zaltavik.analysis.database;

import android.content.Context;

import com.zaltavik.analysis.order.DbOrder;
import com.zaltavik.analysis.storage.db.HostCallback;

/**
 * Runs database orders one at a time and tells observers about inserts into their table.
 */
public interface DbHelper {
    void initialize(Context context, String dbname, int dbversion);

    void enqueue(DbOrder order);

    void addObserver(String tablename, HostCallback observer);
}
