package com.zaltavik.analysis.order;

/**
 * What a DbOrder asks DatabaseWorker to do.
 */
public enum DbOrderType {
    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeQueryData,
    ALYDBOrderTypeExeVoidCall,
    ALYDBOrderTypeUpdateData,
    ALYDBOrderTypeResetSendState,
    ALYDBOrderTypeDeleteData
}
