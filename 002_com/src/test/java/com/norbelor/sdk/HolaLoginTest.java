package com.norbelor.sdk;

import com.norbelor.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

public class HolaLoginTest extends HolaTestBase {

    @Test
    public void everyLoginIsLoggedAndRecordedAsGib() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        LoginManager.getInstance().guestLogin("g1");
        LoginManager.getInstance().facebookLogin("f1", "fb-open", "fb-token");
        LoginManager.getInstance().twitterLogin("t1", "tw-info");
        LoginManager.getInstance().portalLogin("p1", "portal-9");
        await(() -> server.events("GIB").stream().filter(e -> e.value.contains("S:1")).count() == 4);
        Map<String, Map<String, String>> byType = new HashMap<>();
        for (Map<String, String> p : server.params(ReplacementServer.LOGIN_LOG)) {
            byType.put(p.get("thirdPartyName"), p);
            assertEquals(HolaAnalysis.getUserId(), p.get("staToken"));
            assertEquals(app.getPackageName(), p.get("packageName"));
        }
        assertEquals(4, byType.size());
        assertEquals("g1", byType.get("guest").get("gameAccountId"));
        assertEquals("fb-token", byType.get("facebook").get("thirdPartyToken"));
        assertEquals("t1", byType.get("twitter").get("gameAccountId"));
        assertEquals("tw-info", byType.get("twitter").get("thirdPartyToken"));
        assertEquals("portal-9", byType.get("portal").get("thirdPartyToken"));
    }
}
