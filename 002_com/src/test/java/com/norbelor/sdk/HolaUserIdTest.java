package com.norbelor.sdk;

import com.zaltavik.analysis.sdk.api.GetUerIdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HolaUserIdTest extends HolaTestBase {

    @Test
    public void listenersHearTheServersUserId() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        GetUerIdListener early = heard::add;
        GetUerIdListener dropped = id -> heard.add("dropped " + id);
        // A listener may come before start.
        HolaAnalysis.registGetUserIdListener(early);
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        HolaAnalysis.registGetUserIdListener(dropped);
        HolaAnalysis.unregistGetUserIdListener(dropped);
        await(() -> !heard.isEmpty());
        String id = server.userIds().get(0);
        assertEquals(id, HolaAnalysis.getUserId());
        assertEquals(id, HolaAnalysis.getUserId(app));
        // A listener that comes after the id is known hears it at once.
        HolaAnalysis.registGetUserIdListener(heard::add);
        assertEquals(List.of(id, id), heard);
        assertEquals(PRODUCT, HolaAnalysis.getProductId());
        assertEquals(PRODUCT, HolaAnalysis.getProductId(app));
    }
}
