/*
 * Makes one login of each kind and checks that each is posted to the login log, carrying the user
 * id and package name, and is recorded as a GIB event with S:1. It then repeats a guest login
 * twice while offline and checks that only one request for it reaches the server once the network
 * is back.
 */
package com.norbelor.sdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbelor.login.LoginManager;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HolaLoginTest extends HolaTestBase {

    @Test
    public void everyLoginIsLoggedAndRecordedAsGib() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        LoginManager.getInstance().guestLogin("g1");
        LoginManager.getInstance().facebookLogin("f1", "fb-open", "fb-token");
        LoginManager.getInstance().twitterLogin("t1", "tw-info");
        LoginManager.getInstance().portalLogin("p1", "portal-9");
        // Each successful login adds one GIB event whose value contains "S:1", so four means all
        // four logins succeeded.
        await(() -> server.events("GIB").stream().filter(e -> e.value.contains("S:1")).count() == 4);
        assertEquals(4, server.events("GIB").size());
        Map<String, Map<String, String>> byType = new HashMap<>();
        for (Map<String, String> p : server.params(ReplacementServer.LOGIN_LOG)) {
            // The requests are keyed by thirdPartyName, so a size of four shows one request per
            // kind.
            byType.put(p.get("thirdPartyName"), p);
            assertEquals(HolaAnalysis.getUserId(), p.get("staToken"));
            assertEquals(app.getPackageName(), p.get("packageName"));
        }
        assertEquals(4, byType.size());
        assertEquals("g1", byType.get("guest").get("gameAccountId"));
        assertEquals("fb-token", byType.get("facebook").get("thirdPartyToken"));
        assertEquals("t1", byType.get("twitter").get("gameAccountId"));
        // For twitter, the second argument is sent as the token, while the first is the account
        // id.
        assertEquals("tw-info", byType.get("twitter").get("thirdPartyToken"));
        assertEquals("portal-9", byType.get("portal").get("thirdPartyToken"));
        // A login repeated while offline is sent once when the network is back.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is saved here so it can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginManager.getInstance().guestLogin("g2");
        LoginManager.getInstance().guestLogin("g2");
        // Running the handler's queued tasks makes sure both offline logins are handled before the
        // network returns.
        shadowOf(AnalysisController.getInstance().getHandler().getLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(online);
        // onReceive is called directly to stand in for the connectivity broadcast; the intent is
        // null.
        NetworkMonitor.getInstance().onReceive(app, null);
        await(() -> server.events("GIB").size() > 4);
        // The pause gives a second send time to arrive, so the count of one is meaningful.
        Thread.sleep(500);
        assertEquals(1, server.params(ReplacementServer.LOGIN_LOG).stream().filter(p -> "g2".equals(p.get("gameAccountId"))).count());
    }
}
