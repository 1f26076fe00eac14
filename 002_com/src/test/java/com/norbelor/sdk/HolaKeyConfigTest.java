/*
 * Checks that keys the remote key config closes, or that are refused as keys, are never uploaded,
 * while open, unlisted and 128-character keys each reach the server exactly once.
 */
package com.norbelor.sdk;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HolaKeyConfigTest extends HolaTestBase {

    @Test
    public void closedAndInvalidKeysAreNotRecorded() throws Exception {
        server.setKeyConfig(PRODUCT, "{\"config_ver\":\"3\",\"keys\":{\"shut\":{\"open\":\"0\"},"
                + "\"bare\":{},\"on\":{\"open\":\"1\"}}}");
        ALYAnalysisApi.initSdk(app, PRODUCT, CHANNEL);
        // Logging must wait until the remote config has been applied; before that, "shut" may not
        // yet be known as closed and could be recorded.
        await(() -> !AnalysisController.getInstance().isKeyOpen("shut"));
        char[] longKey = new char[129];
        Arrays.fill(longKey, 'k');
        // The 129-character key is one over the limit, and maxKey is its first 128 characters,
        // which are still accepted.
        String maxKey = new String(longKey, 0, 128);
        for (String key : new String[]{"shut", "bare", "on", "free", "tab\tkey", "é", new String(longKey), maxKey, "last"}) {
            HolaAnalysis.log(key);
        }
        // "last" is logged after every other key, so its arrival, together with an empty table,
        // lets the test count the uploads.
        await(() -> !server.events("last").isEmpty() && rows().isEmpty());
        for (String key : new String[]{"on", "free", maxKey}) {
            assertEquals(key, 1, server.events(key).size());
        }
        // 5 sent: _CI, on, free, the 128-char key, last.
        assertEquals(5, server.events().size());
        assertTrue(server.events("shut").isEmpty());
    }
}
