package com.calsario.channel;

import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;
import com.zaltavik.sdk.ServerTestBase;

import org.junit.Test;

import java.util.Map;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

/**
 * At init the install referrer is read from the referrer service, stored, and reported to the
 * server with the user id.
 */
public class InstallReferrerTest extends ServerTestBase {

    @Test
    public void theReferrerReachesTheInstallReport() throws Exception {
        System.setProperty("stub.installReferrer", "referrer=camp&pid=fbads&c=summer&clickid=ck1");
        System.setProperty("stub.referrerClickSeconds", "1700000000");
        System.setProperty("stub.installBeginSeconds", "1700000100");
        // With an advertising id the first, still incomplete report (no user id yet) ends at once
        // instead of retrying the id for 600 ms, so it cannot swallow the report sent with the user id.
        System.setProperty("stub.advertisingId", "gaid-1");

        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("install report", () -> !server.params(ReplacementServer.INSTALL).isEmpty());

        Map<String, String> report = server.params(ReplacementServer.INSTALL).get(0);
        assertEquals(ALYAnalysis.getUserId(), report.get("uid"));
        assertEquals(Sdk.PRODUCT, report.get("pdtid"));
        assertEquals("fbads", report.get("pid"));
        assertEquals("summer", report.get("c"));
        assertEquals("ck1", report.get("clickid"));
        assertEquals("1700000000", report.get("click_time"));
        assertEquals("1700000100", report.get("install_time"));
        Sdk.waitFor("install marked sent", () -> "1".equals(Sdk.prefs().getString(ConfigKeys.INSTALL_SENT, null)));
    }
}
