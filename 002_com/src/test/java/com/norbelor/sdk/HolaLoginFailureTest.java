package com.norbelor.sdk;

import com.norbelor.login.LoginManager;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

public class HolaLoginFailureTest extends HolaTestBase {

    @Test
    public void aRefusedLoginIsSentFiveTimesThenGivenUp() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        LoginManager.getInstance().guestLogin("");
        // Each failed send is followed by a GIB event with S=0, the last one when it is given up.
        await(() -> server.events("GIB").stream().filter(e -> e.value.contains("S:0")).count() == 5);
        Thread.sleep(500);
        assertEquals(5, server.requests(ReplacementServer.LOGIN_LOG).size());
        assertEquals(5, server.events("GIB").size());
    }
}
