/*
 * Checks the side menu of MainActivity. openMenu signs in, builds the screen and taps the
 * toolbar's navigation button, after which the member header and ten menu rows are shown. The
 * second test taps each page row and checks that the matching fragment fills R.id.container, the
 * title changes, the tapped row's text takes colorPrimarySolid while another row keeps
 * colorPrimary, and the menu hides; the tenth row leaves the welcome page shown.
 */
package com.jallevo.sarawakclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A phone tall enough for all ten menu rows at once.
@Config(qualifiers = "w360dp-h800dp")
public class MenuTest extends AppTestSupport {

    private static MainActivity openMenu() throws Exception {
        signedInMember();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ArrayList<View> toggle = new ArrayList<>();
        // The navigation button is found through the toolbar's own navigation content description.
        toolbar.findViewsWithText(toggle, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        // Idling lets the menu open and bind its rows before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static TextView title(RecyclerView menu, int row) {
        return menu.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menu_item_title);
    }

    @Test
    public void toolbarButtonOpensTheMenuWithTheMemberAndItsRows() throws Exception {
        MainActivity main = openMenu();

        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_linear).getVisibility());
        assertEquals("Demo Member", ((TextView) main.findViewById(R.id.menu_profile_name)).getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.userProfileImg)).getDrawable());
        RecyclerView menu = main.findViewById(R.id.menu_list);
        // Ten rows: the nine pages in order, with Reservation at index 2 and Contact Us at 8, then
        // a last row at index 9 whose divider frame is visible.
        assertEquals(10, menu.getAdapter().getItemCount());
        assertEquals("Reservation", title(menu, 2).getText().toString());
        assertEquals("Contact Us", title(menu, 8).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.menu_item_divider_frame).getVisibility());
    }

    @Test
    public void eachRowShowsItsPageMarksItselfAndClosesTheMenu() throws Exception {
        MainActivity main = openMenu();
        RecyclerView menu = main.findViewById(R.id.menu_list);
        Class<?>[] pages = {FragmentMain.class, FragmentProfile.class, FragmentReservation.class, FragmentReciprocalCard.class,
                FragmentHappenings.class, FragmentClubAmenities.class, FragmentClubByeLaws.class, FragmentAboutUs.class, FragmentContactUs.class};
        String[] titles = {"Welcome", "Profile", "Reservation", "Reciprocal Cards", "Happenings", "Club Amenities", "Club Bye-Laws", "About Us", "Contact Us"};
        int selected = main.getResources().getColor(R.color.colorPrimarySolid);
        int other = main.getResources().getColor(R.color.colorPrimary);

        // Rows are tapped from the last page back to the first, and each check uses the row index
        // into the parallel pages and titles arrays.
        for (int row = pages.length - 1; row >= 0; row--) {
            menu.findViewHolderForAdapterPosition(row).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(pages[row], shown.getClass());
            assertEquals(titles[row], main.getTitle().toString());
            assertEquals(selected, title(menu, row).getCurrentTextColor());
            // The contrast row is row 0, or row 1 while row 0 is the one tapped, so the tapped row
            // is always compared with a row it is not.
            assertEquals(other, title(menu, row == 0 ? 1 : 0).getCurrentTextColor());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.menu_linear).getVisibility());
        }

        // The tenth row has no entry in the arrays; tapping it leaves FragmentMain in the
        // container.
        menu.findViewHolderForAdapterPosition(9).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentMain.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
