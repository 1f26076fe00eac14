/*
 * Sends every HolaAnalysis.log form, with and without a context, and checks each record's type and
 * value on the server: 3 for a bare key, 4 for a text value and 5 for a map or list.
 */
package com.norbelor.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

public class HolaLogTest extends HolaTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void everyLogFormReachesTheServerAndLeavesSqlite() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        // The space in "x y" is replaced by '_' when the list is joined, so the server stores
        // "x_y".
        List<Map<String, String>> list = Arrays.asList(map("a", "1"), map("b", "x y"));
        HolaAnalysis.log("k1");
        HolaAnalysis.log("k2", "v 2;");
        HolaAnalysis.log("k3", map("a", "1"));
        HolaAnalysis.log("k4", list);
        HolaAnalysis.log(app, "c1");
        HolaAnalysis.log(app, "c2", "v");
        HolaAnalysis.log(app, "c3", map("a", "1"));
        HolaAnalysis.log(app, "c4", list);
        // Nine events means the eight logged here plus one the SDK sends on its own; the empty
        // table shows every stored row was uploaded and removed.
        await(() -> server.events().size() == 9 && rows().isEmpty());
        assertEvent("k1", 3, "");
        assertEvent("k2", 4, "v 2;");
        // A single map is encoded as a one-element list, which gives "[a:1^]".
        assertEvent("k3", 5, "[a:1^]");
        assertEvent("k4", 5, "[a:1^b:x_y^]");
        assertEvent("c1", 3, "");
        assertEvent("c2", 4, "v");
        assertEvent("c3", 5, "[a:1^]");
        assertEvent("c4", 5, "[a:1^b:x_y^]");
        assertEquals(HolaAnalysis.getUserId(), server.events("k1").get(0).userId());
    }

    private void assertEvent(String key, int type, String value) {
        ReplacementServer.Event e = server.events(key).get(0);
        assertEquals(type, e.type);
        assertEquals(value, e.value);
    }
}
