package com.zaltavik.unity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.sdk.Sdk;
import com.zaltavik.sdk.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Unity initialises the SDK through UPTraceProxy, its calls reach the SDK, the results come back
 * through the player's send-message method, and the time between resume and pause is reported.
 */
public class UPTraceProxyTest extends ServerTestBase {

    @Test
    public void unityDrivesTheSdk() throws Exception {
        server.setSecret(ConfigKeys.SECRET_KEY);
        Robolectric.buildActivity(UnityPlayerActivity.class).create();
        UPTraceProxy.initTrace("GameRoot", "OnSdkMessage", Sdk.PRODUCT, Sdk.CHANNEL, 0);
        Sdk.waitFor("user id", () -> UPTraceProxy.getUserId() != null);

        // A pass-through: the event reaches the SDK's event log.
        UPTraceProxy.logMap("level_up", "{\"array\":[{\"k\":\"lv\",\"v\":\"3\"}]}");
        Sdk.waitFor("level_up", () -> !server.events("level_up").isEmpty());
        assertEquals("3", server.events("level_up").get(0).valueMaps().get(0).get("lv"));

        // A result comes back to the game object and method given to initTrace.
        UPTraceProxy.getPayUserLayer();
        Sdk.waitFor("callback", () -> !UnityPlayer.sentMessages.isEmpty());
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("GameRoot", sent[0]);
        assertEquals("OnSdkMessage", sent[1]);
        assertEquals("OnPayUserLayerSuccess", new JSONObject(sent[2]).getString("function"));
        assertEquals("non_payer", new JSONObject(sent[2]).getString("value"));

        // Each span between resume (or initReport) and pause is reported, also without a game id;
        // a resume while a span runs does not restart it. (The SDK skips a table scan that comes
        // within 12 ms of the last one, hence the sleeps before each event.)
        UPTraceProxy.initReport("kids", "eu", null, "g1a");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Thread.sleep(50);
        UPTraceProxy.onAppPause();
        Sdk.waitFor("first span", () -> server.events("duration").size() == 1);
        UPTraceProxy.onAppResume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        UPTraceProxy.onAppResume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(50);
        UPTraceProxy.onAppPause();
        Sdk.waitFor("second span", () -> server.events("duration").size() == 2);
        Map<String, String> first = server.events("duration").get(0).valueMaps().get(0);
        assertEquals("kids", first.get("children"));
        assertEquals("g1a", first.get("subGameID"));
        assertEquals("5000", first.get("duration"));
        assertEquals("2000", server.events("duration").get(1).valueMaps().get(0).get("duration"));
    }
}
