/*
 * Checks the start-up path. The server's user id is stored under "userId", and the user-id request
 * carries an encoded device_info with a brand. A "_CI" event carries that user id, the device id
 * and the channel, and its value matches the stored check-in time. The key config answer is cached
 * verbatim in a single config_json_ file.
 */
package com.norbelor.sdk;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HolaInitTest extends HolaTestBase {

    @Test
    public void initGetsUserIdKeyConfigAndSendsCheckIn() throws Exception {
        // The key config the replacement server returns for PRODUCT; it is compared byte for byte
        // with the cached file at the end.
        String keys = "{\"config_ver\":\"2\",\"keys\":{\"evt\":{\"open\":\"0\"}}}";
        server.setKeyConfig(PRODUCT, keys);
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        await(() -> prefs().getString("userId", null) != null);
        Map<String, String> req = server.params(ReplacementServer.USER_ID).get(0);
        assertEquals(server.userId(req.get("device_id"), PRODUCT), prefs().getString("userId", null));
        // device_info is present because disableAccessPrivacyInfo is false unless set.
        // ReplacementServer.decode reads back the encoded JSON.
        assertTrue(ReplacementServer.decode(req.get("device_info")).contains("\"brand\""));
        await(() -> !server.events("_CI").isEmpty() && rows().isEmpty());
        ReplacementServer.Event ci = server.events("_CI").get(0);
        assertEquals(prefs().getString("userId", null), ci.userId());
        assertEquals(req.get("device_id"), ci.identity.get("device_id"));
        assertEquals(CHANNEL, ci.identity.get("channel"));
        // The check-in value is its send time, which is also stored as the last check-in; they
        // match within a second.
        assertTrue(Math.abs(Long.parseLong(ci.value) - prefs().getLong("sp_key_last_checkin_time", 0)) < 1000);
        // The remote key config is cached for the next start.
        await(() -> app.getFilesDir().listFiles((d, n) -> n.startsWith("config_json_")).length == 1);
        File cached = app.getFilesDir().listFiles((d, n) -> n.startsWith("config_json_"))[0];
        assertEquals(keys, new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
    }
}
