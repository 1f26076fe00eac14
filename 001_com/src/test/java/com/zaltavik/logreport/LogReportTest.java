/*
 * Registers a progress listener on LogReportManager, starts the SDK and at once fires every
 * ZFLogReport overload. Each call uses its own account "aN", whose number also tags its original
 * and signature. The test then waits for seven purchase forms on the replacement server and keys
 * them by account to check the fields only some overloads send: server, extra_map and device_info.
 * The listener's step ids are counted last.
 */
package com.zaltavik.logreport;

import android.os.Build;

import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;
import com.zaltavik.sdk.ServerTestBase;
import com.zaltavik.zflog.ZFLogReport;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every ZFLogReport method sends the purchase report once the user id is known, and the
 * progress listener hears each step.
 */
public class LogReportTest extends ServerTestBase {

    @Test
    public void everyReportReachesTheServer() throws Exception {
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        // Set before init so steps from the earliest reports are heard too.
        LogReportManager.getInstance().setReportListener((eventId, msg) -> steps.add(eventId));
        HashMap<String, String> extras = new HashMap<>(Collections.singletonMap("k", "v"));
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);

        // Sent before the user id is known: the reports wait for it.
        ZFLogReport.logReportWithServer(Sdk.context(), "a1", "s1", "o1", "sig1");
        ZFLogReport.logReport(Sdk.context(), "a2", "game", "o2", "sig2");
        ZFLogReport.logReport(Sdk.context(), "a3", "o3", "sig3");
        ZFLogReport.logReportWithServer("a4", "s4", "o4", "sig4");
        ZFLogReport.logReport("a5", "o5", "sig5");
        ZFLogReport.logReportWithServerAndExtraMap("a6", "s6", "o6", "sig6", extras);
        ZFLogReport.logReportWithExtraMap("a7", "o7", "sig7", extras);
        Sdk.waitFor("7 reports", () -> server.params(ReplacementServer.PURCHASE).size() == 7);

        Map<String, Map<String, String>> byAccount = new HashMap<>();
        for (Map<String, String> report : server.params(ReplacementServer.PURCHASE)) {
            byAccount.put(report.get("gameAccountId"), report);
            // The number after "a" ties each form to its own values; for example, a3 must carry o3
            // and sig3.
            String n = report.get("gameAccountId").substring(1);
            assertEquals("o" + n, report.get("original"));
            assertEquals("sig" + n, report.get("signature"));
            assertEquals(ALYAnalysis.getUserId(), report.get("device_id"));
            assertEquals(Sdk.PRODUCT, report.get("appId"));
        }
        assertEquals("s1", byAccount.get("a1").get("server"));
        assertEquals("s6", byAccount.get("a6").get("server"));
        // An overload without a server argument leaves the field out rather than sending it empty.
        assertTrue(!byAccount.get("a5").containsKey("server"));
        assertEquals("v", new JSONObject(byAccount.get("a7").get("extra_map")).getString("k"));
        // device_info is JSON text holding the model and a resolution written with an "x".
        JSONObject device = new JSONObject(byAccount.get("a1").get("device_info"));
        assertEquals(Build.MODEL, device.getString("product_model"));
        assertTrue(device.getString("resolution").contains("x"));

        // Each report gives exactly one call step and one finish_ok step, while start may be heard
        // more than once per report, hence the at-least check.
        Sdk.waitFor("7 results", () -> Collections.frequency(steps, "aly_paylog_finish_ok") == 7);
        assertEquals(7, Collections.frequency(steps, "aly_paylog_call"));
        assertTrue(Collections.frequency(steps, "aly_paylog_start") >= 7);
    }
}
