/*
 * Drives screens that no menu reaches, building each activity, or the Food and Beverage fragment
 * inside MainActivity, straight from an intent under Robolectric and checking what it shows,
 * toasts and starts. The Food and Beverage tests first book through the local club API, so the
 * fragment's first load finds the bookings: the earliest fills the upcoming card and the later
 * ones the list. Each cancel goes through confirmCancel, which waits for the server's toast and
 * for the dialog to close before the test reads the reloaded screen. The other tests cover the
 * court picker, account statement, image cropper, splash screen and notice.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Screens that no menu or route of the app reaches, started by intent as their code expects. */
@RunWith(RobolectricTestRunner.class)
public class UnroutedScreensTest extends AppTestSupport {

    /**
     * Booking tomorrow keeps each reservation in the future at any hour the test runs;
     * LocalDate.toString gives the yyyy-MM-dd form the API's ds and de take.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /** Two Food and Beverage reservations tomorrow, at noon and at seven. */
    private static void bookLunchAndDinner(String session) throws Exception {
        // The earlier booking fills the upcoming card and the later one gives the list its single
        // row, which the tests count on.
        bookFoodAndBeverage(session, "12:00:00", "19:00:00");
    }

    /** Food and Beverage reservations tomorrow, an hour from each start. */
    private static void bookFoodAndBeverage(String session, String... starts) throws Exception {
        // Each end is the start's hour with :59:59, so 19:00:00 ends at 19:59:59, which the screen
        // shows as 7:00 PM - 8:00 PM; a start not ending in :00:00 would keep its end equal to its
        // start. fa=3 matches the category the book button later hands on as Food and Beverage.
        for (String start : starts) {
            get("http://localhost:8089/clubapi/private/submit_reservation.php?u=1&s=" + session + "&ds=" + TOMORROW + "&ts=" + start
                    + "&de=" + TOMORROW + "&te=" + start.replace(":00:00", ":59:59") + "&fa=3&sb=&px=4&rm=");
        }
    }

