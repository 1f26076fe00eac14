package com.norbelor.sdk;

import android.content.Context;
import android.os.Build;

import com.norbelor.pay.HolaPay;
import com.norbelor.payment.report.PaymentLogger;
import com.zaltavik.analysis.controller.AnalysisController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HolaPayTest extends HolaTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void everyPaymentFormIsReportedWithTheDeviceId() throws Exception {
        try {
            HolaPay.logPayment("acc", "{}", "sig");
            fail("no context before init");
        } catch (IllegalArgumentException expected) {
        }
        Context none = null;
        assertFalse(HolaPay.logPayment(none, "acc", "{}", "sig"));
        assertFalse(HolaPay.logPaymentWithServer(none, "acc", "s1", "{}", "sig"));
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        PaymentLogger.getInstance().setReportListener((eid, msg) -> steps.add(eid));
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        await(() -> AnalysisController.getInstance().getConfig().deviceId != null);
        assertTrue(HolaPay.logPaymentWithServer(app, "a1", "s1", "{\"o\":1}", "sig1"));
        assertTrue(HolaPay.logPaymentWithServer("a2", "s2", "{\"o\":2}", "sig2"));
        assertTrue(HolaPay.logPayment(app, "a3", "game", "{\"o\":3}", "sig3"));
        assertTrue(HolaPay.logPayment(app, "a4", "{\"o\":4}", "sig4"));
        assertTrue(HolaPay.logPayment("a5", "{\"o\":5}", "sig5"));
        await(() -> Collections.frequency(steps, "aly_paylog_finish_ok") == 5);
        List<Map<String, String>> sent = server.params(ReplacementServer.PAYMENT);
        assertEquals(5, sent.size());
        for (Map<String, String> p : sent) {
            String n = p.get("cp_player_id").substring(1);
            assertEquals("{\"o\":" + n + "}", p.get("original"));
            assertEquals("sig" + n, p.get("signature"));
            assertEquals(AnalysisController.getInstance().getConfig().deviceId, p.get("device_id"));
            assertEquals(PRODUCT, p.get("product_id"));
            assertEquals(n.equals("1") || n.equals("2") ? "s" + n : null, p.get("server"));
            JSONObject info = new JSONObject(p.get("device_info"));
            assertEquals(Build.MODEL, info.getString("product_model"));
            assertTrue(info.getString("resolution").matches("\\d+x\\d+"));
        }
        assertEquals(5, Collections.frequency(steps, "aly_paylog_call"));
        assertTrue(Collections.frequency(steps, "aly_paylog_start") >= 5);
    }
}
