/*
 * Contract for a queued database: init prepares it, postOrder hands SqlOrders to a background
 * thread, and registerObserver maps a table name to its change listener.
 */
package com.zaltavik.analysis.database.service;

import android.content.Context;

import com.zaltavik.analysis.database.helper.TableChangeListener;
import com.zaltavik.analysis.database.order.SqlOrder;

public interface DatabaseService {
	public void init(Context context, String dbname, int dbversion);
	public void postOrder(SqlOrder order);
	public void registerObserver(String tablename, TableChangeListener observer);
}
