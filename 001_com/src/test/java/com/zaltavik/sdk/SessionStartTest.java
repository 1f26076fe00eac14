package com.zaltavik.sdk;

import com.zaltavik.analysis.controller.ControllerState;
import com.zaltavik.analysis.controller.AnalysisController;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The session start event "_CI" comes once when more than 5 h 59 min 55 s passed since the last. */
public class SessionStartTest extends ServerTestBase {
    private static final long HOUR = 3_600_000L;
    @Test
    public void sessionStartsEverySixHours() throws Exception {
        long start = System.currentTimeMillis();
        Sdk.prefs().edit().putLong("sp_key_last_checkin_time", start - 7 * HOUR).commit();
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        ALYAnalysis.log("a");
        ALYAnalysis.count("b");
        Sdk.waitFor("uploads", () -> !server.events("b").isEmpty());
        assertEquals(1, server.events("_CI").size());
        assertTrue(Sdk.prefs().getLong("sp_key_last_checkin_time", 0) >= start);

        ControllerState state = AnalysisController.getInstance().getState();
        state.lastRefreshTime = System.currentTimeMillis() - 21_590_000L;
        ALYAnalysis.log("c");
        state.lastRefreshTime = System.currentTimeMillis() - 6 * HOUR;
        ALYAnalysis.log("d", "x");
        ALYAnalysis.log("e");
        Sdk.waitFor("uploads", () -> !server.events("e").isEmpty());
        assertEquals(2, server.events("_CI").size());
    }
}
