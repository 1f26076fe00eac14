package com.norbelor.pay;

/**
 * Hears each step of a payment report: eid is one of the aly_paylog_* ids.
 */
public interface PlayReportListener {
    void onReport(String eid, String msg);
}
