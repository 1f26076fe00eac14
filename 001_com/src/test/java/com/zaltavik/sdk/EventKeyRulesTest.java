/*
 * Calls isKeyEnabled directly: first the format checks on length and characters, then how
 * applyRemoteConfig opens and closes keys and how a later config replaces an earlier one.
 */
package com.zaltavik.sdk;

import com.zaltavik.analysis.controller.AnalysisController;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules every event key passes: 1..128 printable ASCII characters, and the remote key config. */
public class EventKeyRulesTest extends ServerTestBase {
    private final AnalysisController controller = AnalysisController.getInstance();

    @Test
    public void keyValidity() {
        assertTrue(controller.isKeyEnabled("a".repeat(128)));
        assertFalse(controller.isKeyEnabled("a".repeat(129)));
        assertFalse(controller.isKeyEnabled(""));
        assertFalse(controller.isKeyEnabled(null));
        // Space and ~ are the ends of the accepted range; 0x1f and 0x7f, just outside it, fail.
        assertTrue(controller.isKeyEnabled(" ;~"));
        assertFalse(controller.isKeyEnabled("a\u001f"));
        assertFalse(controller.isKeyEnabled("a\u007f"));
    }

    @Test
    public void remoteKeyConfig() throws Exception {
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("cached config read", () -> !server.requests(ReplacementServer.BASIC).isEmpty());

        // Here keys is a JSON string holding the object; a listed key without open counts as
        // closed, and an unlisted key stays open.
        controller.applyRemoteConfig("{\"config_ver\":\"1\",\"keys\":\"{\\\"on\\\":{\\\"open\\\":\\\"1\\\"},\\\"off\\\":{\\\"open\\\":\\\"0\\\"},\\\"bare\\\":{}}\"}");
        assertTrue(controller.isKeyEnabled("on"));
        assertFalse(controller.isKeyEnabled("off"));
        assertFalse(controller.isKeyEnabled("bare"));
        assertTrue(controller.isKeyEnabled("unlisted"));

        // The text null keeps the previous config, so off stays closed.
        controller.applyRemoteConfig("null");
        assertFalse(controller.isKeyEnabled("off"));
        // The new config replaces the old one: off, no longer listed, is open again.
        controller.applyRemoteConfig("{\"config_ver\":\"2\",\"keys\":{\"on\":{\"open\":\"0\"}}}");
        assertFalse(controller.isKeyEnabled("on"));
        assertTrue(controller.isKeyEnabled("off"));
    }
}
