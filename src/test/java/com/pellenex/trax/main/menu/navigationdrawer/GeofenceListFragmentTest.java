/*
 * Exercises the geofence list in the navigation drawer on a logged-in main screen. Three geofences
 * are added and the list is opened through the drawer menu. The row tap and each options entry
 * (settings, edit, delete) are then checked against the map controllers, the started activities
 * and the server's geofence list.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.main.MainScreen;
import com.pellenex.trax.main.map.controller.GeofenceModeController;
import com.pellenex.trax.settings.geofence.GeofenceSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pellenex.trax.main.MainScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceListFragmentTest
{
    /**
     * Each opening goes through the drawer's menu item, and idle lets the fragment transaction run
     * before the recycler view is looked up. A row tap closes the list, so it has to be reopened.
     */
    private static RecyclerView openList(TraxActivity activity)
    {
        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_geofence, 0);
        idle();
        return activity.findViewById(R.id.fragment_geofence_list_recycler_view);
    }

    /**
     * Taps the options icon of a visible row and picks entry `which` in the dialog it opens: as
     * used below, 0 opens settings, 1 starts editing and 2 deletes.
     */
    private static void options(RecyclerView list, int row, int which)
    {
        list.getChildAt(row).findViewById(R.id.fragment_geofence_list_item_options_image).performClick();
        MainScreen.pick(which);
    }

    @Test
    public void tapSettingsEditAndDelete() throws Exception
    {
        TraxActivity activity = MainScreen.open("fences@mail.example");
        Geofence home = MainScreen.addGeofence("Home", "poly", "[[30.0,-30.0],[30.0,30.0],[-30.0,30.0]]", 0f);
        MainScreen.addGeofence("Near me", "dyna", "[]", 0.2f);
        MainScreen.addGeofence("Work", "poly", "[[1.0,1.0],[1.0,2.0],[2.0,2.0]]", 0f);
        RecyclerView list = openList(activity);
        // Only Home and Work become rows; the "dyna" fence Near me is not listed.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Home", ((TextView) row.findViewById(R.id.fragment_geofence_list_item_geofence_name_text)).getText().toString());

        // a tap closes the list and shows the geofence with its drawer
        row.findViewById(R.id.fragment_geofence_list_item_container).performClick();
        idle();
        assertNull(activity.findViewById(R.id.fragment_geofence_list_recycler_view));
        assertTrue(activity.getMainMapFragment().getBottomDrawerCtrl().isVisible());

        list = openList(activity);
        options(list, 0, 0);
        TestBackend.waitFor("the settings", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeofenceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the geofence by its id in the "geofenceID" extra.
        assertEquals(home.getGeofenceID().longValue(), settings.getLongExtra("geofenceID", 0));

        options(list, 0, 1);
        GeofenceModeController controller = activity.getMainMapFragment().getGeofenceModeCtrl();
        assertEquals(GeofenceModeController.ModeEdit, controller.getGeofenceMode());
        MainScreen.backArrow(activity);
        // Leaving edit mode with the back arrow shows a dialog, and its positive button returns
        // the controller to ModeOff.
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GeofenceModeController.ModeOff, controller.getGeofenceMode());

        list = openList(activity);
        // Row 1 is Work. After the positive answer its row disappears, and the server still holds
        // Home and Near me, so its list has length 2.
        options(list, 1, 2);
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        // A final copy, because list is reassigned and the lambda needs an effectively final
        // variable.
        final RecyclerView rows = list;
        TestBackend.waitFor("the removal", () -> rows.getChildCount() == 1);
        assertEquals(2, TestBackend.get().getGeofences("fences@mail.example").length());
    }
}
