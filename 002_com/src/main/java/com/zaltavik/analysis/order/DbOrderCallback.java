/*
 * Reports a queued order's outcome on the worker thread: a query's reader, the open database for
 * custom calls, or update success.
 */
package com.zaltavik.analysis.order;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.database.CursorReader;

public interface DbOrderCallback {


    /**
     * 查询接口回调
     */
    void onQueryResult(DbOrder order, CursorReader reader);


    /**
     * 执行任意命令回调
     */
    void onExecute(DbOrder order, SQLiteDatabase database);


    /**
     * 更新删除命令回调
     */
    void onUpdateResult(DbOrder order, boolean success);
}
