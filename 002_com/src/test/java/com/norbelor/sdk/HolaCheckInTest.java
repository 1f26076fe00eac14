/*
 * Checks that the "_CI" check-in event waits until the stored last check-in time is far enough in
 * the past, and that it is then sent once. Its value is the send time, which is also stored back.
 */
package com.norbelor.sdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HolaCheckInTest extends HolaTestBase {

    @Test
    public void checkInFollowsSixHoursAfterTheLastOne() throws Exception {
        long due = System.currentTimeMillis() + 3000;
        // The last check-in is placed 21595000 ms (six hours less five seconds) before due. Events
        // logged before due must carry no "_CI", and the ones logged after it must bring exactly
        // one.
        prefs().edit().putLong("sp_key_last_checkin_time", due - 21595000L).commit();
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        await(() -> HolaAnalysis.getUserId() != null);
        HolaAnalysis.log("early");
        await(() -> !server.events("early").isEmpty());
        assertTrue(server.events("_CI").isEmpty());
        // Sleeps until 100 ms past due, so the next log happens after the check-in falls due.
        Thread.sleep(Math.max(0, due + 100 - System.currentTimeMillis()));
        HolaAnalysis.log("late");
        HolaAnalysis.log("later");
        await(() -> !server.events("later").isEmpty() && !server.events("late").isEmpty());
        assertEquals(1, server.events("_CI").size());
        long sent = Long.parseLong(server.events("_CI").get(0).value);
        assertTrue(sent >= due);
        // The stored time and the sent value come from the same check-in, so they differ by less
        // than a second.
        assertTrue(prefs().getLong("sp_key_last_checkin_time", 0) - sent < 1000);
    }
}
