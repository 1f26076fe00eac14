/*
 * create() builds a marker stamped with System.currentTimeMillis(), so callers can compare it with
 * other millisecond times.
 */
package com.zaltavik.analysis.session.queue.db;

/**
 * 查询调度标记，记录创建时间
 */
public class QueueItem {
    
    public long timestamp;
    
    public static QueueItem create() { 
        QueueItem r = new QueueItem();
        r.timestamp = System.currentTimeMillis();
        return r; 
    }
}
