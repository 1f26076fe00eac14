/*
 * Plain data holder for one event, with public fields and no behavior.
 */
package com.zaltavik.analysis.event;

public class EventRecord {

    public int status;

    public int number;

    public String msgKey;

    public String eventId;

    public String value;

    public int level;

    public long timestamp;
}
