/*
 * Kinds of SqlOrder; the worker groups consecutive insert orders into one transaction.
 */
package com.zaltavik.analysis.database.order;

public enum OrderType {
	ALYDBOrderTypeInsertData,
	ALYDBOrderTypeQueryData,
	ALYDBOrderTypeExeSql,
	ALYDBOrderTypeDeleteData,
	ALYDBOrderTypeExeVoidCall,
	ALYDBOrderTypeResetSendState;
}
