package com.norbelor.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertTrue;

/** Starts the replacement server for each test; the test starts the SDK as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HolaTestBase {
    static final String PRODUCT = "600123";
    static final String CHANNEL = "gp";
    ReplacementServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        System.setProperty("stub.advertisingId", "gaid-0001");
        server = new ReplacementServer().start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Polls until the condition holds, moving the looper clock on; fails after 15 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The SDK's own preferences. */
    SharedPreferences prefs() {
        return app.getSharedPreferences("hola_analysis_config", Context.MODE_PRIVATE);
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Adds an asset to the app, as an APK would carry it. */
    void addAsset(String name, String text) throws Exception {
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes("UTF-8"));
        }
        app.getAssets().addAssetPath(apk.getPath());
    }

    /** The SDK's event database. */
    SQLiteDatabase db() {
        File dir = app.getDatabasePath("x").getParentFile();
        return SQLiteDatabase.openDatabase(dir.listFiles((d, n) -> n.startsWith("channelTable") && n.endsWith(".db"))[0].getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Each row left in the event table as "key sendState extra_int". */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT key, sendState, extra_int FROM EventTable2", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
            }
        }
        return rows;
    }
}
