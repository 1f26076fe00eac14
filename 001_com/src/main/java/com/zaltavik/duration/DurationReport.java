package com.zaltavik.duration;

import android.os.SystemClock;

import com.zaltavik.sdk.ALYAnalysis;

import java.util.HashMap;

/**
 * Duration report: keeps the identifiers given by initReport and logs each span the game spends in the
 * foreground, from initReport or onAppResume to onAppPause, as an event with its length in ms.
 */
public class DurationReport {
    private static final String EVENT_ID = "duration";

    private static String children;
    private static String region;
    private static String gameID;
    private static String subGameID;
    private static boolean initialized;
    // Start of the current span; 0 while paused or before initReport.
    private static long resumeTime;

    public static synchronized void initReport(String children, String region, String gameID, String subGameID) {
        DurationReport.children = children;
        DurationReport.region = region;
        DurationReport.gameID = gameID;
        DurationReport.subGameID = subGameID;
        initialized = true;
        resumeTime = SystemClock.elapsedRealtime();
    }

    public static synchronized void onAppResume() {
        // A span already running goes on.
        if (initialized && resumeTime == 0) {
            resumeTime = SystemClock.elapsedRealtime();
        }
    }

    public static synchronized void onAppPause() {
        if (resumeTime == 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("children", children);
        map.put("region", region);
        map.put("gameID", gameID);
        map.put("subGameID", subGameID);
        map.put("duration", String.valueOf(SystemClock.elapsedRealtime() - resumeTime));
        resumeTime = 0;
        ALYAnalysis.log(EVENT_ID, map);
    }
}
