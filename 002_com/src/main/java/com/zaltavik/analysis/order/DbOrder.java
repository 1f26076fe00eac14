/*
 * Carries one queued database command: its kind, SQL text, affected table, an extra payload and a
 * result callback.
 */
package com.zaltavik.analysis.order;

public class DbOrder {

    /**
     * 命令类型
     */
    public DbOrderType type;
    /**
     * sql语句
     */
    public String sql;
    /**
     * 表名称
     */
    public String tableName;
    /**
     * 额外对象
     */
    public Object obj;
    /**
     * 回调函数
     */
    public DbOrderCallback callback;
}
