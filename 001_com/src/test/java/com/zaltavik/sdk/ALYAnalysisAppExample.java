/*
 * Runs a sample launcher activity under Robolectric against a ReplacementServer that the test
 * starts itself. The activity's onCreate makes the SDK calls. The user id and the layer answer
 * come back through listeners into two static references, which the test polls with Sdk.waitFor
 * before printing the user id, each event the server stored, and the layer.
 */
package com.zaltavik.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.strings.ConfigKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ReplacementServer;

/**
 * Example: an app's activity starts ALYAnalysis, logs events and asks for its pay-user layer,
 * against the replacement server; prints what came back. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ALYAnalysisAppExample {
    /**
     * Static so that the activity Robolectric creates and the test share them; each stays null
     * until its callback fires.
     */
    static final AtomicReference<String> userId = new AtomicReference<>();
    static final AtomicReference<String> layer = new AtomicReference<>();

    /** What an app does in its launcher activity. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Init comes first; the listener registration, logs and layer request follow it.
            ALYAnalysis.init(this, "demo_product", "google_play");
            ALYAnalysis.registGetUserIdListener(userId::set);
            Map<String, String> item = Collections.singletonMap("item", "sword");
            // Logs the four shapes an event can take: id only, id with text, id with a map, and id
            // with a list of maps.
            ALYAnalysis.log("level_start");
            ALYAnalysis.log("level_end", "stage 3");
            ALYAnalysis.log("shop_buy", item);
            ALYAnalysis.log("loot", Arrays.asList(item, Collections.singletonMap("item", "shield")));
            // The test waits on this counter's event on the server as its sign that uploads got
            // through.
            ALYAnalysis.count("daily_login");
            ALYAnalysis.getPayUserLayerData(new PayUserLayerDataListener() {
                @Override
                public void onSuccess(String data) {
                    layer.set(data);
                }

                @Override
                public void onFail(String msg) {
                    // A failure also sets the value, so the wait for the layer ends either way and
                    // the message is printed.
                    layer.set("failed: " + msg);
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        System.setProperty("stub.advertisingId", "example-gaid-1");
        ReplacementServer server = new ReplacementServer();
        // The server checks request signatures against the SDK's secret.
        server.setSecret(ConfigKeys.SECRET_KEY);
        server.start();
        try {
            // setup drives the activity through creation, which runs onCreate and so starts the
            // SDK.
            Robolectric.buildActivity(GameActivity.class).setup();
            Sdk.waitFor("user id", () -> userId.get() != null);
            Sdk.waitFor("layer and uploads", () -> layer.get() != null && !server.events("daily_login").isEmpty());
            System.out.println("user id from the server: " + userId.get());
            for (ReplacementServer.Event event : server.events()) {
                System.out.println("server stored event: " + event.key + " (type " + event.type + ") " + event.value);
            }
            System.out.println("pay-user layer: " + layer.get());
        } finally {
            server.stop();
        }
    }
}
