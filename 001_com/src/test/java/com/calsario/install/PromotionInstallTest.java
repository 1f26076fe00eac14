/*
 * Checks the promotion install path against the replacement server. A promotion config asset is
 * written into a zip, the zip is added to the test context's asset paths, and the SDK is
 * initialised. The test then reads the parsed promotion fields and the install form the server
 * captured, and checks that the report is not repeated once the stored sent flag reads "1".
 * PromotionOffTest also uses shipConfig, calling it twice to flip the flag between loads.
 */
package com.calsario.install;

import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.Sdk;
import com.zaltavik.sdk.ServerTestBase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The promotion config asset sets the promotion flag, id and channel, and the promotion install
 * report reaches the server once.
 */
public class PromotionInstallTest extends ServerTestBase {

    /** Ships the promotion config file as an app asset, as the app's package would hold it. */
    static void shipConfig(boolean isPromotion) throws Exception {
        // The promotion fields are built as their own JSON text because the asset holds them as a
        // quoted string under "pinfo", not as a nested object; JSONObject.quote escapes the inner
        // quotes.
        String info = "{\"isPromotion\":" + isPromotion + ",\"promotionKey\":\"promo-7\",\"promotionSubC\":\"sub-3\"}";
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under "assets/" so the zip, once added as an asset path, exposes the
            // file by its plain config name.
            zip.putNextEntry(new ZipEntry("assets/" + ConfigKeys.PROMOTION_CONFIG_FILE));
            zip.write(("{\"pinfo\":" + org.json.JSONObject.quote(info) + "}").getBytes("UTF-8"));
        }
        // Both tests call this before ALYAnalysis.init, so the config is findable when the SDK
        // first looks for it.
        Sdk.context().getAssets().addAssetPath(apk.getPath());
    }

    @Test
    public void thePromotionReportIsSentOnce() throws Exception {
        shipConfig(true);
        System.setProperty("stub.advertisingId", "gaid-1");

        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("install report", () -> !server.params(ReplacementServer.INSTALL).isEmpty());

        assertTrue(PromotionManager.isApkPromotion());
        assertEquals("promo-7", PromotionManager.getPromotionId());
        assertEquals("sub-3", PromotionManager.getPromotionChannel());
        Map<String, String> report = server.params(ReplacementServer.INSTALL).get(0);
        String userId = ALYAnalysis.getUserId();
        assertEquals(userId, report.get("uid"));
        assertEquals("promo-7", report.get("pid"));
        assertEquals(Sdk.CHANNEL, report.get("cid_ref"));
        // Decoding af_enc with the key built from the user id, ConfigKeys.encryptKey and the
        // channel, joined in that order, must give back ConfigKeys.encryptedValueKey.
        assertEquals(ConfigKeys.encryptedValueKey, ReplacementServer.decode(report.get("af_enc"), userId + ConfigKeys.encryptKey + Sdk.CHANNEL));

        // After the 200 answer a later report is not sent again.
        Sdk.waitFor("install marked sent", () -> "1".equals(Sdk.prefs().getString(ConfigKeys.INSTALL_SENT, null)));
        PromotionManager.sendInstall();
        // The pause gives a wrongly repeated report time to reach the server before the requests
        // are counted.
        Thread.sleep(1500);
        assertEquals(1, server.requests(ReplacementServer.INSTALL).size());
    }
}
