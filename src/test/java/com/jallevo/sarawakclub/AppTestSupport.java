package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import clubbackend.ClubServer;

import com.squareup.picasso.PicassoProvider;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the backend stand-in for each test and offers the waits that the app's background
 * tasks need.
 */
public abstract class AppTestSupport {

    protected ClubServer server;

    @Before
    public void startServer() throws Exception {
        server = ClubServer.fromDefaultSeed().start(ClubServer.DEFAULT_PORT);
        // Robolectric creates no manifest provider by itself; Picasso needs its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting");
    }

    /**
     * Holds the background work of the AsyncTasks started from now on in the returned list, to be
     * run by the test when it chooses.
     */
    protected static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Fails if any line of the log holds the secret. */
    protected static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(secret));
        }
    }

    /** The class name of the activity that the activity started last, or null. */
    protected static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Clicks the view, then builds the activity that the click started, from its intent. */
    protected static <T extends Activity> T open(Activity from, View clicked, Class<T> type) {
        clicked.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** A column of the first row of mst_user_setting, or null with no row. */
    protected static String stored(String column) {
        SQLiteDatabase db = context().openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT * FROM mst_user_setting", null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            db.close();
        }
    }

    protected static void execSQL(String sql) {
        SQLiteDatabase db = context().openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
        db.execSQL(sql);
        db.close();
    }

    protected static int rowCount() {
        SQLiteDatabase db = context().openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT * FROM mst_user_setting", null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Signs the seeded member in at the backend and stores the row the way ActivityCheckIn does.
     * Returns the session.
     */
    protected static String signedInMember() throws Exception {
        JSONObject login = new JSONObject(get("http://localhost:8089/clubapi/private/login.php?u=member&p=5f4dcc3b5aa765d61d8327deb882cf99"))
                .getJSONArray("login").getJSONObject(0);
        new user_database_init(context()).init_now("sarawakclub_db");
        SQLiteDatabase db = context().openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
        db.execSQL("DELETE FROM mst_user_setting");
        db.execSQL("INSERT INTO mst_user_setting (user_id, user_name, user_is_login, session_id, user_fullname) VALUES (?, ?, 'YES', ?, ?)",
                new Object[]{login.getString("usr_id"), "member", login.getString("session"), "Demo Member"});
        db.close();
        return login.getString("session");
    }
}
