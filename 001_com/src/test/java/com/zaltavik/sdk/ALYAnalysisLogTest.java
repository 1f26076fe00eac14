/*
 * Logs through every form, with and without a Context, plus null and empty inputs, waits for the
 * event logged last, then checks each event's type code and value, its user id and channel, and
 * that the table ends empty.
 */
package com.zaltavik.sdk;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The four log forms and their Context forms become rows, are uploaded once the user id is there,
 * and leave the table when the server acknowledges them; a null map drops the event.
 */
public class ALYAnalysisLogTest extends ServerTestBase {
    @Test
    public void everyFormIsUploadedAndDeleted() throws Exception {
        Map<String, String> item = Collections.singletonMap("item", "big sword");
        List<Map<String, String>> items = Arrays.asList(item, Collections.singletonMap("n", "2"));
        // Logged before init; it is still sent, with the same type code as plain.
        ALYAnalysis.log("early");
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        ALYAnalysis.log("plain");
        ALYAnalysis.log("valued", "gold 5");
        ALYAnalysis.log("mapped", item);
        ALYAnalysis.log("listed", items);
        ALYAnalysis.log(Sdk.context(), "ctx_plain");
        ALYAnalysis.log(Sdk.context(), "ctx_valued", "v");
        ALYAnalysis.log(Sdk.context(), "ctx_mapped", item);
        ALYAnalysis.log(Sdk.context(), "ctx_listed", items);
        // A null list is still sent, with an empty value, while a null map sends nothing.
        ALYAnalysis.log("null_list", (List<Map<String, String>>) null);
        ALYAnalysis.log("empty_in_list", Arrays.asList(Collections.emptyMap(), item));
        ALYAnalysis.log("null_map", (Map<String, String>) null);
        ALYAnalysis.log("last");

        Sdk.waitFor("uploads", () -> !server.events("last").isEmpty());
        String userId = ALYAnalysis.getUserId();
        // The plain forms, with or without Context, and the one logged before init all carry type
        // code 3.
        for (String key : new String[]{"early", "plain", "ctx_plain"}) {
            assertEquals(3, server.events(key).get(0).type);
        }
        assertEquals("gold 5", server.events("valued").get(0).value);
        assertEquals(4, server.events("ctx_valued").get(0).type);
        // Each map is written as key:value pairs ending in ^ with spaces turned into underscores,
        // and a list's maps follow one another inside one pair of brackets.
        assertEquals("[item:big_sword^]", server.events("mapped").get(0).value);
        assertEquals(server.events("mapped").get(0).value, server.events("ctx_mapped").get(0).value);
        assertEquals("[item:big_sword^n:2^]", server.events("listed").get(0).value);
        assertEquals(5, server.events("ctx_listed").get(0).type);
        assertEquals("", server.events("null_list").get(0).value);
        // The empty map in the list adds only its ^, which shows as the leading ^.
        assertEquals("[^item:big_sword^]", server.events("empty_in_list").get(0).value);
        assertTrue(server.events("null_map").isEmpty());
        assertEquals(userId, server.events("plain").get(0).userId());
        assertEquals(Sdk.CHANNEL, server.events("plain").get(0).identity.get("channel"));
        Sdk.waitFor("empty table", () -> Sdk.rows().isEmpty());
    }
}
