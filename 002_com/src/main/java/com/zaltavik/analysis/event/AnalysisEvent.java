package com.zaltavik.analysis.event;

/**
 * One row of EventTable2; value holds the whole record that is uploaded.
 */
public class AnalysisEvent {
    public String key;
    public String value;
    public String msgKey;
    public int sendState;
    public int level;
    public long date;
}
