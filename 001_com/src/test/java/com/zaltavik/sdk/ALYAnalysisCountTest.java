/*
 * Calls each count form, with and without a Context, once after a zone init, waits until the
 * server has three coin events, then checks each one's type code and value.
 */
package com.zaltavik.sdk;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

/** Every count call is one count event with the value "1" (here after initWithZone). */
public class ALYAnalysisCountTest extends ServerTestBase {
    @Test
    public void eachCountIsOneEvent() throws Exception {
        ALYAnalysis.initWithZone(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL, 1);
        ALYAnalysis.count("coin");
        ALYAnalysis.count(Sdk.context(), "coin");
        ALYAnalysis.count("coin");

        // Polls until exactly three coin events have arrived; fewer within 20 s fails the test.
        Sdk.waitFor("uploads", () -> server.events("coin").size() == 3);
        for (ReplacementServer.Event event : server.events("coin")) {
            assertEquals(6, event.type);
            assertEquals("1", event.value);
        }
    }
}
