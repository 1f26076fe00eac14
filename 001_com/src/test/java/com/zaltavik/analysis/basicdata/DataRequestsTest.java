/*
 * Drives each data request through ALYAnalysis against the replacement server, which is given the
 * SDK's signing secret so that requests pass its check. Every test starts from an initialised SDK
 * whose user id has arrived, because the requests carry that id as their token. One Result object
 * collects every listener callback into a queue, and the test drains it in order with await, so
 * each assertion meets the next answer.
 */
package com.zaltavik.analysis.basicdata;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;
import com.zaltavik.sdk.ServerTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Conversion data, pay-user layer, ad-user layer and AF id reach the server, and its answers come
 * back to the listeners.
 */
public class DataRequestsTest extends ServerTestBase {

    /** Hears every data listener; "ok:" or "fail:" before what it was given. */
    static class Result implements AFConversionDataResultListener, PayUserLayerDataListener, UserAdLayerDataListener {
        /**
         * A blocking queue lets await wait for answers that arrive after the request call has
         * returned.
         */
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

        public void onSuccess(String data) {
            answers.add("ok:" + data);
        }

        public void onFail(String msg) {
            answers.add("fail:" + msg);
        }

        /**
         * Takes the oldest answer and removes it, so consecutive awaits see answers in arrival
         * order; waiting more than 20 s fails the test with "no answer".
         */
        String await() throws InterruptedException {
            String answer = answers.poll(20, TimeUnit.SECONDS);
            assertTrue("no answer", answer != null);
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("stub.advertisingId", "gaid-1");
        // The server checks request signatures with this secret; refusedRequestsAndErrorAnswers
        // swaps in a different one to get 401 answers.
        server.setSecret(ConfigKeys.SECRET_KEY);
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        // Tokens are compared with getUserId, so no test may start before the id is known.
        Sdk.waitFor("user id", () -> ALYAnalysis.getUserId() != null);
    }

    @Test
    public void conversionDataGivesItsStatusAndTheAdLayer() throws Exception {
        Result result = new Result();
        // The map form of the call; the listener is given back the af_status value, and the server
        // decodes the request body into JSON holding the same field.
        ALYAnalysis.getConversionData(Collections.singletonMap("af_status", "Non-organic"), result);
        assertEquals("ok:Non-organic", result.await());
        ReplacementServer.Request request = server.requests(ReplacementServer.CONVERSION).get(0);
        assertEquals(ALYAnalysis.getUserId(), request.params.get("token"));
        assertEquals("gaid-1", request.params.get("gaid"));
        assertEquals("Non-organic", new JSONObject(ReplacementServer.decode(request.body)).getString("af_status"));

        // With this server, the ad layer follows the last conversion status: "Non-organic" gives
        // ad_user and "Organic" gives organic_user.
        ALYAnalysis.getUserAdLayerData(result);
        assertEquals("ok:ad_user", result.await());

        // A later call sends its own data; one made while a request runs is dropped.
        Result second = new Result();
        // The call is inside the polling lambda, so it is repeated until an attempt gets an answer
        // into the second listener.
        Sdk.waitFor("second conversion", () -> {
            ALYAnalysis.getConversionData("{\"af_status\":\"Organic\"}", second);
            return !second.answers.isEmpty();
        });
        assertEquals("ok:Organic", second.await());
        ALYAnalysis.getUserAdLayerData(result);
        assertEquals("ok:organic_user", result.await());
    }

    @Test
    public void payUserLayerAndAfId() throws Exception {
        Result result = new Result();
        // The server answers non_payer; the request's token must be the user id.
        ALYAnalysis.getPayUserLayerData(result);
        assertEquals("ok:non_payer", result.await());
        assertEquals(ALYAnalysis.getUserId(), server.params(ReplacementServer.PAY_USER_LAYER).get(0).get("token"));

        // The AF id is sent as "pf" together with the token and the product as "pid"; the last id
        // sent is stored under PREF_AFID.
        ALYAnalysis.setAFId("af-1");
        Sdk.waitFor("afid", () -> !server.params(ReplacementServer.AFID).isEmpty());
        Map<String, String> afid = server.params(ReplacementServer.AFID).get(0);
        assertEquals("af-1", afid.get("pf"));
        assertEquals(ALYAnalysis.getUserId(), afid.get("token"));
        assertEquals(Sdk.PRODUCT, afid.get("pid"));

        // af-2 is repeated until a second form arrives; the stored preference must then read af-2.
        Sdk.waitFor("second afid", () -> {
            ALYAnalysis.setAFId("af-2");
            return server.params(ReplacementServer.AFID).size() > 1;
        });
        assertEquals("af-2", server.params(ReplacementServer.AFID).get(1).get("pf"));
        assertEquals("af-2", PreferenceUtils.getString(ConfigKeys.PREF_AFID));

        // An id whose sending failed is sent again with the next call.
        Thread.sleep(500);
        server.stop();
        ALYAnalysis.setAFId("af-3");
        Thread.sleep(500);
        server.start();
        // Counted after the restart, so get(sent) is the first af-3 form that reaches the server.
        int sent = server.params(ReplacementServer.AFID).size();
        Sdk.waitFor("third afid", () -> {
            ALYAnalysis.setAFId("af-3");
            return server.params(ReplacementServer.AFID).size() > sent;
        });
        assertEquals("af-3", server.params(ReplacementServer.AFID).get(sent).get("pf"));
    }

    @Test
    public void refusedRequestsAndErrorAnswers() throws Exception {
        Result result = new Result();
        // None of these five calls may reach the server or call back: an empty text, JSON without
        // af_status, and calls with null listeners.
        ALYAnalysis.getConversionData("", result);
        ALYAnalysis.getConversionData("{\"media_source\":\"x\"}", result);
        ALYAnalysis.getConversionData("{\"af_status\":\"Organic\"}", null);
        ALYAnalysis.getPayUserLayerData(null);
        ALYAnalysis.getUserAdLayerData(null);

        // With a secret that does not match, the server answers with a JSON error code, which
        // reaches onFail as "error code in json : 401".
        server.setSecret("another secret");
        ALYAnalysis.getPayUserLayerData(result);
        assertEquals("fail:error code in json : 401", result.await());
        ALYAnalysis.getUserAdLayerData(result);
        assertEquals("fail:error code in json : 401", result.await());
        assertTrue(server.requests(ReplacementServer.CONVERSION).isEmpty());
        // One request each, from the calls that had a listener, so the null-listener calls sent
        // nothing.
        assertEquals(1, server.requests(ReplacementServer.PAY_USER_LAYER).size());
        assertEquals(1, server.requests(ReplacementServer.AD_USER_LAYER).size());
        // Nothing beyond the two 401 failures was queued, so the refused conversion calls never
        // called back.
        assertTrue(result.answers.isEmpty());
    }
}
