package com.zaltavik.analysis.session.base.event;

/**
 * One request to poll the event table.
 */
public class QueryRequest {
    public long createTime;

    public static QueryRequest create() {
        QueryRequest request = new QueryRequest();
        request.createTime = System.currentTimeMillis();
        return request;
    }
}
