package com.calsario.install;

import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * While the install is not yet reported, a promotion config that turns the flag off logs the D1
 * event.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionOffTest {

    @Test
    public void turningThePromotionOffLogsD1() throws Exception {
        // No server: the install report cannot be sent, so the config is read again.
        PromotionInstallTest.shipConfig(true);
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("promotion on", () -> "promo-7".equals(PromotionManager.getPromotionId()));
        assertTrue(PromotionManager.isApkPromotion());

        PromotionInstallTest.shipConfig(false);
        PromotionManager.loadPromotionConfig();

        assertFalse(PromotionManager.isApkPromotion());
        Sdk.waitFor("D1 row", () -> Sdk.rows().toString().contains("D1|"));
    }
}
