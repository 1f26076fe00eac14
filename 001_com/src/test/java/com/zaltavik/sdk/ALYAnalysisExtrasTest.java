/*
 * Shows how extras build up: two setExtra calls merge into one map, a change made through
 * getExtraMap appears on the next event, and clearExtra leaves it empty.
 */
package com.zaltavik.sdk;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The extras ride on every event until they are cleared; getExtraMap is the live map. */
public class ALYAnalysisExtrasTest extends ServerTestBase {
    @Test
    public void extrasRideOnEveryEvent() throws Exception {
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Map<String, String> extras = new HashMap<>();
        extras.put("vip", "1");
        ALYAnalysis.setExtra(extras);
        ALYAnalysis.setExtra(Sdk.context(), Collections.singletonMap("lvl", "7"));
        ALYAnalysis.log("first");
        // Writing into the returned map changes the extras the next event carries.
        ALYAnalysis.getExtraMap().put("zone", "eu");
        ALYAnalysis.count("second");
        ALYAnalysis.clearExtra();
        ALYAnalysis.log("third");

        Sdk.waitFor("uploads", () -> !server.events("third").isEmpty());
        // The expected map is extended step by step to match the extras each event had when it was
        // logged.
        extras.put("lvl", "7");
        assertEquals(extras, server.events("first").get(0).extrasMap());
        extras.put("zone", "eu");
        assertEquals(extras, server.events("second").get(0).extrasMap());
        assertEquals("", server.events("third").get(0).extras);
        assertEquals(0, ALYAnalysis.getExtraMap().size());
    }
}
