/*
 * Robolectric tests of GeofenceModeController, the map mode that draws, edits and saves geofences.
 * The tests draw polygons and rectangles from the geofence list and the FAB, drag a corner of a
 * stored fence and check the server copy, and turn a proximity fence around the user on and off.
 * They also cover proximity started before the map is ready, proximity without a fix, and editing
 * a radius fence. The tests use MainScreen helpers to open the screen, run the looper, touch views
 * and answer dialogs, plus local helpers for the map, the drawing overlay, permissions and a
 * location fix. Results are read from started intents, from the controller's mode and from
 * TestBackend's stored fences for each account.
 */
package com.pellenex.trax.main.map.controller;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.main.MainScreen;
import com.pellenex.trax.main.map.FollowingTrackerController;
import com.pellenex.trax.settings.geofence.GeofenceSettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.pellenex.trax.main.MainScreen.idle;
import static com.pellenex.trax.main.MainScreen.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceModeControllerTest
{
    /**
     * Asks for the map and runs the looper once instead of polling, so the result is null if the
     * map is not ready after that.
     */
    private static GoogleMap map(TraxActivity activity)
    {
        final GoogleMap[] map = new GoogleMap[1];
        activity.getMainMapFragment().getMapSource().getMapView().getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    private static View drawingView(TraxActivity activity)
    {
        // The drawing overlay is the holder's first child; getChildAt returns null when the holder
        // is empty, as in proximity mode.
        return ((ViewGroup) activity.findViewById(R.id.mainmap_geofence_holder)).getChildAt(0);
    }

    private static void allowLocation()
    {
        // Only location permissions are granted here, not the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Position reporting allowed as in the general settings, and a fix. */
    private static void locate(TraxActivity activity)
    {
        // Sending the user's location is turned on through AccountSettings before the fix is
        // reported.
        new AccountSettings().mutableCopy().setSendUserLocationEnabled(true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // This position is checked later as the camera target and as the centre of the proximity
        // fence.
        here.setLatitude(59.33);
        here.setLongitude(18.06);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The looper is run so the reported fix is handled before the caller continues.
        idle();
    }

    @Test
    public void drawNewGeofenceFromTheListAndTheFab() throws Exception
    {
        TraxActivity activity = MainScreen.open("draw@mail.example");
        GeofenceModeController controller = activity.getMainMapFragment().getGeofenceModeCtrl();
        // Opening the geofence list from the navigation menu gives access to the list's FAB.
        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_geofence, 0);
        idle();
        activity.findViewById(R.id.fragment_geofence_list_fab).performClick();
        idle();
        assertEquals(GeofenceModeController.ModePolygon, controller.getGeofenceMode());

        // two taps: too few points, the snackbar asks for more
        touch(drawingView(activity), 100, 100);
        // Two points are too few; saving must show a snackbar and launch nothing, while a third
        // point below makes the save work.
        touch(drawingView(activity), 200, 100);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        assertEquals(activity.getString(R.string.controller_geofence_mode_snackbar_more_points_message_text), MainScreen.snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        touch(drawingView(activity), 150, 200);
        // The expected first point comes from the map's projection of the same pixel, so the saved
        // value must match it within 1e-9.
        LatLng first = map(activity).getProjection().fromScreenLocation(new Point(100, 100));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeofenceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen gets the points as a JSON string of [latitude, longitude] pairs, in
        // drawing order.
        JSONArray points = new JSONArray(settings.getStringExtra("geofencePoints"));
        assertEquals(3, points.length());
        assertEquals(first.latitude, points.getJSONArray(0).getDouble(0), 1e-9);
        assertEquals(first.longitude, points.getJSONArray(0).getDouble(1), 1e-9);
        // Handing the shape to the settings screen ends the drawing mode.
        assertEquals(GeofenceModeController.ModeOff, controller.getGeofenceMode());

        // the FAB, the tool picker: a rectangle has its four corners at once
        activity.findViewById(R.id.fab_geofence).performClick();
        idle();
        // From FAB drawing mode the tool picker is opened through a menu item, and the rectangle
        // tool is chosen in it.
        shadowOf(activity).clickMenuItem(R.id.action_geofence_mode);
        idle();
        activity.findViewById(R.id.fragment_geofence_drawer_mode_rect_container).performClick();
        idle();
        assertEquals(GeofenceModeController.ModeRectangle, controller.getGeofenceMode());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        // The rectangle is saved without any touch, so its four corners exist as soon as the tool
        // is chosen.
        assertEquals(4, new JSONArray(shadowOf(activity).getNextStartedActivity().getStringExtra("geofencePoints")).length());

        // back with points drawn asks first; discarding ends the mode
        activity.findViewById(R.id.fab_geofence).performClick();
        idle();
        touch(drawingView(activity), 100, 100);
        MainScreen.backArrow(activity);
        // With one point drawn, the back arrow opens a confirmation dialog instead of leaving the
        // mode at once.
        assertNotNull(MainScreen.dialog());
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GeofenceModeController.ModeOff, controller.getGeofenceMode());
        // Discarding launches no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editAGeofenceShapeSavesItOnTheServer() throws Exception
    {
        TraxActivity activity = MainScreen.open("edit@mail.example");
        // A square from -30 to 30 degrees on both axes, so a click at 5, 5 lies inside it.
        MainScreen.addGeofence("Home", "poly", "[[30.0,-30.0],[30.0,30.0],[-30.0,30.0],[-30.0,-30.0]]", 0f);
        idle();
        GoogleMap map = map(activity);
        // A tracker is followed before editing, because entering edit mode is expected to stop
        // following.
        FollowingTrackerController.getInstance().followTracker("T1");
        map.performMapClick(new LatLng(5.0, 5.0));
        idle();
        activity.findViewById(R.id.fragment_bottom_drawer_geofence_edit_geofence_button).performClick();
        idle();
        GeofenceModeController controller = activity.getMainMapFragment().getGeofenceModeCtrl();
        assertEquals(GeofenceModeController.ModeEdit, controller.getGeofenceMode());
        assertFalse(FollowingTrackerController.getInstance().isFollowing());

        // drag the first corner 40 px right and down
        Point corner = map.getProjection().toScreenLocation(new LatLng(30.0, -30.0));
        // A drag from the corner in two 20 px steps, ending 40 px right and down.
        touch(drawingView(activity), corner.x, corner.y, corner.x + 20, corner.y + 20, corner.x + 40, corner.y + 40);
        // The expected new corner is the projection of the end pixel of the drag.
        LatLng moved = map.getProjection().fromScreenLocation(new Point(corner.x + 40, corner.y + 40));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The wait ends once the first stored latitude is no longer 30.0, that is, when the edited
        // shape has reached the server.
        TestBackend.waitFor("the edited points", () -> TestBackend.get().getGeofences("edit@mail.example").getJSONObject(0)
                .getJSONArray("points").getJSONArray(0).getDouble(0) != 30.0);
        JSONArray saved = TestBackend.get().getGeofences("edit@mail.example").getJSONObject(0).getJSONArray("points");
        // Dragging moves a corner but keeps four points, and the third corner stays at -30 within
        // 0.5 degrees.
        assertEquals(4, saved.length());
        assertEquals(moved.latitude, saved.getJSONArray(0).getDouble(0), 1e-9);
        assertEquals(moved.longitude, saved.getJSONArray(0).getDouble(1), 1e-9);
        assertEquals(-30.0, saved.getJSONArray(2).getDouble(0), 0.5);
        TestBackend.waitFor("the end of editing", () -> controller.getGeofenceMode() == GeofenceModeController.ModeOff);
    }

    @Test
    public void proximityToggleCreatesAroundTheUserAndRemoves() throws Exception
    {
        // Permissions are granted before the screen opens.
        allowLocation();
        TraxActivity activity = MainScreen.open("near@mail.example");
        locate(activity);

        activity.findViewById(R.id.fab_proximity).performClick();
        idle();
        GeofenceModeController controller = activity.getMainMapFragment().getGeofenceModeCtrl();
        assertEquals(GeofenceModeController.ModeProximity, controller.getGeofenceMode());
        // Proximity mode centres the camera on the fix.
        assertEquals(59.33, map(activity).getCameraPosition().target.latitude, 1e-6);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        TestBackend.waitFor("the proximity geofence", () -> TestBackend.get().getGeofences("near@mail.example").length() == 1);
        JSONObject saved = TestBackend.get().getGeofences("near@mail.example").getJSONObject(0);
        assertEquals("dyna", saved.getString("type"));
        // The stored radius is the controller's minRadius divided by 1000.
        assertEquals(GeofenceModeController.minRadius / 1000, saved.getDouble("radius"), 1e-6);
        // Both conditions are needed: the handler must hold the dynamic fence and the mode must be
        // back to off before the centre is read.
        TestBackend.waitFor("its default schedule", () -> MainScreen.service().getGeofenceHandler().existingDynamicGeofence() != null
                && controller.getGeofenceMode() == GeofenceModeController.ModeOff);
        // created around the user
        assertEquals(59.33, MainScreen.service().getGeofenceHandler().existingDynamicGeofence().pointsToArray()[0].latitude, 1e-6);

        // the same button now turns it off
        activity.findViewById(R.id.fab_proximity).performClick();
        final FloatingActionButton toggle = activity.findViewById(R.id.fab_proximity);
        // The button label switching back to the turn-on text shows that the removal finished; the
        // server must then hold no fences.
        TestBackend.waitFor("the removal", () -> activity.getString(R.string.floating_action_button_mini_text_proximity_turn_on)
                .equals(toggle.getLabelText()));
        assertEquals(0, TestBackend.get().getGeofences("near@mail.example").length());
    }

    @Test
    public void proximityToggledBeforeTheMapIsReady() throws Exception
    {
        allowLocation();
        MainScreen.login("early@mail.example");
        // The activity is resumed but not visible, so the proximity button is clicked before the
        // map exists.
        ActivityController<TraxActivity> screen = Robolectric.buildActivity(TraxActivity.class).create().start().resume();
        TraxActivity activity = screen.get();
        locate(activity);
        activity.findViewById(R.id.fab_proximity).performClick();
        // Becoming visible lets the map load after the click, and the mode must still be
        // proximity.
        screen.visible();
        idle();
        assertEquals(GeofenceModeController.ModeProximity, activity.getMainMapFragment().getGeofenceModeCtrl().getGeofenceMode());

        // the Back key leaves the mode after its confirmation, and the screen stays
        activity.onBackPressed();
        idle();
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GeofenceModeController.ModeOff, activity.getMainMapFragment().getGeofenceModeCtrl().getGeofenceMode());
        // Back only leaves the mode after confirmation and does not close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void proximityToolWithoutAFixSavesNothing() throws Exception
    {
        TraxActivity activity = MainScreen.open("nofix@mail.example");
        map(activity);
        GeofenceModeController controller = activity.getMainMapFragment().getGeofenceModeCtrl();
        // The tool is chosen on the controller directly; proximity mode has no drawing overlay.
        controller.selectGeofenceTool(GeofenceModeController.ToolProximity);
        assertEquals(GeofenceModeController.ModeProximity, controller.getGeofenceMode());
        assertNull(drawingView(activity));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        // With no fix there is no centre, so saving stores no fence.
        assertEquals(0, TestBackend.get().getGeofences("nofix@mail.example").length());
    }

    @Test
    public void editingARadiusFenceOfAnotherTypeSavesThatFence() throws Exception
    {
        final String email = "radius@mail.example";
        TraxActivity activity = MainScreen.open(email);
        MainScreen.addGeofence("Near me", "dyna", "[]", 0.2f);
        // Two fences with a radius: a dynamic one with no points and a circle with one centre.
        MainScreen.addGeofence("Zone", "circle", "[[1.0,1.0]]", 0.3f);
        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_geofence, 0);
        idle();
        ((ViewGroup) activity.findViewById(R.id.fragment_geofence_list_recycler_view)).getChildAt(0)
                .findViewById(R.id.fragment_geofence_list_item_options_image).performClick();
        // The entry at index 1 of the item's options is chosen, which is expected to start
        // proximity editing.
        MainScreen.pick(1);
        final GeofenceModeController controller = activity.getMainMapFragment().getGeofenceModeCtrl();
        assertEquals(GeofenceModeController.ModeEditProximity, controller.getGeofenceMode());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        TestBackend.waitFor("the save", () -> controller.getGeofenceMode() == GeofenceModeController.ModeOff);
        JSONObject dynamic = TestBackend.get().getGeofences(email).getJSONObject(0);
        assertEquals("Near me", dynamic.getString("name"));
        // After the save, the dynamic fence keeps its name and its 0.2 radius.
        assertEquals(0.2, dynamic.getDouble("radius"), 1e-6);
    }
}
