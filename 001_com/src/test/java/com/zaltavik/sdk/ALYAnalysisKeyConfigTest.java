package com.zaltavik.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A4: keys the server's key config closes, and invalid keys, are not recorded. */
@RunWith(RobolectricTestRunner.class)
public class ALYAnalysisKeyConfigTest {
    private final ReplacementServer server = new ReplacementServer();

    @Before
    public void setUp() throws Exception {
        server.setKeyConfig(Sdk.PRODUCT, "{\"config_ver\":\"3\",\"keys\":{\"closed\":{\"open\":\"0\"},\"opened\":{\"open\":\"1\"}}}");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void closedAndInvalidKeysAreDropped() throws Exception {
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("key config file", () -> {
            String[] files = Sdk.context().getFilesDir().list((dir, name) -> name.startsWith("config_json_"));
            return files != null && files.length == 1;
        });
        ALYAnalysis.log("closed");
        ALYAnalysis.log("opened");
        ALYAnalysis.log("unlisted", "x");
        ALYAnalysis.count("bad\tkey");
        ALYAnalysis.log("last");

        Sdk.waitFor("uploads", () -> !server.events("last").isEmpty());
        assertTrue(server.events("closed").isEmpty());
        assertTrue(server.events("bad\tkey").isEmpty());
        assertEquals(1, server.events("opened").size());
        assertEquals(1, server.events("unlisted").size());
    }
}
