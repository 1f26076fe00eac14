package com.zaltavik.analysis.basicdata;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A11-A14: conversion data, pay-user layer, ad-user layer and AF id reach the server, and its
 * answers come back to the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRequestsTest {
    private final ReplacementServer server = new ReplacementServer();

    /** Hears every data listener; "ok:" or "fail:" before what it was given. */
    static class Result implements AFConversionDataResultListener, PayUserLayerDataListener, UserAdLayerDataListener {
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

        public void onSuccess(String data) {
            answers.add("ok:" + data);
        }

        public void onFail(String msg) {
            answers.add("fail:" + msg);
        }

        String await() throws InterruptedException {
            String answer = answers.poll(20, TimeUnit.SECONDS);
            assertTrue("no answer", answer != null);
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("stub.advertisingId", "gaid-1");
        server.setSecret(ConfigKeys.SECRET_KEY);
        server.start();
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("user id", () -> ALYAnalysis.getUserId() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void conversionDataGivesItsStatusAndTheAdLayer() throws Exception {
        Result result = new Result();
        ALYAnalysis.getConversionData(Collections.singletonMap("af_status", (Object) "Non-organic"), result);
        assertEquals("ok:Non-organic", result.await());
        ReplacementServer.Request request = server.requests(ReplacementServer.CONVERSION).get(0);
        assertEquals(ALYAnalysis.getUserId(), request.params.get("token"));
        assertEquals("gaid-1", request.params.get("gaid"));
        assertEquals("Non-organic", new JSONObject(ReplacementServer.decode(request.body)).getString("af_status"));

        ALYAnalysis.getUserAdLayerData(result);
        assertEquals("ok:ad_user", result.await());
    }

    @Test
    public void payUserLayerAndAfId() throws Exception {
        Result result = new Result();
        ALYAnalysis.getPayUserLayerData(result);
        assertEquals("ok:non_payer", result.await());
        assertEquals(ALYAnalysis.getUserId(), server.params(ReplacementServer.PAY_USER_LAYER).get(0).get("token"));

        ALYAnalysis.setAFId("af-1");
        Sdk.waitFor("afid", () -> !server.params(ReplacementServer.AFID).isEmpty());
        Map<String, String> afid = server.params(ReplacementServer.AFID).get(0);
        assertEquals("af-1", afid.get("pf"));
        assertEquals(ALYAnalysis.getUserId(), afid.get("token"));
        assertEquals(Sdk.PRODUCT, afid.get("pid"));
    }

    @Test
    public void refusedRequestsAndErrorAnswers() throws Exception {
        Result result = new Result();
        ALYAnalysis.getConversionData("", result);
        ALYAnalysis.getConversionData("{\"media_source\":\"x\"}", result);
        ALYAnalysis.getConversionData("{\"af_status\":\"Organic\"}", null);
        ALYAnalysis.getPayUserLayerData(null);
        ALYAnalysis.getUserAdLayerData(null);

        server.setSecret("another secret");
        ALYAnalysis.getPayUserLayerData(result);
        assertEquals("fail:error code in json : 401", result.await());
        ALYAnalysis.getUserAdLayerData(result);
        assertEquals("fail:error code in json : 401", result.await());
        assertTrue(server.requests(ReplacementServer.CONVERSION).isEmpty());
        assertEquals(1, server.requests(ReplacementServer.PAY_USER_LAYER).size());
        assertEquals(1, server.requests(ReplacementServer.AD_USER_LAYER).size());
        assertTrue(result.answers.isEmpty());
    }
}
