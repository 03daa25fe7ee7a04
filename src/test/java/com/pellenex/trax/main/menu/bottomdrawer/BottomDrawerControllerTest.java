/*
 * Drives the map screen under Robolectric with a canned geocoder. After a login it adds one
 * tracker and one triangular geofence, opens the screen and sets the position. It then checks the
 * bottom drawer's texts after a tap on the marker and after a map tap inside the triangle.
 */
package com.pellenex.trax.main.menu.bottomdrawer;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.main.map.MapScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformGeocoderShadow.class)
public class BottomDrawerControllerTest
{
    @Test
    public void tappingPinShowsTrackerDetailsAndTappingInsideGeofenceShowsItsDrawer() throws Exception
    {
        TraxService service = TestBackend.login("pin@mail.example");
        MapScreen.addTracker(service, "T200", "Rex", 52.5, 13.4);
        MapScreen.addGeofence(service, "Home", new LatLng(52.51, 13.41), new LatLng(52.52, 13.41), new LatLng(52.52, 13.43));
        TraxActivity activity = MapScreen.open();
        MapScreen.locate(52.49, 13.4);
        GoogleMap map = MapScreen.map(activity);

        assertTrue(map.performMarkerClick(MapScreen.marker(map, "T200")));
        View drawer = activity.findViewById(R.id.bottombar_view_container);
        // The description stays empty until the geocoded address arrives, so the test waits for
        // it. PlatformGeocoderShadow turns the tracker's 52.5, 13.4 into "Street at 52.50, 13.40".
        TestBackend.waitFor("the address", () -> text(drawer, R.id.fragment_bottom_drawer_tracker_description_text).length() > 0);
        assertEquals("Street at 52.50, 13.40", text(drawer, R.id.fragment_bottom_drawer_tracker_description_text));
        assertEquals("Rex", text(drawer, R.id.fragment_bottom_drawer_tracker_topic_text));
        assertEquals("87%", text(drawer, R.id.fragment_bottom_drawer_tracker_custom_battery_text));
        // The tracker lies 0.01° of latitude north of the located point 52.49, 13.4. That is about
        // 1.11 km, which shows as 0.69 mi.
        assertEquals("0.69 mi", text(drawer, R.id.fragment_bottom_drawer_tracker_distance_text));
        assertTrue(text(drawer, R.id.fragment_bottom_drawer_tracker_time_text).endsWith("ago"));

        // 52.515, 13.415 lies inside the Home triangle: at latitude 52.515 its edges span
        // longitudes 13.41 to 13.42.
        map.performMapClick(new LatLng(52.515, 13.415));
        TestBackend.waitFor("the geofence drawer", () -> "Home".equals(text(drawer, R.id.fragment_bottom_drawer_geofence_topic_text)));
        assertEquals(View.VISIBLE, drawer.getVisibility());
    }

    private static String text(View parent, int id)
    {
        View view = parent.findViewById(id);
        // Returns an empty string while the view is absent, so the waits above can poll before
        // that part of the drawer exists.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
