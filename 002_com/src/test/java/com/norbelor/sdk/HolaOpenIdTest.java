package com.norbelor.sdk;

import stubserver.ReplacementServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HolaOpenIdTest extends HolaTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void openIdIsOnePerInstallAndSent() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        String openId = HolaAnalysis.getOpenId(app);
        assertFalse(openId.isEmpty());
        assertEquals(openId, HolaAnalysis.getOpenId(app));
        assertEquals(openId, HolaAnalysis.getOpenId());
        await(() -> HolaAnalysis.getUserId() != null);
        assertEquals(openId, server.params(ReplacementServer.USER_ID).get(0).get("open_id"));
    }
}
