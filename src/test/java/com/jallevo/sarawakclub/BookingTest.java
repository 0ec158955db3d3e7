/*
 * Drives the reservation screens end to end against a backend reached over HTTP on localhost. The
 * helper reserve creates bookings straight on the backend, reservations opens the reservation page
 * and waits for its load, and row and drag reach into lists once the main looper has been idled.
 * The tests walk the booking chain (category sheet, facility types, date, time rows, courts,
 * summary), building each screen with Robolectric from the intent the previous one started, and
 * check what each step shows, refuses or submits. A refused session is produced by overwriting
 * session_id in mst_user_setting after signing in.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// A phone tall enough to show several time slots at once.
@Config(qualifiers = "w360dp-h800dp")
public class BookingTest extends AppTestSupport {

    /**
     * Computed once when the class loads, in LocalDate's ISO yyyy-MM-dd form, which is both what
     * the reservation calls send and what the card's date field is compared against.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /**
     * Books directly on the backend for user 1 with the given session, without going through the
     * app. Start and end share one date, and ends are written one second before the hour
     * (07:59:59), which the app shows rounded up as 8:00 AM.
     */
    private static void reserve(String session, String date, String start, String end, String court) throws Exception {
        get("http://localhost:8089/clubapi/private/submit_reservation.php?u=1&s=" + session + "&ds=" + date + "&ts=" + start
                + "&de=" + date + "&te=" + end + "&fa=1&sb=" + court + "&px=2&rm=");
    }

    /**
     * Builds a fresh MainActivity and switches it to page 3, the reservation page whose card and
     * list the tests read.
     */
    private static MainActivity reservations() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchFragment(3);
        // Waits until a dialog has appeared and been dismissed again; the test takes that closed
        // dialog as the sign that the reservations have loaded, so callers can read the page at
        // once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /**
     * Returns the item view at an adapter position of the RecyclerView with the given id. Idling
     * the main looper first lets the list lay out, because a position with no bound view holder
     * makes findViewHolderForAdapterPosition return null and the call throw.
     */
    private static View row(Object screen, int list, int position) {
        RecyclerView view = ((android.app.Activity) screen).findViewById(list);
        shadowOf(Looper.getMainLooper()).idle();
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View page(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Moves a finger over the row at toPosition, 5 px in from its left edge and at its vertical
     * middle. Only a move event is sent, so a selection drag must already be under way; the test
     * starts one with a long press.
     */
    private static void drag(RecyclerView list, int toPosition) {
        shadowOf(Looper.getMainLooper()).idle();
        View target = list.findViewHolderForAdapterPosition(toPosition).itemView;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, target.getX() + 5, target.getY() + target.getHeight() / 2f, 0));
    }

    @Test
    public void listShowsTheNextReservationInTheCardAndTheRestBelow() throws Exception {
        String session = signedInMember();
        // Two bookings tomorrow, 07:00 on BH1 and 09:00 on BH2; the cancel call that follows
        // targets reservation id 1, which the card below shows as the cancelled Court 1 booking.
        reserve(session, TOMORROW, "07:00:00", "07:59:59", "BH1");
        reserve(session, TOMORROW, "09:00:00", "10:29:59", "BH2");
        get("http://localhost:8089/clubapi/private/cancel_reservation.php?u=1&s=" + session + "&rid=1&dt=now");

        MainActivity main = reservations();
        View page = page(main);

        // The card holds the earliest reservation even though it is cancelled, and its 07:00:00 to
        // 07:59:59 slot reads 7:00 AM - 8:00 AM.
        assertEquals("Badminton Hall", text(page, R.id.fac_name_upcoming));
        assertEquals(TOMORROW, text(page, R.id.date_upcoming));
        assertEquals("Court 1", text(page, R.id.subfac_upcoming));
        assertEquals("7:00 AM - 8:00 AM", text(page, R.id.time_upcoming));
        assertEquals("CANCELLED", text(page, R.id.status_upcoming));
        // Status colour follows status: cancelcolor on the cancelled card here, confirmcolor on
        // the Court 2 row at position 0 of the list below it.
        assertEquals(main.getResources().getColor(R.color.cancelcolor), ((TextView) page.findViewById(R.id.status_upcoming)).getCurrentTextColor());
        View rest = row(main, R.id.frag_reservation_type, 0);
        assertEquals("Court 2", text(rest, R.id.reserved_sub_fac));
        assertEquals(main.getResources().getColor(R.color.confirmcolor), ((TextView) rest.findViewById(R.id.reserved_status)).getCurrentTextColor());
    }

    @Test
    public void aMemberWithNoOrOneReservationCanBookAndSeesIt() throws Exception {
        String session = signedInMember();
        // The categories load in the background with the reservations, so they are there though
        // the server stops before the page shows the answer.
        List<Runnable> background = holdBackgroundWork();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchFragment(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The held background tasks run only after the page has started and idled; the loop drains
        // until the list is empty, which also covers tasks queued while earlier ones ran.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Stopping the server before the idle leaves the page with the data already fetched and
        // nothing more, so the category sheet below must be filled from what was loaded.
        server.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_resv).getVisibility());
        main.findViewById(R.id.book_new_button).performClick();
        ListView categories = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_listview);
        // Three categories, the third (index 2) being Food and Beverage, are shown although the
        // server is down.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("Food and Beverage", categories.getAdapter().getItem(2));
        // The server is back and Robolectric's AsyncTask state is reset before the second half, so
        // the held-work setup above does not carry into the reload below.
        server.start(clubbackend.ClubServer.DEFAULT_PORT);
        ShadowPausedAsyncTask.reset();

        reserve(session, TOMORROW, "07:00:00", "07:59:59", "BH1");
        main = reservations();
        // With one booking the empty message turns INVISIBLE, not GONE, and the card shows it as
        // CONFIRMED.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty_resv).getVisibility());
        assertEquals("Court 1", text(page(main), R.id.subfac_upcoming));
        assertEquals("CONFIRMED", text(page(main), R.id.status_upcoming));
    }

    @Test
    public void newBookingTheWholeWay() throws Exception {
        String session = signedInMember();
        MainActivity main = reservations();
        main.findViewById(R.id.book_new_button).performClick();
        ListView categories = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_listview);
        // Item 0 of the sheet leads to a facility list starting with Badminton Hall; the click
        // starts ActivityReservationType, which is then built from the intent it started.
        categories.performItemClick(null, 0, 0);
        ActivityReservationType types = Robolectric.buildActivity(ActivityReservationType.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The two facility types load asynchronously; the wait ends once both rows are attached.
        waitFor(() -> ((RecyclerView) types.findViewById(R.id.reservation_type_list)).getChildCount() == 2);
        assertEquals("Badminton Hall", text(row(types, R.id.reservation_type_list, 0), R.id.type_name));

        ActivitySelectDate date = open(types, row(types, R.id.reservation_type_list, 0).findViewById(R.id.type_button), ActivitySelectDate.class);
        CalendarView calendar = date.findViewById(R.id.calendarView);
        // getMaxDate is in milliseconds; dividing by 86 400 000 gives an epoch day, which must
        // equal today plus 14 within a tolerance of one day.
        assertEquals(LocalDate.now().plusDays(14).toEpochDay(), calendar.getMaxDate() / 86400000L, 1);
        // Pressing next without touching the calendar passes today's date on, as the _selectedDate
        // extra asserted below shows.
        date.findViewById(R.id.date_nextbtn).performClick();
        ActivityController<ActivitySelectBookingTime> timeController =
                Robolectric.buildActivity(ActivitySelectBookingTime.class, shadowOf(date).getNextStartedActivity()).setup();
        ActivitySelectBookingTime time = timeController.get();
        assertEquals(LocalDate.now().toString(), time.getIntent().getStringExtra("_selectedDate"));
        RecyclerView slots = time.findViewById(R.id.time_hour_lists);
        // Each time row is half an hour: the summary later shows rows 2 to 5 as 8:00 AM to 10:00
        // AM and 120 minutes, so row 0 starts at 7:00 AM.
        assertEquals(32, slots.getAdapter().getItemCount());

        // Each press of btn_booknow checks one rule of the selection: first nothing chosen, then a
        // single 30-minute row, under the one-hour minimum.
        time.findViewById(R.id.btn_booknow).performClick();
        assertEquals("Please select booking time", ShadowToast.getTextOfLatestToast());
        row(time, R.id.time_hour_lists, 0).performClick();
        time.findViewById(R.id.btn_booknow).performClick();
        assertEquals("Minimum selection an hour", ShadowToast.getTextOfLatestToast());
        // Tapping row 6 after row 0 makes the span too long; rows 0 to 6 would be seven half-hour
        // rows, 3.5 hours, over the three-hour limit.
        row(time, R.id.time_hour_lists, 6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        time.findViewById(R.id.btn_booknow).performClick();
        assertEquals("Maximum selection 3 hours", ShadowToast.getTextOfLatestToast());
        // The screen is torn down and rebuilt from its own intent so the next selection starts
        // afresh; selected_time is read through the class, so the count asserted below is the
        // rebuilt screen's selection.
        timeController.pause().stop().destroy();

        time = Robolectric.buildActivity(ActivitySelectBookingTime.class, time.getIntent()).setup().get();
        slots = time.findViewById(R.id.time_hour_lists);
        // Row 6 is picked first, so the drag passes over a row that is already selected.
        row(time, R.id.time_hour_lists, 6).performClick();
        // A long press on row 2 starts the drag selection that the move events then extend.
        row(time, R.id.time_hour_lists, 2).performLongClick();
        drag(slots, 6);
        drag(slots, 6);
        // Dragging back leaves row 6 out, so the range ends at row 5 again.
        drag(slots, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows 2 through 5 are selected: four half-hour rows, 8:00 to 10:00 AM.
        assertEquals(4, ActivitySelectBookingTime.selected_time.size());

        ActivitySelectSubFac courts = open(time, time.findViewById(R.id.btn_booknow), ActivitySelectSubFac.class);
        FlowLayout buttons = courts.findViewById(R.id.button_area);
        // The courts load asynchronously, ending as four buttons in the FlowLayout.
        waitFor(() -> buttons.getChildCount() == 4);
        courts.findViewById(R.id.subfac_nextbtn).performClick();
        assertEquals("Please select court references", ShadowToast.getTextOfLatestToast());
        // Choosing the second button changes its background, so it no longer shares a drawable
        // state with the unchosen first one.
        buttons.getChildAt(1).performClick();
        assertNotEquals(buttons.getChildAt(0).getBackground().getConstantState(), buttons.getChildAt(1).getBackground().getConstantState());

        ActivityBookingSummary summary = open(courts, courts.findViewById(R.id.subfac_nextbtn), ActivityBookingSummary.class);
        View page = page(summary);
        assertEquals("Court 2", text(page, R.id.selected_sub));
        // Start is row 2's 8:00 AM and end is row 5's 9:30 plus 30 minutes; the length is 4 × 30 =
        // 120 minutes.
        assertEquals("8:00 AM", text(page, R.id.selected_s_time));
        assertEquals("10:00 AM", text(page, R.id.selected_e_time));
        assertEquals("120 minutes", text(page, R.id.selected_mins));
        ((EditText) summary.findViewById(R.id.edit_pax)).setText("4");
        ((EditText) summary.findViewById(R.id.edit_remarks)).setText("doubles");
        // The result dialog appears only after the request returns, hence the wait for its title
        // view.
        summary.findViewById(R.id.btn_booknow).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Reservation Submitted", text(result.findViewById(R.id.dialog_title).getRootView(), R.id.dialog_title));
        result.findViewById(R.id.ok_btn).performClick();
        // OK leads to MainActivity; 600 ms of looper time lets delayed posted work run before next
        // reads the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(MainActivity.class.getName(), next(summary));

        // Reloaded from the backend, the new Court 2 booking is now the upcoming card.
        main = reservations();
        assertEquals("Court 2", text(page(main), R.id.subfac_upcoming));

        // Submitting the same summary again asks for the slot just booked; the wait skips the
        // earlier dialog by identity.
        summary.findViewById(R.id.btn_booknow).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != result && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        View failed = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title).getRootView();
        assertEquals("Reservation Fail", text(failed, R.id.dialog_title));
        // The refusal names the court by its code, BH2 for Court 2, and gives the times as stored,
        // ending at 09:59:59, on today's date.
        assertEquals("BH2 is already booked from 08:00:00 to 09:59:59 on " + LocalDate.now(), text(failed, R.id.dialog_message));
        assertNotLogged(session);
    }

    /**
     * Builds the intent the court screen is started with once a time is chosen: tomorrow, with the
     * stored range ending 07:59:59 and the rounded range ending 08:00:00, for the facility id
     * given.
     */
    private static Intent timeChosen(String facility) {
        return new Intent(context(), ActivitySelectSubFac.class).putExtra("_selectedFacName", "Squash Court")
                .putExtra("_selectedFacID", facility).putExtra("_selectedDate", TOMORROW).putExtra("_coverPhoto", "")
                .putExtra("_startTime", "07:00:00").putExtra("_endTime", "07:59:59").putExtra("_sTime", "07:00:00")
                .putExtra("_eTime", "08:00:00").putExtra("hour_gap", 2);
    }

    @Test
    public void facilityWithoutCourtsGoesStraightOnAndFoodAndBeverageHidesSelect() throws Exception {
        signedInMember();
        // Facility 2 has no courts; half a second of looper time lets its load finish, and next
        // then opens the summary with nothing selected, where the court screen above refused.
        ActivitySelectSubFac courts = Robolectric.buildActivity(ActivitySelectSubFac.class, timeChosen("2")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ActivityBookingSummary summary = open(courts, courts.findViewById(R.id.subfac_nextbtn), ActivityBookingSummary.class);
        // One hour, 07:00 to 08:00, shows as 60 minutes.
        assertEquals("60 minutes", text(page(summary), R.id.selected_mins));

        // Category 3 is Food and Beverage, the sheet's third entry; its single type shows no
        // select button.
        Intent fnb = new Intent(context(), ActivityReservationType.class).putExtra("_catID", "3").putExtra("_name", "Food and Beverage");
        ActivityReservationType types = Robolectric.buildActivity(ActivityReservationType.class, fnb).setup().get();
        waitFor(() -> ((RecyclerView) types.findViewById(R.id.reservation_type_list)).getChildCount() == 1);
        assertEquals(View.INVISIBLE, row(types, R.id.reservation_type_list, 0).findViewById(R.id.type_button).getVisibility());
    }

    @Test
    public void aRefusedSessionOnTheBookingScreensSignsOut() throws Exception {
        // One intent per booking screen that calls the backend, paired by index with the classes
        // in types; the summary and ActivityNewReserve reuse the court-screen extras with their
        // own additions.
        Intent[] screens = {new Intent(context(), ActivityReservationType.class).putExtra("_catID", "1").putExtra("_name", "Sports"),
                timeChosen("1"), timeChosen("2").setClass(context(), ActivityBookingSummary.class).putExtra("hourgap", 2),
                timeChosen("1").setClass(context(), ActivityNewReserve.class).putExtra("_facname", "Badminton Hall").putExtra("_faccode", "1")
                        .putExtra("_startday", "0").putExtra("_endday", "14")};
        Class<?>[] types = {ActivityReservationType.class, ActivitySelectSubFac.class, ActivityBookingSummary.class, ActivityNewReserve.class};
        for (int i = 0; i < screens.length; i++) {
            // Each round signs in again because the previous round's sign-out emptied the settings
            // table, then spoils the session so the backend refuses it.
            signedInMember();
            execSQL("UPDATE mst_user_setting SET session_id = 'stale'");
            android.app.Activity activity = Robolectric.buildActivity(types[i].asSubclass(android.app.Activity.class), screens[i]).setup().get();
            // The summary calls the backend only on submit, so it needs a pax value and a tap; the
            // other screens call it on start.
            if (activity instanceof ActivityBookingSummary) {
                ((EditText) activity.findViewById(R.id.edit_pax)).setText("2");
                activity.findViewById(R.id.btn_booknow).performClick();
            }
            // An emptied settings table marks the sign-out; after a further 2 s of looper time the
            // screen must have started ActivityCheckIn.
            waitFor(() -> rowCount() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(ActivityCheckIn.class.getName(), next(activity));
        }
    }
}
