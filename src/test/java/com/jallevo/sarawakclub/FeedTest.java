/*
 * Checks the home page of MainActivity and the screens it opens: the member header, three filled
 * sections and an empty notice section, the more buttons that open ActivityMoreList per category,
 * and event details with a photo preview. The home helper builds the activity and waits until the
 * feeds have filled or failed, so each test starts from a settled page. Sign-out on a refused
 * session and the offline case are checked on home, and sign-out also on a list closed during its
 * load.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestSupport {

    /**
     * Counts adapter items, not attached children, so rows laid out off screen still count.
     */
    private static int count(Activity screen, int list) {
        RecyclerView view = screen.findViewById(list);
        return view.getAdapter().getItemCount();
    }

    private static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the upcoming list to fill or for a toast; a toast containing "ermission",
        // which matches Permission and permission alike, is passed over so a permission notice
        // does not end the wait.
        waitFor(() -> count(main, R.id.frag_upcoming) > 0 || ShadowToast.getLatestToast() != null && !ShadowToast.getTextOfLatestToast().contains("ermission"));
        return main;
    }

    @Test
    public void homeShowsTheMemberAndTheThreeSections() throws Exception {
        signedInMember();
        MainActivity main = home();

        assertEquals("Demo Member", text(main.getWindow().getDecorView(), R.id.member_name));
        assertNotNull(((ImageView) main.findViewById(R.id.mem_pp)).getDrawable());
        // Opening home asks for the camera permission among those it last requested.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals(2, count(main, R.id.frag_upcoming));
        assertEquals(1, count(main, R.id.frag_sport_act));
        assertEquals(1, count(main, R.id.frag_promo));
        // The notice list is GONE and its empty message VISIBLE, while the upcoming list is shown
        // and its empty message GONE.
        assertEquals(View.GONE, main.findViewById(R.id.frag_club_notice).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_notice).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.empty_upcoming).getVisibility());
    }

    @Test
    public void homeSignsOutOnARefusedSessionAndReportsAConnectionFailure() throws Exception {
        signedInMember();
        execSQL("UPDATE mst_user_setting SET session_id = 'stale'");
        MainActivity main = home();
        // A stale session makes home's load empty the settings table before the wait ends;
        // ActivityCheckIn is started after 2 s of looper time and home finishes.
        assertEquals(0, rowCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ActivityCheckIn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        signedInMember();
        server.stop();
        MainActivity offline = home();
        // With the server down the feeds fail with a Connection Fail toast.
        assertEquals("Connection Fail", ShadowToast.getTextOfLatestToast());
        // With no categories loaded, the "more" buttons open nothing.
        shadowOf(offline).clearNextStartedActivities();
        // Started intents were cleared once before the loop, so any activity a button started
        // would show up here.
        for (int button : new int[]{R.id.frag_btn_upcoming_more, R.id.frag_btn_sport_act_more, R.id.frag_btn_promo_more}) {
            offline.findViewById(button).performClick();
            assertNull(shadowOf(offline).getNextStartedActivity());
        }
        // The server is back because the last part needs a live backend to refuse the session.
        server.start(clubbackend.ClubServer.DEFAULT_PORT);

        // A list closed (say, by a rotation) while it loads still signs out on a refused session.
        signedInMember();
        execSQL("UPDATE mst_user_setting SET session_id = 'stale'");
        List<Runnable> background = holdBackgroundWork();
        // The list is created, closed and destroyed while its load is held; the held task then
        // runs for the closed screen and must still empty the settings table.
        Robolectric.buildActivity(ActivityMoreList.class, new Intent().putExtra("catID", "2")).setup().pause().stop().destroy();
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rowCount());
    }

    @Test
    public void moreButtonsOpenTheListOfTheirCategory() throws Exception {
        signedInMember();
        MainActivity main = home();
        int[] buttons = {R.id.frag_btn_upcoming_more, R.id.frag_btn_sport_act_more, R.id.frag_btn_promo_more, R.id.frag_btn_notice_more};
        // The four buttons map to categories 1 to 4 in order; getNextStartedActivity removes the
        // intent it returns, so each pass reads only its own click's intent.
        String[] categories = {"1", "2", "3", "4"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(categories[i], shadowOf(main).getNextStartedActivity().getStringExtra("catID"));
        }

        ActivityMoreList more = open(main, main.findViewById(R.id.frag_btn_sport_act_more), ActivityMoreList.class);
        // Category 2's list loads one sport event; its cover image arrives later than the text,
        // hence the separate wait.
        waitFor(() -> count(more, R.id.viewmore) == 1);
        RecyclerView list = more.findViewById(R.id.viewmore);
        View row = list.getChildAt(0);
        assertEquals("Badminton Night", text(row, R.id.viewmore_list_title));
        assertEquals("2027-01-10", text(row, R.id.viewmore_list_date));
        assertEquals("Friendly badminton games every Friday night.", text(row, R.id.viewmore_list_desc));
        waitFor(() -> ((ImageView) row.findViewById(R.id.viewmore_list_cover)).getDrawable() != null);

        // Tapping the row opens the event details, which load the title asynchronously and list
        // one more image.
        ActivityEventDetails details = open(more, row, ActivityEventDetails.class);
        waitFor(() -> text(details.getWindow().getDecorView(), R.id.evt_title).equals("Badminton Night"));
        assertEquals(1, count(details, R.id.event_other_img));
    }

    @Test
    public void homeCardOpensTheEventWithItsThumbnailsAndPreview() throws Exception {
        signedInMember();
        MainActivity main = home();
        RecyclerView upcoming = main.findViewById(R.id.frag_upcoming);
        // The first upcoming card opens the Annual Dinner event.
        ActivityEventDetails details = open(main, upcoming.getChildAt(0), ActivityEventDetails.class);
        View page = details.getWindow().getDecorView();
        waitFor(() -> text(page, R.id.evt_title).equals("Annual Dinner"));

        assertEquals("The club's annual dinner in the main hall.", text(page, R.id.evt_desc));
        assertEquals("2027-06-20", text(page, R.id.evt_date));
        RecyclerView thumbnails = details.findViewById(R.id.event_other_img);
        // Two thumbnails; tapping the second opens PhotoPreview with a pager over both images, and
        // close_view finishes it.
        waitFor(() -> thumbnails.getChildCount() == 2);

        PhotoPreview preview = open(details, thumbnails.getChildAt(1), PhotoPreview.class);
        ViewPager pager = preview.findViewById(R.id.imagePager);
        assertEquals(2, pager.getAdapter().getCount());
        preview.findViewById(R.id.close_view).performClick();
        assertTrue(preview.isFinishing());
    }
}
