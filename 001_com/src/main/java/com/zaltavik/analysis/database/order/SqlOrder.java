package com.zaltavik.analysis.database.order;

/**
 * One unit of work for DatabaseServiceImpl; which fields matter depends on type.
 */
public class SqlOrder {
	/** Order execution sql conditon_statement */
	public String 			sql;
	
	/** Order type */
	public OrderType		type;
	
	/**
	 * Object carried with the order, handed to the void-call callback
	 */
	public Object			obj;
	
	/**
	 * Order execution table name
	 * Used to notify the table's registered observer after inserts
	 */
	public String 			table;
	
	/**
	 * Callback notified with the order's result
	 */
	public OrderCallback	callback;
}
