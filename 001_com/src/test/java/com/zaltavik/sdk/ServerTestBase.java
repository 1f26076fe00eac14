/*
 * Subclasses reach the server through the protected field, to set its replies and read what it
 * received.
 */
package com.zaltavik.sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

/** Runs each test against a fresh replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected final ReplacementServer server = new ReplacementServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        // Runs even when the test fails, so no server is left running.
        server.stop();
    }
}
