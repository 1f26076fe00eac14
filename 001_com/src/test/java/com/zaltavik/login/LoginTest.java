/*
 * Calls each ALYLogin entry point in turn and inspects the login trace form that the replacement
 * server captured for it. It then checks the login result events the server stored under the key
 * "GIB". Each login is paired with its form by index: login records the form count before the call
 * and returns the form appended after it. Result events are reduced to "type=flag" strings, so a
 * success reads "guest=1" and a failure reads "refused=0".
 */
package com.zaltavik.login;

import android.util.Base64;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;
import com.zaltavik.sdk.ServerTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every ALYLogin method sends the login trace with the user id, and the login result event
 * follows the server's answer (a success only when the server accepts the login).
 */
public class LoginTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        System.setProperty("stub.advertisingId", "gaid-1");
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
    }

    /** Runs the login and returns the form the server received for it. */
    private Map<String, String> login(Runnable login) throws Exception {
        // The count is both the size to wait past and the index of the new form, which holds only
        // while logins run one at a time.
        int before = server.params(ReplacementServer.LOGIN_TRACE).size();
        login.run();
        Sdk.waitFor("login trace", () -> server.params(ReplacementServer.LOGIN_TRACE).size() > before);
        return server.params(ReplacementServer.LOGIN_TRACE).get(before);
    }

    /**
     * Checks the four fields every login form carries; staToken must equal the SDK's user id.
     */
    private void assertLogin(Map<String, String> form, String type, String account, String token) {
        assertEquals(type, form.get("thirdPartyName"));
        assertEquals(account, form.get("gameAccountId"));
        assertEquals(token, form.get("thirdPartyToken"));
        assertEquals(ALYAnalysis.getUserId(), form.get("staToken"));
    }

    /** The login result events stored by the server, as "type=success flag". */
    private List<String> results() {
        // The first value map of each stored event gives the login type under "M" and the success
        // flag under "S".
        return server.events("GIB").stream().map(e -> e.valueMaps().get(0).get("M") + "=" + e.valueMaps().get(0).get("S")).toList();
    }

    @Test
    public void everyLoginIsTracedAndItsResultLogged() throws Exception {
        // Guest logins send an empty third-party token.
        assertLogin(login(() -> ALYLogin.guestLogin(Sdk.context(), "p1")), "guest", "p1", "");
        assertLogin(login(() -> ALYLogin.guestLogin("p2")), "guest", "p2", "");
        assertLogin(login(() -> ALYLogin.commonLogin("mail", "p3", "t3")), "mail", "p3", "t3");
        // Extra map entries, here "lv", arrive as fields of their own in the form.
        Map<String, String> form = login(() -> ALYLogin.commonLogin("phone", "p4", "t4", Collections.singletonMap("lv", "9")));
        assertLogin(form, "phone", "p4", "t4");
        assertEquals("9", form.get("lv"));
        // Huawei forms carry a Base64 JSON token; the zone argument is what appears as
        // gameAccountId.
        form = login(() -> ALYLogin.huaWeiLoginNonAuth("app", "cp", "zone1", "p5"));
        assertEquals("p5", huaweiToken(form, "zone1").getString("playerId"));
        form = login(() -> ALYLogin.huaWeiLogin("app", "cp", "zone2", "p6", "sig", "12", "1700", "Six"));
        assertEquals("sig", huaweiToken(form, "zone2").getString("playerSSign"));
        assertLogin(login(() -> ALYLogin.facebookLogin(Sdk.context(), "p7", "o7", "fb7")), "facebook", "p7", "fb7");
        assertLogin(login(() -> ALYLogin.facebookLogin("p8", "o8", "fb8")), "facebook", "p8", "fb8");
        // With a token, the Twitter third-party token is JSON that includes it; with null, as in
        // the next call, the JSON holds only id and name.
        form = login(() -> ALYLogin.twitterLogin(Sdk.context(), "p9", 9L, "n9", "tw9"));
        assertEquals("tw9", new JSONObject(form.get("thirdPartyToken")).getString("token"));
        assertLogin(login(() -> ALYLogin.twitterLogin("p10", 10L, "n10", null)), "twitter", "p10", "{\"id\":10,\"name\":\"n10\"}");
        assertLogin(login(() -> ALYLogin.portalLogin(Sdk.context(), "p11", "portal11")), "portal", "p11", "portal11");
        assertLogin(login(() -> ALYLogin.portalLogin("p12", "portal12")), "portal", "p12", "portal12");
        // The second argument becomes the account, and the ggid argument is sent as its own field.
        form = login(() -> ALYLogin.loginWithAASDK("aa", "p13", "gg13", "t13", Collections.singletonMap("x", "y")));
        assertLogin(form, "aa", "p13", "t13");
        assertEquals("gg13", form.get("ggid"));

        // Result events arrive after the forms, so each type is waited for separately.
        for (String type : new String[]{"guest", "mail", "phone", "huawei", "facebook", "twitter", "portal", "aa"}) {
            Sdk.waitFor(type + " result", () -> results().contains(type + "=1"));
        }

        // None of the accepted logins produced a failed result.
        assertTrue(results().stream().noneMatch(result -> result.endsWith("=0")));

        // A login the server refuses: one failed result after the answer, no success.
        login(() -> ALYLogin.commonLogin("refused", "", "t0"));
        Sdk.waitFor("failed result", () -> results().contains("refused=0"));
        // Gives a late second result for the refused login time to arrive before the check that
        // only one exists.
        Thread.sleep(500);
        assertEquals(Collections.singletonList("refused=0"), results().stream().filter(result -> result.startsWith("refused")).toList());
    }

    /**
     * The token is compared with itself, so only the type, account and staToken are really checked
     * here.
     */
    private JSONObject huaweiToken(Map<String, String> form, String account) throws Exception {
        assertLogin(form, "huawei", account, form.get("thirdPartyToken"));
        return new JSONObject(new String(Base64.decode(form.get("thirdPartyToken"), Base64.DEFAULT), "UTF-8"));
    }
}
