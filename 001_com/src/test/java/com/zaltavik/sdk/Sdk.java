package com.zaltavik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** What the core tests share: waiting for the SDK's threads, and reading its event table. */
public final class Sdk {
    public static final String PRODUCT = "p1001";
    public static final String CHANNEL = "gp";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The SDK's preferences file. */
    public static SharedPreferences prefs() {
        return context().getSharedPreferences("aly_analysis_config", Context.MODE_PRIVATE);
    }

    /**
     * Polls until the condition holds, moving the clock that the SDK threads' delayed tasks wait
     * for; fails after 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The rows of the event table, oldest first, as "key|sendState|extra_int"; none before it exists. */
    public static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (String name : context().databaseList()) {
            if (name.startsWith("channelTable") && name.endsWith(".db")) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try (Cursor c = db.rawQuery("SELECT key, sendState, extra_int FROM EventTable2 ORDER BY ID", null)) {
                    while (c.moveToNext()) {
                        rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2));
                    }
                } catch (SQLiteException e) {
                    // The SDK has not created its table yet.
                } finally {
                    db.close();
                }
            }
        }
        return rows;
    }

    private Sdk() {
    }
}
