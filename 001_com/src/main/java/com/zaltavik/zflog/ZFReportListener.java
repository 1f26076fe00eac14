package com.zaltavik.zflog;

/**
 * Hears each step of a purchase report: the event id names the step and msg describes it.
 */
public interface ZFReportListener {
    void onReport(String eventId, String msg);
}
