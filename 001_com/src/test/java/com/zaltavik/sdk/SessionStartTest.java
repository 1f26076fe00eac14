/*
 * Stores a user id and a last session time an hour old, checks init sends no session start, then
 * moves the controller's last refresh time back to trigger exactly one.
 */
package com.zaltavik.sdk;

import com.zaltavik.analysis.controller.ControllerState;
import com.zaltavik.analysis.controller.AnalysisController;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A returning user keeps its stored user id and session; the session start event "_CI" comes once
 * more than 5 h 59 min 55 s passed since the last.
 */
public class SessionStartTest extends ServerTestBase {
    private static final long HOUR = 3_600_000L;
    @Test
    public void sessionStartsEverySixHours() throws Exception {
        System.setProperty("stub.advertisingId", "gaid-1");
        long lastStart = System.currentTimeMillis() - HOUR;
        // commit writes at once, so init reads these values.
        Sdk.prefs().edit().putString("userId", "u-stored").putLong("sp_key_last_checkin_time", lastStart).commit();
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        List<String> heard = new CopyOnWriteArrayList<>();
        ALYAnalysis.registGetUserIdListener(heard::add);
        // The listener hears the stored id at registration, without any server request.
        assertEquals(List.of("u-stored"), heard);
        ALYAnalysis.log("a");
        ALYAnalysis.count("b");
        Sdk.waitFor("uploads", () -> !server.events("b").isEmpty());
        assertEquals("u-stored", server.events("a").get(0).userId());
        assertTrue(server.events("_CI").isEmpty());
        assertEquals(lastStart, Sdk.prefs().getLong("sp_key_last_checkin_time", 0));

        ControllerState state = AnalysisController.getInstance().getState();
        // 21,590,000 ms is 5 h 59 min 50 s, still short of the limit, so event c starts no
        // session.
        state.lastRefreshTime = System.currentTimeMillis() - 21_590_000L;
        ALYAnalysis.log("c");
        // Six hours is past the limit, so d sends _CI; waiting for e then shows only one was sent.
        state.lastRefreshTime = System.currentTimeMillis() - 6 * HOUR;
        ALYAnalysis.log("d", "x");
        ALYAnalysis.log("e");
        Sdk.waitFor("uploads", () -> !server.events("e").isEmpty());
        assertEquals(1, server.events("_CI").size());
        assertTrue(Sdk.prefs().getLong("sp_key_last_checkin_time", 0) > lastStart);
    }
}
