/*
 * Sets a known Android id, reads the open id before init, then checks both against what the first
 * user id request sent and what the SDK reports afterwards.
 */
package com.zaltavik.sdk;

import android.provider.Settings;

import com.zaltavik.analysis.sdk.api.AlySdk;

import org.junit.Test;

import java.util.Map;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The open id, aid and did an app reads are the ones the SDK keeps and sends (here after
 * AlySdk.initForeignNoDelegate).
 */
public class ALYAnalysisIdsTest extends ServerTestBase {
    @Test
    public void idsAreTheOnesSent() throws Exception {
        // Gives Robolectric a known Android id, so getAid has a value to compare.
        Settings.Secure.putString(Sdk.context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Read before init, so the id sent later must be this same one.
        String openId = ALYAnalysis.getOpenId(Sdk.context());
        assertFalse(openId.isEmpty());
        AlySdk.initForeignNoDelegate(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("user id", () -> ALYAnalysis.getUserId() != null);

        Map<String, String> request = server.params(ReplacementServer.USER_ID).get(0);
        assertEquals(openId, request.get("open_id"));
        assertEquals(openId, ALYAnalysis.getOpenId());
        assertEquals("a1b2c3", ALYAnalysis.getAid(Sdk.context()));
        assertEquals(request.get("device_id"), ALYAnalysis.getDid(Sdk.context()));
    }
}
