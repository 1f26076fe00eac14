package com.norbelor.sdk;

import com.calsario.promotion.PromotionTracker;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PromotionTurnOffTest extends HolaTestBase {

    @Test
    public void turningThePromotionOffLogsD1() throws Exception {
        prefs().edit().putString("is_promotion_package", "1").putString("promotion_id", "old7")
                .putString("pid_c", "x%2Cch2%2Cz").commit();
        addAsset("hola.conf", "{\"pinfo\":{\"isPromotion\":false}}");
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        await(() -> !server.events("D1").isEmpty());
        assertEquals("old7_ch2", server.events("D1").get(0).value);
        assertFalse(PromotionTracker.isApkPromotion());
        assertTrue(server.requests(ReplacementServer.INSTALL).isEmpty());
    }
}
