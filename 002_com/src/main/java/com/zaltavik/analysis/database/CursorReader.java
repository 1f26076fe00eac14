/*
 * Wraps an Android Cursor for read-only access, turning a missing, closed or out-of-range case
 * into 0, null or a default value instead of an exception. A reader gets its cursor through
 * setCursor, is walked with moveToFirst, hasNext and moveToNext, and is released with close, after
 * which every accessor falls back to its default.
 */
package com.zaltavik.analysis.database;

import android.database.Cursor;

/**
 * 只读游标
 */

public class CursorReader {

    /**
     * 原生游标
     */
    private Cursor cursor;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * 获取返回条数
     */
    public int getCount() {

        // A closed cursor is treated as having no rows.
        if (cursor != null) {
            if (cursor.isClosed()) {
                return 0;
            }
            return cursor.getCount();

        } else {
            return 0;
        }
    }


    /**
     * 获取列数
     */
    public int getColumnCount() {
        if (cursor != null) {
            return cursor.getColumnCount();
        }
        return 0;
    }


    /**
     * 是否有下一条
     */
    public boolean hasNext(){
        try {
            // True on the current row until the cursor moves past the last one, so it tests
            // position, not whether a further row exists; a read loop reads the row, then calls
            // moveToNext.
            return cursor != null && !cursor.isClosed() && !cursor.isAfterLast();
        } catch (Throwable e) {
            // On any failure the cursor is released first, then the error is rethrown unchecked.
            close();
            throw new RuntimeException(e);
        }
    }


    /**
     * 移动到第一条
     */
    public void moveToFirst(){

      if (cursor != null){
          cursor.moveToFirst();
      }
    }


    /**
     * 移动到下一条
     */
    public void moveToNext(){

        if (null != cursor){
            cursor.moveToNext();
        }
    }

    public String getString(int index) {
        // The index must lie in 0 to column count minus 1; otherwise null, the same result as an
        // SQL NULL in the column.
        if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
            return cursor.getString(index);
        }
        return null;
    }

    /**
     * 通过列名获取值
     */
    public String getStringByName(String name) {
        if (cursor != null &&  name != null) {
            int index = cursor.getColumnIndex(name);
            if (index >= 0) {
                return cursor.getString(index);
            }
        }
        return null;
    }

    public int getInt(int index) {
        // A stored -1 and an invalid index both give -1; getIntOrDefault lets a caller pick a
        // value that tells them apart.
        return getIntOrDefault(index, -1);
    }

    public int getIntOrDefault(int index, int defaultValue) {
        if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
            return cursor.getInt(index);
        }
        return defaultValue;

    }


    /**
     * 通过列名获取值
     */
    public int getIntByName(String name) {
        return getIntByNameOrDefault(name, -1);
    }

    /**
     * 通过列名获取值
     */
    public int getIntByNameOrDefault(String name, int defaultValue) {
        if (cursor != null &&  name != null) {
            int index = cursor.getColumnIndex(name);
            if (index >= 0) {
                return cursor.getInt(index);
            }
        }
        return defaultValue;
    }
    /**
     * 关闭游标
     */
    public void close() {
        if (cursor != null) {
            try {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {

            } finally {
                // The field is cleared even if close throws, so a second close does nothing.
                cursor = null;
            }
        }
    }
}
