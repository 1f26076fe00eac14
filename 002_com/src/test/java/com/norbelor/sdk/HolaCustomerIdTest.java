/*
 * Checks that setCustomerId is returned by the getter and stored under "key_customer_id", and that
 * it triggers a second user-id request carrying "customer_id".
 */
package com.norbelor.sdk;

import stubserver.ReplacementServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HolaCustomerIdTest extends HolaTestBase {

    @Test
    public void customerIdIsStoredAndSent() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        // Waiting for the first user id makes the request at index 1 the one sent after
        // setCustomerId.
        await(() -> HolaAnalysis.getUserId() != null);
        HolaAnalysis.setCustomerId("cust-9");
        assertEquals("cust-9", HolaAnalysis.getCustomerId());
        assertEquals("cust-9", prefs().getString("key_customer_id", null));
        // The user id is asked for again, now with the customer id.
        await(() -> server.params(ReplacementServer.USER_ID).size() == 2);
        assertEquals("cust-9", server.params(ReplacementServer.USER_ID).get(1).get("customer_id"));
    }
}
