/*
 * Checks that both setExtra overloads merge into one extra map and that every event carries it.
 * Characters such as the space are replaced by '_' on the way out. After clearExtra the map is
 * empty, so EventFactory writes "" for the extras.
 */
package com.norbelor.sdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HolaExtrasTest extends HolaTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void extrasRideOnEveryEventUntilCleared() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        HolaAnalysis.setExtra(map("AVID", "av1", "lvl", "3 x"));
        HolaAnalysis.setExtra(app, map("b", "2"));
        assertEquals(map("AVID", "av1", "lvl", "3 x", "b", "2"), HolaAnalysis.getExtraMap());
        HolaAnalysis.log("with");
        await(() -> !server.events("with").isEmpty());
        // The space in "3 x" arrives as "3_x" because EventFactory.join replaces it with '_'; the
        // getter above still shows the raw value.
        assertEquals(map("AVID", "av1", "lvl", "3_x", "b", "2"), server.events("with").get(0).extrasMap());
        HolaAnalysis.clearExtra();
        HolaAnalysis.log("without");
        await(() -> !server.events("without").isEmpty());
        assertEquals("", server.events("without").get(0).extras);
        assertEquals(0, HolaAnalysis.getExtraMap().size());
    }
}
