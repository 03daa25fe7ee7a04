/*
 * Robolectric tests of the bottom drawer that opens when a tracker marker is clicked on the main
 * map. Each test logs in, registers trackers through MapScreen.addTracker, opens the screen and
 * clicks drawer buttons through the local click helper. That helper polls until the button exists,
 * because the drawer is filled after the marker click, and it fails when performClick handles
 * nothing. Activities launched from the drawer are read back from Robolectric's queue of started
 * intents. The tests cover following a tracker, opening its history and settings, telling apart
 * trackers whose IDs overlap, and opening history before the map is ready.
 */
package com.pellenex.trax.main.map;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.settings.tracker.TrackerSettingsActivity;
import com.pellenex.trax.settings.tracker.history.TrackerHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pellenex.trax.main.map.MapScreen.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMapFragmentTest
{
    @Test
    public void trackerDrawerFollowsTheTrackerOpensHistoryAndLoadsSettings() throws Exception
    {
        TraxService service = TestBackend.login("follow@mail.example");
        MapScreen.addTracker(service, "T300", "Rex", 52.5, 13.4);
        TraxActivity activity = MapScreen.open();
        GoogleMap map = MapScreen.map(activity);
        // The drawer container is found once; its buttons are looked up inside it on each use,
        // because its content changes with the selected tracker.
        View drawer = activity.findViewById(R.id.bottombar_view_container);

        map.performMarkerClick(MapScreen.marker(map, "T300"));
        click(activity, drawer, R.id.fragment_bottom_drawer_tracker_follow_button);
        assertEquals("Unfollow", ((TextView) drawer.findViewById(R.id.fragment_bottom_drawer_tracker_follow_button)).getText().toString());
        // A new position pushed for the followed tracker; the wait below ends once the camera
        // latitude passes 52.55, halfway between 52.5 and 52.6.
        TestBackend.get().feedStatus("T300", 52.6, 13.5, 0.8, 0);
        TestBackend.waitFor("the camera on the followed tracker", () -> map.getCameraPosition().target.latitude > 52.55);
        assertNear(new LatLng(52.6, 13.5), map.getCameraPosition().target);

        click(activity, drawer, R.id.fragment_bottom_drawer_tracker_history_button);
        // getNextStartedActivity removes the intent it returns, so each launch is read only once
        // and a later call sees only newer launches.
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackerHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("T300", history.getStringExtra(TrackerHistoryActivity.ExtraTrackerID));
        // The default of -1 makes the check fail if the map type extra is absent, so the history
        // screen is expected to get the current type.
        assertEquals(map.getMapType(), history.getIntExtra(TrackerHistoryActivity.ExtraMapType, -1));
        // Opening history is expected to close the drawer, which is why the marker is clicked
        // again before the settings button.
        assertFalse(activity.getMainMapFragment().getBottomDrawerCtrl().isVisible());

        map.performMarkerClick(MapScreen.marker(map, "T300"));
        click(activity, drawer, R.id.fragment_bottom_drawer_tracker_settings_button);
        // A one-element array lets the polling lambda keep the intent it found, since the settings
        // screen is launched only after an asynchronous step.
        Intent[] settings = { null };
        TestBackend.waitFor("the tracker settings", () -> (settings[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(TrackerSettingsActivity.class.getName(), settings[0].getComponent().getClassName());
        // The settings screen reads the tracker under the literal key "tracker_id", unlike
        // history, which uses constants of its activity.
        assertEquals("T300", settings[0].getStringExtra("tracker_id"));
    }

    @Test
    public void followSwitchesFromATrackerWhoseIdContainsThisOneAndUnfollows() throws Exception
    {
        TraxService service = TestBackend.login("ids@mail.example");
        MapScreen.addTracker(service, "T1", "One", 52.5, 13.4);
        // The ID "T10" starts with "T1", so the drawer for T1 must compare whole IDs to tell it
        // apart from the tracker already followed.
        MapScreen.addTracker(service, "T10", "Ten", 52.6, 13.5);
        TraxActivity activity = MapScreen.open();
        GoogleMap map = MapScreen.map(activity);
        View drawer = activity.findViewById(R.id.bottombar_view_container);
        // The same FollowingTrackerController instance is used by the screen, so its state can be
        // checked directly.
        FollowingTrackerController following = FollowingTrackerController.getInstance();

        map.performMarkerClick(MapScreen.marker(map, "T10"));
        click(activity, drawer, R.id.fragment_bottom_drawer_tracker_follow_button);
        map.performMarkerClick(MapScreen.marker(map, "T1"));
        // The drawer still shows T10 until its topic text changes to T1's name "One"; clicking
        // earlier could hit the button of the old content.
        TestBackend.waitFor("the drawer of T1", () -> "One".equals(text(drawer, R.id.fragment_bottom_drawer_tracker_topic_text)));
        click(activity, drawer, R.id.fragment_bottom_drawer_tracker_follow_button);
        assertEquals("T1", following.getFollowedTrackerID());
        assertEquals("Unfollow", text(drawer, R.id.fragment_bottom_drawer_tracker_follow_button));

        // The same button now unfollows, so one button toggles between both states and its label
        // follows.
        click(activity, drawer, R.id.fragment_bottom_drawer_tracker_follow_button);
        assertFalse(following.isFollowing());
        assertEquals("Follow", text(drawer, R.id.fragment_bottom_drawer_tracker_follow_button));
    }

    @Test
    public void historyFromTheDrawerBeforeTheMapIsReadyUsesTheDefaultMapType() throws Exception
    {
        TraxService service = TestBackend.login("early@mail.example");
        MapScreen.addTracker(service, "T400", "Rex", 52.5, 13.4);
        // The activity is resumed but never made visible and MapScreen.map is not called, so the
        // drawer works without a ready map.
        TraxActivity activity = MapScreen.build().create().start().resume().get();
        // Without a ready map there is no marker to click, so the drawer is opened directly with
        // the tracker from the handler.
        activity.getMainMapFragment().getBottomDrawerCtrl().showBottomNavigationDrawer(service.getTrackerHandler().existingTracker("T400"));
        click(activity, activity.findViewById(R.id.bottombar_view_container), R.id.fragment_bottom_drawer_tracker_history_button);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals("T400", history.getStringExtra(TrackerHistoryActivity.ExtraTrackerID));
        // With no map ready, the launch leaves out the map type extra instead of passing a value.
        assertFalse(history.hasExtra(TrackerHistoryActivity.ExtraMapType));
    }

    /**
     * Polls until the button exists, then requires performClick to return true, which Android does
     * only when a click listener was set and called.
     */
    private static void click(TraxActivity activity, View drawer, int id) throws Exception
    {
        TestBackend.waitFor("the drawer button", () -> drawer.findViewById(id) != null);
        assertTrue(drawer.findViewById(id).performClick());
    }

    /**
     * Returns null when the view is not in the tree yet, so callers can compare with "One".equals
     * inside a poll without throwing.
     */
    private static String text(View parent, int id)
    {
        View view = parent.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