    /**
     * The fragment has no route, so it is put into MainActivity's container by hand; commit only
     * queues the transaction, and idling the main looper runs it so the fragment's views exist
     * when this returns.
     */
    private static MainActivity fnbBookings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentFnBBooking()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The visible ccl_btn shows the click opened a confirm ask rather than cancelling at once. The
     * toast text is null before any toast, hence the null check ahead of contains; the second wait
     * keeps callers from reading the screen while the dialog is still up.
     */
    private static void confirmCancel(MainActivity main, View cancel) throws Exception {
        cancel.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, ask.findViewById(R.id.ccl_btn).getVisibility());
        ask.findViewById(R.id.ok_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("cancelled"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fnbBookingsListCancelAndBookNew() throws Exception {
        String session = signedInMember();
        bookLunchAndDinner(session);
        get("http://localhost:8089/clubapi/private/submit_reservation.php?u=1&s=" + session + "&ds=" + TOMORROW
                + "&ts=07:00:00&de=" + TOMORROW + "&te=07:59:59&fa=1&sb=BH1&px=2&rm=");
        // The 07:00 court booking on facility 1 is earlier than lunch, yet the card below shows
        // noon, so only Food and Beverage bookings reach this screen.
        MainActivity main = fnbBookings();
        View page = main.getWindow().getDecorView();
        RecyclerView rest = main.findViewById(R.id.frag_fnb_reserve);
        // Loading is asynchronous, so the test waits until the card and the list are both filled
        // before reading either.
        waitFor(() -> text(page, R.id.fnb_name_upcoming).equals("Main Restaurant") && rest.getChildCount() == 1);
        assertEquals("F&B Reservation", main.getTitle().toString());
        assertEquals("12:00 PM - 1:00 PM", text(page, R.id.fnb_time_upcoming));
        assertEquals("7:00 PM - 8:00 PM", text(rest.getChildAt(0), R.id.reserved_fnb_time));

        confirmCancel(main, main.findViewById(R.id.cancel_fnb_upcoming));
        // Lunch, booked first, is reservation 1.
        assertEquals("Reservation 1 cancelled", ShadowToast.getTextOfLatestToast());
        // The screen reloads after the cancel: dinner moves up to the card and the list empties.
        waitFor(() -> text(page, R.id.fnb_time_upcoming).equals("7:00 PM - 8:00 PM") && rest.getAdapter().getItemCount() == 0);

        main.findViewById(R.id.book_new_fnb_button).performClick();
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityReservationType.class.getName(), book.getComponent().getClassName());
        assertEquals("3", book.getStringExtra("_catID"));
        assertEquals("Food and Beverage", book.getStringExtra("_name"));

        // Marking the stored user as logged out makes the reopened screen toast and then leave;
        // advancing the main looper's clock by 200 ms runs that delayed start of the check-in
        // screen.
        execSQL("UPDATE mst_user_setting SET user_is_login = 'NO'");
        main = fnbBookings();
        assertEquals("Please Log In", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ActivityCheckIn.class.getName(), next(main));
    }

    @Test
    public void fnbRowCancelReloadsTheList() throws Exception {
        String session = signedInMember();
        bookLunchAndDinner(session);
        MainActivity main = fnbBookings();
        RecyclerView rest = main.findViewById(R.id.frag_fnb_reserve);
        waitFor(() -> rest.getChildCount() == 1);

        confirmCancel(main, rest.getChildAt(0).findViewById(R.id.item_fnb_cancel_btn));
        // Dinner, booked second, is reservation 2; with it gone the list empties and lunch stays
        // on the card.
        assertEquals("Reservation 2 cancelled", ShadowToast.getTextOfLatestToast());
        waitFor(() -> rest.getAdapter().getItemCount() == 0);
        assertEquals("12:00 PM - 1:00 PM", text(main.getWindow().getDecorView(), R.id.fnb_time_upcoming));

        // Two more bookings: cancelling the card's one reloads them onto the card and the list.
        bookFoodAndBeverage(session, "09:00:00", "21:00:00");
        confirmCancel(main, main.findViewById(R.id.cancel_fnb_upcoming));
        waitFor(() -> rest.getChildCount() == 1);
        // With the card's one cancelled elsewhere, cancelling the row leaves nothing to show.
        get("http://localhost:8089/clubapi/private/cancel_reservation.php?u=1&s=" + session + "&rid=3");
        // rid=3 is the 09:00 booking, the third made in this test and now on the card, so once the
        // row's 21:00 booking goes the reload finds none left.
        confirmCancel(main, rest.getChildAt(0).findViewById(R.id.item_fnb_cancel_btn));
        waitFor(() -> main.findViewById(R.id.empty_fnb_resv).getVisibility() == View.VISIBLE);
        assertEquals(0, rest.getChildCount());
    }

    @Test
    public void newReserveLoadsCourtsAndHandsTheChoiceOn() throws Exception {
        signedInMember();
        Intent start = new Intent(context(), ActivityNewReserve.class).putExtra("_facname", "Badminton Hall").putExtra("_faccode", "1")
                .putExtra("_coverPhoto", "facility.png").putExtra("_startday", "0").putExtra("_endday", "14");
        ActivityController<ActivityNewReserve> controller = Robolectric.buildActivity(ActivityNewReserve.class, start).setup();
        ActivityNewReserve reserve = controller.get();
        assertEquals("Badminton Hall", text(reserve.getWindow().getDecorView(), R.id.new_name));
        View court = reserve.findViewById(R.id.court_selection);
        // The court row appears only once the courts have loaded.
        waitFor(() -> court.getVisibility() == View.VISIBLE);
        // Coming back to the screen loads the courts again, in place of the first ones.
        controller.pause().resume();
        // Waiting for the reload's dialog to close lets the second load finish; the count of four
        // below then shows it replaced the list rather than adding to it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        reserve.findViewById(R.id.book_new_button).performClick();
        assertEquals("Please select court references", ShadowToast.getTextOfLatestToast());
        court.performClick();
        ListView courts = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_listview);
        assertEquals(4, courts.getAdapter().getCount());
        // Position 1 is the second court, whose sub id BH2 is what the time screen receives.
        courts.performItemClick(null, 1, 1);
        assertEquals("Selected Court 2", ShadowToast.getTextOfLatestToast());

        ActivitySelectBookingTime time = open(reserve, reserve.findViewById(R.id.book_new_button), ActivitySelectBookingTime.class);
        assertEquals("BH2", time.getIntent().getStringExtra("_selectedSubID"));
        assertEquals(LocalDate.now().toString(), time.getIntent().getStringExtra("_selectedDate"));
        assertEquals("Badminton Hall", text(time.getWindow().getDecorView(), R.id.new_name));
    }

