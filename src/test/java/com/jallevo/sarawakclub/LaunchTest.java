/*
 * Covers ActivitySplash as the package's launcher intent starts it. On a first launch it seeds the
 * settings row and goes to ActivityCheckIn; with a stored login it asks the backend about the
 * session, refreshes the stored member and opens MainActivity, or on refusal marks the member
 * signed out. Each outcome is read from the settings store and from the activity the splash starts
 * after 2 s of main-looper time.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

    private ActivitySplash launch() {
        // Built from the real launcher intent so the splash starts as it would from the home
        // screen.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
    }

    @Test
    public void firstLaunchSeedsTheSettingsAndOpensCheckIn() throws Exception {
        ActivitySplash splash = launch();

        // A fresh start holds one settings row with user_is_login NO and the other member fields
        // present rather than null.
        assertEquals("NO", stored("user_is_login"));
        for (String added : new String[]{"user_member_id", "user_login_id", "user_member_since", "user_contact"}) {
            assertNotEquals(null, stored(added));
        }
        assertEquals(1, rowCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityCheckIn.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedLoginWithALiveSessionRefreshesTheMemberAndOpensMain() throws Exception {
        signedInMember();
        // Outdated values are written first so the refresh shows: the name becomes Demo Member,
        // the email is filled, and old.png gives way to the backend's empty cover URL.
        execSQL("UPDATE mst_user_setting SET user_fullname = 'Old Name', user_email = '', user_cover_url = 'old.png'");

        ActivitySplash splash = launch();
        waitFor(() -> "Demo Member".equals(stored("user_fullname")));

        assertEquals("member@example.com", stored("user_email"));
        assertEquals("", stored("user_cover_url"));
        assertEquals("YES", stored("user_is_login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotLogged(stored("session_id"));

        // A profile that arrives after the splash has closed is still stored.
        execSQL("UPDATE mst_user_setting SET user_email = ''");
        // A splash closed after its 2 s wait but before its profile answer: the held task runs
        // afterwards and must still write the email.
        List<Runnable> background = holdBackgroundWork();
        ActivityController<ActivitySplash> slow = Robolectric.buildActivity(ActivitySplash.class, splash.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        slow.pause().stop().destroy();
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("member@example.com", stored("user_email"));
    }

    @Test
    public void storedLoginWithARefusedSessionSignsOutToCheckIn() throws Exception {
        signedInMember();
        execSQL("UPDATE mst_user_setting SET session_id = 'stale'");

        ActivitySplash splash = launch();

        // A refused session turns user_is_login to NO, and the splash then opens ActivityCheckIn
        // instead of MainActivity.
        assertEquals("NO", stored("user_is_login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityCheckIn.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
