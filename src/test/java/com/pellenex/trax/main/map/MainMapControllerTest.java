/*
 * Robolectric tests of the main map screen, driven through TestBackend and the MapScreen helpers.
 * The first test sets the camera and map type on one activity, destroys it, and checks that a
 * fresh activity shows the same camera and type. It then checks that a tracker's marker and
 * circle, a geofence's polygon and a later pushed position all reach the map. The second test
 * follows location fixes from a screen that is started but not yet resumed, through the status
 * banner, the user marker, the first centring and the my-location button. Each test logs in first
 * and keeps the returned service for registering data.
 */
package com.pellenex.trax.main.map;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.main.map.preference.MapPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.pellenex.trax.main.map.MapScreen.assertNear;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainMapControllerTest
{
    @Test
    public void mapRestoresCameraAndTypeThenShowsTrackersGeofencesAndPushedPositions() throws Exception
    {
        TraxService service = TestBackend.login("map@mail.example");
        ActivityController<TraxActivity> first = MapScreen.build().setup();
        GoogleMap map = MapScreen.map(first.get());
        // The camera is moved on the live map, so a second activity can only show this position if
        // the first one stored it before it was destroyed.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.1, 11.5), 12));
        // Only the preference is written; the assertion below shows that the open map picks up the
        // change without a restart.
        MapPreference.get().mapType.set(GoogleMap.MAP_TYPE_SATELLITE);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // A full teardown, so that the activity built next shares no in-memory view state with
        // this one.
        first.pause().stop().destroy();

        map = MapScreen.map(MapScreen.build().setup().get());
        // assertNear allows 1e-4 degrees on each axis, which is about 11 m of latitude.
        assertNear(new LatLng(48.1, 11.5), map.getCameraPosition().target);
        assertEquals(12f, map.getCameraPosition().zoom, 0.01f);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        MapScreen.addTracker(service, "T100", "Rex", 52.5, 13.4);
        LatLng[] corners = { new LatLng(52.51, 13.41), new LatLng(52.52, 13.41), new LatLng(52.52, 13.43) };
        MapScreen.addGeofence(service, "Home", corners);
        Marker pin = MapScreen.marker(map, "T100");
        assertNear(new LatLng(52.5, 13.4), pin.getPosition());
        // Index 0 is taken as the tracker's circle because the geofence added above is of type
        // "poly" with radius 0 and is expected as a polygon instead.
        Circle radius = map.getCircles().get(0);
        assertNear(pin.getPosition(), radius.getCenter());
        // The lists must be equal in order and length, so the polygon has exactly the three
        // corners as given, with no closing point added.
        assertEquals(Arrays.asList(corners), map.getPolygons().get(0).getPoints());

        TestBackend.get().feedStatus("T100", 52.6, 13.5, 0.8, 0);
        // The threshold 52.55 lies between the old latitude 52.5 and the pushed 52.6, so the wait
        // ends only once the push has reached the marker.
        TestBackend.waitFor("the pushed position", () -> pin.getPosition().latitude > 52.55);
        assertNear(new LatLng(52.6, 13.5), pin.getPosition());
        // The circle is expected to move together with the marker rather than stay at the first
        // position.
        assertNear(new LatLng(52.6, 13.5), radius.getCenter());
        assertEquals(15.0, radius.getRadius(), 0.01);
    }

    @Test
    public void userLocationShowsMarkerCentresOnFirstFixClearsBannerAndMyLocationButtonCentres() throws Exception
    {
        TestBackend.login("me@mail.example");
        // The activity is created and started but not resumed, so the banner is checked before any
        // fix and before the map is shown.
        ActivityController<TraxActivity> screen = MapScreen.build().create().start();
        View fragment = screen.get().getMainMapFragment().getView();
        View banner = fragment.findViewById(R.id.mainmap_statusview);
        // MapScreen.text reads the last child when the banner is a view group, which is the status
        // text in front.
        assertEquals(screen.get().getString(R.string.status_no_location), MapScreen.text(banner));

        // locate first advances the main looper by 3 seconds, then reports a network fix and runs
        // the looper, so the screen handles the fix before the next line.
        MapScreen.locate(52.52, 13.40);
        assertEquals("", MapScreen.text(banner));
        // The activity is resumed and made visible only now, so the map exists after the fix was
        // handled; the marker and the centring must still match that earlier fix.
        GoogleMap map = MapScreen.map(screen.resume().visible().get());
        LatLng user = new LatLng(52.52, 13.40);
        // The user marker is the one with a null title, as opposed to tracker markers, which carry
        // the tracker ID.
        assertNear(user, MapScreen.marker(map, null).getPosition());
        assertNear(user, map.getCameraPosition().target);

        // The camera is moved far from the user at zoom 5, so that the button's effect on both
        // position and zoom can be seen.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -3.7), 5));
        fragment.findViewById(R.id.fab_my_location).performClick();
        assertNear(user, map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0.01f);

        // A second fix only checks the marker; the camera is not asserted because only the first
        // fix is expected to centre the map.
        MapScreen.locate(52.53, 13.41);
        assertNear(new LatLng(52.53, 13.41), MapScreen.marker(map, null).getPosition());
    }
}
