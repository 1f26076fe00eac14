/*
 * Opens and creates the SQLite database through SQLiteOpenHelper. onCreate, and onUpgrade from a
 * version below 4, both run the same two CREATE statements taken from ConfigKeys.
 */
package com.zaltavik.analysis.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltavik.analysis.strings.ConfigKeys;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading from versions 1 through 3 reruns table creation; an upgrade starting at
		// version 4 or later leaves the schema untouched.
		if (oldVersion < 4) {
			createTables(db);
		}
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(ConfigKeys.SQL_CREATE_FIRST_TABLE);
		db.execSQL(ConfigKeys.SQL_CREATE_SECOND_TABLE);
	}

	private void dropAllTables() {
	}

	@Override
	public void close() {
		super.close();
	}
}
