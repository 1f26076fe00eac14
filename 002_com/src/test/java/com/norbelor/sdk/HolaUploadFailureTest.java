package com.norbelor.sdk;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HolaUploadFailureTest extends HolaTestBase {

    @Test
    public void unacknowledgedRowsStayAndGoWithTheNextUpload() throws Exception {
        HolaAnalysis.init(app, PRODUCT, CHANNEL);
        await(() -> !server.events("_CI").isEmpty() && rows().isEmpty());
        server.stop();
        HolaAnalysis.log("lost");
        // After four failed sends the row is put back, its failure counted.
        await(() -> rows().equals(List.of("lost 1 1")));
        server.start();
        try (SQLiteDatabase db = db()) {
            db.execSQL("UPDATE EventTable2 SET failtime = failtime - 21000");
        }
        HolaAnalysis.log("next");
        await(() -> !server.events("lost").isEmpty() && !server.events("next").isEmpty() && rows().isEmpty());
        assertEquals(1, server.events("lost").size());
    }
}
