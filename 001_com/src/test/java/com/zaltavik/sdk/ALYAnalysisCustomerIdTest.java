package com.zaltavik.sdk;

import org.junit.Test;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

/**
 * The customer id is kept in the preferences and goes with the user id request; a new one asks
 * again.
 */
public class ALYAnalysisCustomerIdTest extends ServerTestBase {
    @Test
    public void customerIdReachesTheServer() throws Exception {
        ALYAnalysis.setCustomerId("cust-1");
        ALYAnalysis.init(Sdk.context(), Sdk.PRODUCT, Sdk.CHANNEL);
        Sdk.waitFor("user id", () -> ALYAnalysis.getUserId() != null);
        assertEquals("cust-1", server.params(ReplacementServer.USER_ID).get(0).get("customer_id"));

        ALYAnalysis.setCustomerId("cust-2");
        Sdk.waitFor("second user id request", () -> server.params(ReplacementServer.USER_ID).size() == 2);
        assertEquals("cust-2", server.params(ReplacementServer.USER_ID).get(1).get("customer_id"));
        assertEquals("cust-2", ALYAnalysis.getCustomerId());
        assertEquals("cust-2", Sdk.prefs().getString("key_customer_id", null));
    }
}
