/*
 * A Robolectric run that shows how an app uses the SDK. The activity's onCreate starts
 * HolaAnalysis, then logs events in three forms (bare, with a string, with a map), adds a count
 * and reports a Play purchase. The test waits until the replacement server holds the user id, the
 * daily_login event and a payment request, then prints what the server received. Nothing is
 * asserted; the output is for reading.
 */
package com.norbelor.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.norbelor.pay.HolaPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ReplacementServer;

/**
 * Example: an app's activity starts HolaAnalysis, logs events and a purchase, against the
 * replacement server; prints what came back. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class HolaAnalysisAppExample {
    /**
     * Static, so the activity that Robolectric creates and the test method share it. An
     * AtomicReference, because the listener may set it from a thread other than the test's.
     */
    static final AtomicReference<String> userId = new AtomicReference<>();

    /** What an app does in its launcher activity and after a Play purchase. */
    public static class ShopActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            HolaAnalysis.init(this, "demo_product", "google_play");
            // The method reference is the listener, so the first user id the SDK hands out lands
            // in userId.
            HolaAnalysis.registGetUserIdListener(userId::set);
            HolaAnalysis.log("tutorial_done");
            HolaAnalysis.log("level_end", "stage 3");
            HolaAnalysis.log("shop_buy", Collections.singletonMap("item", "gem_pack"));
            HolaAnalysis.count("daily_login");
            HolaPay.logPayment("player-42", "{\"orderId\":\"GPA.1234\",\"productId\":\"gem_pack\"}", "c2lnbmF0dXJl");
        }
    }

    @Test
    public void run() throws Exception {
        System.setProperty("stub.advertisingId", "example-gaid-1");
        ReplacementServer server = new ReplacementServer().start();
        try {
            // setup() drives the activity through onCreate, so every call below is made before the
            // wait starts.
            Robolectric.buildActivity(ShopActivity.class).setup();
            // The three conditions cover the user-id request, the event pipeline and the payment
            // path, so the printout holds all three.
            HolaTestBase.await(() -> userId.get() != null && !server.events("daily_login").isEmpty()
                    && !server.requests(ReplacementServer.PAYMENT).isEmpty());
            System.out.println("user id from the server: " + userId.get());
            for (ReplacementServer.Event event : server.events()) {
                System.out.println("server stored event: " + event.key + " (type " + event.type + ") " + event.value);
            }
            for (Map<String, String> payment : server.params(ReplacementServer.PAYMENT)) {
                System.out.println("server received payment: " + payment);
            }
        } finally {
            // Stopping in finally frees the server even when the wait fails.
            server.stop();
        }
    }
}
