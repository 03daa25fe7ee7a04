/*
 * Exercises the tracker list in the navigation drawer with two trackers, one of them with an end
 * date. Rows show name and battery, and a row tap selects the tracker on the map. The options
 * dialog starts the settings, sharing or renewal screen, or deletes the tracker on the server. The
 * add button leads to adding a tracker or a phone, and a second test recreates the activity while
 * a deletion is pending.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.main.MainScreen;
import com.pellenex.trax.main.menu.AddPhoneActivity;
import com.pellenex.trax.main.menu.AddTrackerActivity;
import com.pellenex.trax.settings.tracker.TrackerSettingsActivity;
import com.pellenex.trax.sharing.RequestsAndSharingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pellenex.trax.main.MainScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerListFragmentTest
{
    /**
     * Opens the list through the drawer's menu item; idle runs the fragment transaction so the
     * recycler view can be found.
     */
    private static RecyclerView openList(TraxActivity activity)
    {
        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_tracker, 0);
        idle();
        return activity.findViewById(R.id.fragment_tracker_list_recycler_view);
    }

    /**
     * Runs pending work, then takes the next started activity off the shadow's queue and returns
     * its class name. If nothing was started, the intent is null and the call throws.
     */
    private static String started(TraxActivity activity)
    {
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void rowsTapsOptionsAndTheAddButton() throws Exception
    {
        TraxActivity activity = MainScreen.open("list@mail.example");
        // The fed status reports battery 0.8 for L1, which its row shows as "80%".
        TestBackend.get().feedStatus("L1", 48.2, 16.37, 0.8, 0);
        MainScreen.addTracker("L1", "Rex").setExpiresInDays(30);
        MainScreen.addTracker("L2", "Max");
        RecyclerView list = openList(activity);
        assertEquals(2, list.getChildCount());
        assertEquals("Rex", ((TextView) list.getChildAt(0).findViewById(R.id.fragment_tracker_list_item_tracker_name_text)).getText().toString());
        assertEquals("80%", ((TextView) list.getChildAt(0).findViewById(R.id.fragment_tracker_list_item_battery_text)).getText().toString());

        // a tap closes the list and selects the tracker on the map
        list.getChildAt(0).findViewById(R.id.fragment_tracker_list_item_container).performClick();
        idle();
        assertEquals(null, activity.findViewById(R.id.fragment_tracker_list_recycler_view));
        assertTrue(activity.getMainMapFragment().getBottomDrawerCtrl().isVisible());

        // Rex has 30 days left: settings, delete, share, renew
        openList(activity).getChildAt(0).findViewById(R.id.fragment_tracker_list_item_options_image).performClick();
        // The dialog's entries by index are 0 settings, 1 delete, 2 share and 3 renew. Renew
        // appears for Rex, which has an end date, while Max below gets only 3 entries.
        assertEquals(4, MainScreen.dialog().getListView().getCount());
        MainScreen.pick(0);
        // peek leaves the intent queued, so started can still take it off.
        TestBackend.waitFor("the settings", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TrackerSettingsActivity.class.getName(), started(activity));
        list = openList(activity);
        list.getChildAt(0).findViewById(R.id.fragment_tracker_list_item_options_image).performClick();
        MainScreen.pick(2);
        assertEquals(RequestsAndSharingActivity.class.getName(), started(activity));
        list.getChildAt(0).findViewById(R.id.fragment_tracker_list_item_options_image).performClick();
        MainScreen.pick(3);
        Intent renew = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddTrackerActivity.class.getName(), renew.getComponent().getClassName());
        // Renewing hands the tracker id L1 to AddTrackerActivity in the "imei" extra.
        assertEquals("L1", renew.getStringExtra("imei"));

        // Max has no end date: no renew; delete asks, then the server drops it
        list.getChildAt(1).findViewById(R.id.fragment_tracker_list_item_options_image).performClick();
        assertEquals(3, MainScreen.dialog().getListView().getCount());
        MainScreen.pick(1);
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        final RecyclerView rows = list;
        // rows is a final copy for the lambda. After Max is deleted, one row and one server
        // tracker remain.
        TestBackend.waitFor("the removal", () -> rows.getChildCount() == 1);
        assertEquals(1, TestBackend.get().getTrackers("list@mail.example").length());

        // the add button offers a tracker or a phone
        activity.findViewById(R.id.fragment_tracker_list_fab).performClick();
        idle();
        // In the add button's dialog, positive starts adding a tracker and negative starts adding
        // a phone.
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AddTrackerActivity.class.getName(), started(activity));
        activity.findViewById(R.id.fragment_tracker_list_fab).performClick();
        idle();
        MainScreen.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AddPhoneActivity.class.getName(), started(activity));
    }

    /** A removal answered after the list has gone (a rotation) still completes. */
    @Test
    public void aRemovalAnsweredAfterTheListHasGone() throws Exception
    {
        TraxActivity activity = MainScreen.open("gone@mail.example");
        MainScreen.addTracker("G1", "Rex");
        openList(activity).getChildAt(0).findViewById(R.id.fragment_tracker_list_item_options_image).performClick();
        MainScreen.pick(1);
        // The delete is confirmed through the dialog's button, and the activity is then recreated
        // while the removal is still pending.
        MainScreen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.recreate();
        // The tracker handler still drops G1, and the final idle runs the remaining callbacks
        // without an error.
        TestBackend.waitFor("the removal", () -> MainScreen.service().getTrackerHandler().existingTracker("G1") == null);
        idle();
    }
}
