package com.zaltavik.analysis.constants;

/**
 * SQL fragments DbSessionQueue joins into its statements on the event table. TABLE_NAME is the
 * table that ConfigKeys.SQL_CREATE_FIRST_TABLE creates; the column names are spelled as in its
 * SELECT, since cursor column lookups are case-sensitive.
 */
public class SqlConstant {
    public static final String TABLE_NAME = "EventTable2";
    public static final String DELETE_PREFIX = "Delete from ";
    /**
     * Sendable rows: not handed out, and not failed within the last 20 s. The caller appends the
     * time test and the closing parenthesis.
     */
    public static final String WHERE_PREFIX = " WHERE sendState='1' AND (failtime=0 OR ";
    public static final String SELECT_PREFIX = "SELECT count(*) FROM ";
    public static final String LIMIT_CLAUSE = " ORDER  BY level DESC, date DESC, failtime ASC LIMIT ";
    /**
     * Puts failed rows back to sendable and counts the failure; the caller appends the time and
     * the WHERE clause.
     */
    public static final String UPDATE_TIME_PREFIX = " set extra_int = extra_int + 1, sendState='1',failtime= ";
    public static final String COL_ID = "ID";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
}