    @Test
    public void accountStatementListsItsRowsAndOpensPayment() {
        ActivityAccountStatement statement = Robolectric.buildActivity(ActivityAccountStatement.class).setup().get();
        RecyclerView rows = statement.findViewById(R.id.statement_list);
        // Rows are counted straight after setup, with no waiting and no signed-in member.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("RM180.95", text(rows.getChildAt(0), R.id.statement_amt));

        ActivityPayment payment = open(statement, statement.findViewById(R.id.payment_btn), ActivityPayment.class);
        assertTrue(!payment.isFinishing());
    }

    @Test
    public void imageCropperOpensThePickerOfItsTypeOrWarns() {
        String[] types = {"CAMERA", "GALLERY"};
        Class<?>[] pickers = {ActivityCamera.class, ActivityAlbumLibrary.class};
        // Each picker answers as it answers the profile screen: the camera with the saved file's
        // name in the temporary photo folder, the album with the chosen file's path.
        Intent[] answers = {new Intent().putExtra("photos", "shot.jpg"), new Intent().putExtra("albums", "/sdcard/pick.png")};
        String[] logTags = {"picUri", "uriGallery"};
        // Each entry is the Uri a pick should become: the camera's file name resolved under
        // external storage and the photo temp folder, the album's path as a file Uri; the
        // cropper's log under each tag is read to check it.
        String[] kept = {Uri.fromFile(new File(Environment.getExternalStorageDirectory() + context().getString(R.string.photo_temp_dir)
                + "shot.jpg")).toString(), "file:///sdcard/pick.png"};
        for (int i = 0; i < types.length; i++) {
            ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class,
                    new Intent().putExtra("TYPE", types[i])).setup().get();
            // setup already started the picker for a result, so it is the next started activity.
            Intent picker = shadowOf(cropper).getNextStartedActivityForResult().intent;
            assertEquals(pickers[i].getName(), picker.getComponent().getClassName());
            // A known type shows no warning dialog.
            assertNull(ShadowDialog.getLatestDialog());
            shadowOf(cropper).receiveResult(picker, Activity.RESULT_OK, answers[i]);
            assertEquals(kept[i], ShadowLog.getLogsForTag(logTags[i]).get(0).msg);
            assertTrue(!cropper.isFinishing());
        }
        // A missing TYPE and an unknown one both show a warning instead of starting a picker.
        for (Intent odd : new Intent[]{new Intent(), new Intent().putExtra("TYPE", "SCANNER")}) {
            ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, odd).setup().get();
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the work the OK click posts, after which the cropper is finishing.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cropper.isFinishing());
        }
    }

    @Test
    public void splashScreenSeedsTheSettingsAndNoticeOpens() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Splash seeds exactly one settings row, logged out and with an empty contact.
        assertEquals(1, rowCount());
        assertEquals("NO", stored("user_is_login"));
        assertEquals("", stored("user_contact"));

        assertTrue(!Robolectric.buildActivity(ActivityNotice.class).setup().get().isFinishing());
    }
}
