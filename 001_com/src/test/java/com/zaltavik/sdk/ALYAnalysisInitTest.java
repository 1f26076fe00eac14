package com.zaltavik.sdk;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

/**
 * Init gets the user id from the server (to the listener and the preferences), fetches the key
 * config, and the session start and user id events reach the server and leave the event table.
 */
public class ALYAnalysisInitTest extends ServerTestBase {
    @Test
    public void initGetsTheUserIdFromTheServer() throws Exception {
        AtomicReference<String> userId = new AtomicReference<>();
        ALYAnalysis.registGetUserIdListener(userId::set);

        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("user id", () -> userId.get() != null);

        assertEquals(server.userId(ALYAnalysis.getDid(Sdk.context()), Sdk.PRODUCT), userId.get());
        assertEquals(userId.get(), ALYAnalysis.getUserId());
        assertEquals(userId.get(), Sdk.prefs().getString("userId", null));
        assertEquals(Sdk.PRODUCT, server.params(ReplacementServer.BASIC).get(0).get("product_id"));
        Sdk.waitFor("uploads", () -> server.events("UID").size() == 1 && server.events("_CI").size() == 1);
        assertEquals("1", server.events("UID").get(0).value);
        assertEquals(userId.get(), server.events("_CI").get(0).userId());
        Sdk.waitFor("empty table", () -> Sdk.rows().isEmpty());
    }
}
