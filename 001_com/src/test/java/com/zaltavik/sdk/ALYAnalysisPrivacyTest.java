package com.zaltavik.sdk;

import com.zaltavik.analysis.sdk.api.AlySdk;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With privacy access disabled the user id request carries no device details, only the time
 * zone, and the switch is stored (here after AlySdk.initSdkWithFlag).
 */
public class ALYAnalysisPrivacyTest extends ServerTestBase {
    @Test
    public void noDeviceDetailsAreSent() throws Exception {
        ALYAnalysis.disableAccessPrivacyInformation();
        AlySdk.initSdkWithFlag(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL, true);
        Sdk.waitFor("user id", () -> ALYAnalysis.getUserId() != null);

        String deviceInfo = server.params(ReplacementServer.USER_ID).get(0).get("device_info");
        JSONObject json = new JSONObject(ReplacementServer.decode(deviceInfo));
        assertEquals(1, json.length());
        assertTrue(json.has("timezone"));
        assertEquals(1, Sdk.prefs().getInt("key_disable_access_privacy_info", 0));
    }
}
