/*
 * Wraps the Cursor from a query order in null-tolerant accessors: each getter returns 0, null, -1
 * or a caller's default when the cursor or column is missing. Callers step through rows with
 * moveToFirst, hasNext and moveToNext and must call close when done. After close, every later call
 * returns its fallback.
 */
package com.zaltavik.analysis.database.service;

import android.database.Cursor;

public class QueryResult {
	private Cursor cursor;
	
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	public int getCount() {
		if (cursor != null) {
			// A closed cursor reports 0 rows instead of having getCount called on it.
			if(cursor.isClosed()){
				return 0;
			}
			return cursor.getCount();
		}
		
		return 0;
	}
	
	public int getColumnCount() {
		if (cursor != null) {
			return cursor.getColumnCount();
		}
		
		return 0;
	}
	
	/**
	 * Typical loop: moveToFirst, then while hasNext, read and call moveToNext. For an empty result
	 * the cursor is already after last, so hasNext is false at once.
	 */
	public boolean hasNext() {
        try {
            if (null != cursor && !cursor.isClosed()) {
                return !cursor.isAfterLast();
            } else {
                return false;
            }
        } catch (Throwable e) {
            // Any cursor failure closes this result before being rethrown unchecked.
            close();

            throw new RuntimeException(e);
        }
    }
	
	public void moveToFirst() {
		if (cursor != null) {
			cursor.moveToFirst();
		}
	}
	
	 public void moveToNext() {
        if (null != cursor) {
            cursor.moveToNext();
        }
    }
	
	public String getStringByIndex(int index) {
		// An out-of-range index returns null instead of throwing; for example, index 5 on a
		// 3-column cursor gives null.
		if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
			return cursor.getString(index);
		}
		
		return null;
	}
	
	public String getStringByName(String columnName) {
		if (cursor != null && columnName != null) {
			int index = cursor.getColumnIndex(columnName);
			// getColumnIndex returns -1 for an unknown name, which leads to null here.
			if (index >= 0) {
				return cursor.getString(index);
			}
		}
		
		return null;
	}
	
	public int getIntByIndex(int index) {
		// -1 doubles as the missing-value marker, so a stored -1 looks the same as a missing
		// column.
		return getIntOrDefault(index, -1);
	}
	
	public int getIntOrDefault(int index, int defaultvalue) {
		if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
			return cursor.getInt(index);
		}
		
		return defaultvalue;
	}
	
	public int getIntByName(String columnName) {
		return getIntByName(columnName, -1);
	}
	
	public int getIntByName(String columnName, int defaultvalue) {
		if (cursor != null && columnName != null) {
			int index = cursor.getColumnIndex(columnName);
			if (index >= 0) {
				return cursor.getInt(index);
			}
		}
		
		return defaultvalue;
	}
	
	public long getLongByName(String columnName, long defaultvalue) {
		if (cursor != null && columnName != null) {
			int index = cursor.getColumnIndex(columnName);
			if (index >= 0) {
				return cursor.getLong(index);
			}
		}
		
		return defaultvalue;
	}

    public void close() {
        if (null != cursor) {
            try {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                cursor = null;
            } finally {
                // The cursor reference is dropped even if close throws, so a second close does
                // nothing.
                cursor = null;
            }
        }
    }
}
