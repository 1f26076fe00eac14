/*
 * DatabaseServiceImpl calls this with a table's name after a batch of inserts into that table
 * commits.
 */
package com.zaltavik.analysis.database.helper;

public interface TableChangeListener {
	void onTableChanged(String tablename);
}
