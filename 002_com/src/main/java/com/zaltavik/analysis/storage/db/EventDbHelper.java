/*
 * Creates the SQLite schema for stored events: a main table with an autoincrement ID and a staging
 * table keyed by dataid, both carrying date, key, sendState, value, msgKey, extra and level
 * columns.
 */
package com.zaltavik.analysis.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {

	public EventDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases below version 4 get any missing table; since both creates use IF NOT EXISTS,
		// existing tables and rows are kept and no columns are altered.
		if (oldVersion < 4) {
			this.createTables(db);
		}
	}

	private void createTables(SQLiteDatabase db) {
		// The ID and value column names match the map keys that BatchRequest reads from each row.
		db.execSQL("CREATE TABLE if NOT EXISTS "
		+"EventTable2"
		+" ( "
				+ "ID INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", date INTEGER DEFAULT 0"
				+ ", failtime INTEGER DEFAULT 0"
				+ ", key TEXT"
				+ ", sendState INTEGER DEFAULT 0"
				+ ", value TEXT" + ", msgKey TEXT" + ", extra_int INTEGER DEFAULT 0"
				+ ", extra_text TEXT" + ", level INTEGER DEFAULT 3" + ")");

		db.execSQL("CREATE TABLE if NOT EXISTS "
				+"EventTable2_Temp"

				+ " ( " + "dataid INTEGER DEFAULT 0"
				+ ", date INTEGER DEFAULT 0" + ", key TEXT"
				+ ", sendState INTEGER DEFAULT 0"
				+ ", value TEXT" + ", msgKey TEXT" + ", extra_int INTEGER DEFAULT 0"
				+ ", extra_text TEXT" + ", level INTEGER DEFAULT 3"
				+")");
	}

	private void reserved() { }
	
	@Override
	public void close() { super.close(); }
}
