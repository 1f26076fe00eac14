package com.zaltavik.unity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.sdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

/**
 * Example: Unity's side of the bridge. The game's activity runs, then the game calls UPTraceProxy
 * as its C# scripts would, against the replacement server; prints what the Unity player stand-in
 * received. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void run() throws Exception {
        System.setProperty("stub.advertisingId", "example-gaid-1");
        ReplacementServer server = new ReplacementServer();
        server.setSecret(ConfigKeys.SECRET_KEY);
        server.start();
        try {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            UPTraceProxy.initTrace("SdkBridge", "OnSdkMessage", "demo_product", "google_play", 0);
            UPTraceProxy.logMap("level_up", "{\"array\":[{\"k\":\"level\",\"v\":\"7\"}]}");
            UPTraceProxy.getPayUserLayer();
            Sdk.waitFor("a message to Unity", () -> !UnityPlayer.sentMessages.isEmpty());
            Sdk.waitFor("the event upload", () -> !server.events("level_up").isEmpty());
            System.out.println("user id from the server: " + UPTraceProxy.getUserId());
            System.out.println("server stored level_up: " + server.events("level_up").get(0).value);
            for (String[] message : UnityPlayer.sentMessages) {
                System.out.println("Unity received: " + message[0] + "." + message[1] + "(" + message[2] + ")");
            }
        } finally {
            server.stop();
        }
    }
}
