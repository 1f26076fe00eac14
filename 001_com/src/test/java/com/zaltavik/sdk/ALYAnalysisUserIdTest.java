/*
 * Checks which listeners hear the user id: the one still registered at init hears it, the
 * unregistered one never does, and one registered afterwards hears it straight away.
 */
package com.zaltavik.sdk;

import com.zaltavik.analysis.sdk.api.GetUerIdListener;

import org.junit.Test;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A listener registered late hears the known user id at once, an unregistered one never; the
 * product id is the init key.
 */
public class ALYAnalysisUserIdTest extends ServerTestBase {
    @Test
    public void listenersHearTheUserId() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Kept in a variable so the same instance can be unregistered.
        GetUerIdListener gone = id -> heard.add("gone " + id);
        ALYAnalysis.registGetUserIdListener(gone);
        ALYAnalysis.registGetUserIdListener(id -> heard.add("early " + id));
        ALYAnalysis.unregistGetUserIdListener(gone);
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("user id", () -> !heard.isEmpty());

        String userId = server.userIds().get(0);
        // No wait follows, so this listener is called inside the register call itself.
        ALYAnalysis.registGetUserIdListener(id -> heard.add("late " + id));
        assertEquals(List.of("early " + userId, "late " + userId), heard);
        assertEquals(userId, ALYAnalysis.getUserId(Sdk.context()));
        assertEquals(Sdk.PRODUCT, ALYAnalysis.getProductId());
        assertEquals(Sdk.PRODUCT, ALYAnalysis.getProductId(Sdk.context()));
        // Only one user id request reached the server.
        assertTrue(server.userIds().size() == 1);
    }
}
