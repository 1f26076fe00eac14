package com.zaltavik.analysis.storage.db;

/**
 * Hears that rows were inserted into a table.
 */
public interface HostCallback {
    void onDatabaseInserted(String tableName);
}
