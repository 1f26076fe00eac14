package com.norbelor.sdk;

import com.calsario.promotion.PromotionTracker;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PromotionInstallTest extends HolaTestBase {

    @Test
    public void promotionPackageSendsTheInstallReportOnce() throws Exception {
        addAsset("hola.conf", "{\"pinfo\":{\"isPromotion\":true,\"promotionKey\":\"pk1\",\"promotionSubC\":\"sub1\"}}");
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        PromotionTracker.setOptOutEnabled(1);
        await(() -> "1".equals(prefs().getString("is_send_install", null)));
        PromotionTracker.sendInstall();
        PromotionTracker.readPromotionConfig();
        Thread.sleep(500);
        // Reports sent before the user id came are refused; one is accepted.
        List<Map<String, String>> accepted = server.params(ReplacementServer.INSTALL).stream()
                .filter(p -> p.containsKey("uid")).collect(Collectors.toList());
        assertEquals(1, accepted.size());
        assertEquals(HolaAnalysis.getUserId(), accepted.get(0).get("uid"));
        assertEquals(PRODUCT, accepted.get(0).get("pdtid"));
        assertEquals("1", accepted.get(0).get("ladt"));
        assertTrue(PromotionTracker.isApkPromotion());
        assertEquals("pk1", PromotionTracker.getPromotionId());
        assertEquals("sub1", PromotionTracker.getPromotionChannel());
        assertEquals("gaid-0001", PromotionTracker.getAdvertisingId());
    }
}
