package com.zaltavik.sdk;

import org.junit.Test;

import java.util.List;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Uploads go in batches and an acknowledged batch leaves the table; a batch that fails is put
 * back (sendable, failure counted) and goes out with the next upload 20 s later.
 */
public class EventUploadTest extends ServerTestBase {
    @Test
    public void acknowledgedRowsGoFailedRowsComeBack() throws Exception {
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("user id", () -> ALYAnalysis.getUserId() != null);
        for (int i = 0; i < 30; i++) {
            ALYAnalysis.log("batch", String.valueOf(i));
        }
        Sdk.waitFor("batch uploaded", () -> server.events("batch").size() == 30 && Sdk.rows().isEmpty());
        assertTrue(server.requests(ReplacementServer.EVENTS).size() < 10);

        server.stop();
        ALYAnalysis.log("lost");
        Sdk.waitFor("failed row put back", () -> Sdk.rows().equals(List.of("lost|1|1")));
        long failedAt = System.currentTimeMillis();
        server.start();
        ALYAnalysis.log("early");
        Sdk.waitFor("early uploaded", () -> !server.events("early").isEmpty());
        assertTrue(server.events("lost").isEmpty());

        Thread.sleep(Math.max(0, failedAt + 20_500 - System.currentTimeMillis()));
        ALYAnalysis.log("later");
        Sdk.waitFor("retry uploaded", () -> !server.events("later").isEmpty() && Sdk.rows().isEmpty());
        assertEquals(1, server.events("lost").size());
    }
}
