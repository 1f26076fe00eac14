/*
 * Factory methods that fill a SqlOrder for a query, a void call or a plain SQL order. sqlOrder
 * sets no table or callback, so inserts built with it notify no observer, and other orders built
 * with it report no result.
 */
package com.zaltavik.analysis.database.order;

public class SqlOrders {
	public static SqlOrder queryOrder(String sql, String table, OrderCallback callback){
		SqlOrder order = new SqlOrder();
		order.table = table;
		order.sql = sql;
		order.type = OrderType.ALYDBOrderTypeQueryData;
		order.callback = callback;
		
		return order;
	}
	
	public static SqlOrder voidCallOrder(OrderCallback callback, Object object){
		SqlOrder order = new SqlOrder();		
		order.type = OrderType.ALYDBOrderTypeExeVoidCall;
		order.callback = callback;
		order.obj = object;
		
		return order;
	}
	
	public static SqlOrder sqlOrder(String sql, OrderType type){
		SqlOrder order = new SqlOrder();
		order.sql = sql;
		order.type = type;
		
		return order;
	}
}
