/*
 * Receives an order's outcome on the database worker thread: a query's result, the open database
 * for a void call, or SQL success.
 */
package com.zaltavik.analysis.database.order;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.database.service.QueryResult;

public interface OrderCallback {
	public void onQueryResult(SqlOrder order, QueryResult result);
	public void onExecuteVoidCall(SqlOrder order, SQLiteDatabase database);
	public void onSqlResult(SqlOrder order, boolean success);
}
