package com.norbelor.sdk;

import java.util.Map;

import stubserver.ReplacementServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HolaPrivacyTest extends HolaTestBase {

    @Test
    public void privacySwitchKeepsDeviceDetailsOutOfTheUserIdRequest() throws Exception {
        HolaAnalysis.disableAccessPrivacyInformation();
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        await(() -> HolaAnalysis.getUserId() != null);
        Map<String, String> req = server.params(ReplacementServer.USER_ID).get(0);
        assertFalse(req.containsKey("device_info"));
        assertEquals(PRODUCT, req.get("product_id"));
        assertEquals(1, prefs().getInt("key_disable_access_privacy_info", 0));
    }
}
