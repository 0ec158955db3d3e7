/*
 * Drives the sign-in, registration and sign-out screens under Robolectric against the ClubServer
 * that AppTestSupport starts for each test. Each test checks the toasts, dialogs and next
 * activities the screens produce, along with the member row they leave in mst_user_setting. The
 * sign-in tests build ActivityCheckIn through checkIn, while the sign-out test seeds its row
 * through signedInMember before it builds MainActivity. Background work is either held with
 * holdBackgroundWork and run by hand, or awaited with waitFor. Delayed screen changes are reached
 * by idling the main looper for a fixed time.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * Each call builds a fresh ActivityCheckIn after init_now has run on sarawakclub_db, the same
     * database that stored and rowCount read.
     */
    private static ActivityCheckIn checkIn() {
        new user_database_init(context()).init_now("sarawakclub_db");
        return Robolectric.buildActivity(ActivityCheckIn.class).setup().get();
    }

    private static void signIn(ActivityCheckIn screen, String id, String password) {
        ((EditText) screen.findViewById(R.id.edit_username)).setText(id);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        screen.findViewById(R.id.check_login).performClick();
    }

    @Test
    public void signInStoresTheMemberAndOpensMain() throws Exception {
        ActivityCheckIn screen = checkIn();
        // Held before the click, so the sign-in's background work waits in the list instead of
        // running at once.
        List<Runnable> background = holdBackgroundWork();
        signIn(screen, "member", "password");
        // The sign-in and the profile fetch both run in the background, before the screen reacts.
        background.remove(0).run();
        assertEquals("SC0001", stored("user_member_id"));

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign In Success..", ShadowToast.getTextOfLatestToast());
        assertEquals("1", stored("user_id"));
        assertEquals("member", stored("user_name"));
        assertEquals("YES", stored("user_is_login"));
        // The session is checked by length only; its text is then used to check that no log line
        // carries it.
        assertEquals(32, stored("session_id").length());
        assertEquals("Demo Member", stored("user_fullname"));
        assertEquals("member@example.com", stored("user_email"));
        assertEquals("2015-03-01", stored("user_member_since"));
        assertNotLogged(stored("session_id"));
        // The move to MainActivity comes after a delay, which the test reaches by idling the main
        // looper for 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(MainActivity.class.getName(), next(screen));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswords() throws Exception {
        ActivityCheckIn screen = checkIn();
        // Empty fields produce a toast at once, without any wait, and no dialog appears.
        signIn(screen, "", "password");
        assertEquals("Login ID is empty", ShadowToast.getTextOfLatestToast());
        signIn(screen, "member", "");
        assertEquals("Password is empty", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        signIn(screen, "member", "wrong");
        // Waits for the dialog together with its title view, since both are read next.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Login Fail", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Wrong password", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("NO", stored("user_is_login"));
    }

    @Test
    public void registrationThenSignInAsTheNewMember() throws Exception {
        ActivityCheckIn screen = checkIn();
        screen.findViewById(R.id.check_register).performClick();
        assertEquals(ActivityRegister.class.getName(), next(screen));

        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // The three arrays line up by index. Each click with fields 0 to i-1 filled must name
        // field i as empty, so reordering one array breaks the loop.
        int[] fields = {R.id.reg_memberid, R.id.reg_fullname, R.id.reg_email, R.id.reg_username, R.id.reg_password};
        String[] empty = {"Please Fill In MemberID", "Please Fill In Full Name", "Please Fill In Email", "Please Fill In Username", "Please Fill In Password"};
        String[] values = {"SC0042", "New Member", "new@example.com", "newbie", "secret"};
        for (int i = 0; i < fields.length; i++) {
            register.findViewById(R.id.register_button).performClick();
            assertEquals(empty[i], ShadowToast.getTextOfLatestToast());
            ((EditText) register.findViewById(fields[i])).setText(values[i]);
        }
        register.findViewById(R.id.register_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Registration Successful"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityCheckIn.class.getName(), next(register));

        // The same screen submits the same fields again, and this time they are refused because
        // newbie already exists.
        register.findViewById(R.id.register_button).performClick();
        assertEquals(" Registration Fail. Username newbie is already taken", ShadowToast.getTextOfLatestToast());

        ActivityRegister cancelled = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        cancelled.findViewById(R.id.logout_btn).performClick();
        assertTrue(cancelled.isFinishing());

        // No background work is held here, so the sign-in runs by itself and the test waits until
        // the email has been stored.
        signIn(checkIn(), "newbie", "secret");
        waitFor(() -> "new@example.com".equals(stored("user_email")));
        assertEquals("SC0042", stored("user_member_id"));
        assertEquals("New Member", stored("user_fullname"));
    }

    @Test
    public void signOutFromTheSideMenuForgetsTheMember() throws Exception {
        signedInMember();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.menu_sign_out).performClick();

        // The row is gone straight after the click, before the 2 s idle that reaches
        // ActivityCheckIn.
        assertEquals(0, rowCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityCheckIn.class.getName(), next(main));
    }
}
