/*
 * Has the server serve a key config, then checks which logged events arrive: a key marked open 0
 * sends nothing, while one marked open 1 and an unlisted one each arrive once.
 */
package com.zaltavik.sdk;

import com.zaltavik.analysis.controller.AnalysisController;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Keys the server's key config closes are not recorded. */
public class ALYAnalysisKeyConfigTest extends ServerTestBase {
    @Test
    public void closedKeysAreDropped() throws Exception {
        // Here keys is a JSON object, not a string holding one.
        server.setKeyConfig(Sdk.PRODUCT, "{\"config_ver\":\"3\",\"keys\":{\"closed\":{\"open\":\"0\"},\"opened\":{\"open\":\"1\"}}}");
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        // The config is applied on another thread; waiting here makes the logs below see it.
        Sdk.waitFor("key config", () -> !AnalysisController.getInstance().isKeyEnabled("closed"));
        ALYAnalysis.log("closed");
        ALYAnalysis.log("opened");
        ALYAnalysis.log("unlisted", "x");
        ALYAnalysis.log("last");

        Sdk.waitFor("uploads", () -> !server.events("last").isEmpty());
        assertTrue(server.events("closed").isEmpty());
        assertEquals(1, server.events("opened").size());
        assertEquals(1, server.events("unlisted").size());
    }
}
