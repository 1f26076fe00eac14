/*
 * Checks that both count overloads store one record each: event type 6 with value "1". The test
 * waits until the server has both records and the local table holds no rows, which shows that sent
 * records are removed.
 */
package com.norbelor.sdk;

import com.zaltavik.analysis.database.CursorReader;

import java.util.List;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HolaCountTest extends HolaTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void eachCountIsOneRecord() throws Exception {
        // A reader with no cursor has no rows.
        assertFalse(new CursorReader().hasNext());
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        HolaAnalysis.count("level_up");
        HolaAnalysis.count(app, "level_up");
        // Waiting for both conditions means each record was uploaded once and then cleared from
        // the table, not just queued.
        await(() -> server.events("level_up").size() == 2 && rows().isEmpty());
        List<ReplacementServer.Event> events = server.events("level_up");
        for (ReplacementServer.Event e : events) {
            assertEquals(6, e.type);
            assertEquals("1", e.value);
        }
    }
}
