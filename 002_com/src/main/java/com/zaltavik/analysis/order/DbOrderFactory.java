package com.zaltavik.analysis.order;

/**
 * Builds the orders that are not inserts.
 */
public class DbOrderFactory {

    /**
     * An order that runs the sql alone, without a callback.
     */
    public static DbOrder createSqlOrder(String sql, DbOrderType type) {
        DbOrder order = new DbOrder();
        order.type = type;
        order.sql = sql;
        return order;
    }

    /**
     * An order that hands the database to the callback; obj rides along in order.obj.
     */
    public static DbOrder createCallbackOrder(DbOrderCallback callback, Object obj) {
        DbOrder order = new DbOrder();
        order.type = DbOrderType.ALYDBOrderTypeExeVoidCall;
        order.callback = callback;
        order.obj = obj;
        return order;
    }
}
