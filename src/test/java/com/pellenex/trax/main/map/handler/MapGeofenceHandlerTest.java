/*
 * Checks how the geofence handler maps a tap to a fence. Three fences are loaded: a U-shaped
 * polygon, a proximity circle and a type that draws nothing. The test then taps inside, beside and
 * outside each one and collects the names the listener reports. After that, the polygon is hidden
 * and the same tap is repeated.
 */
package com.pellenex.trax.main.map.handler;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.core.data.model.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapGeofenceHandlerTest
{
    /**
     * Builds a fence whose name is its type followed by its id, for example "poly1", which is the
     * value the listener collects.
     */
    private static Geofence fence(long id, String type, String points, float radius)
    {
        Geofence geofence = new Geofence();
        geofence.setGeofenceID(id);
        geofence.setName(type + id);
        geofence.setType(type);
        geofence.setPoints(points);
        geofence.setRadius(radius);
        geofence.setColorString("#3366FF");
        return geofence;
    }

    @Test
    public void aTapSelectsTheShownFenceItFallsIn()
    {
        final GoogleMap[] map = new GoogleMap[1];
        new MapView(RuntimeEnvironment.getApplication()).getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map[0] = googleMap;
            }
        });
        // Idling the main looper runs onMapReady, so map[0] is set before the handler is built.
        shadowOf(Looper.getMainLooper()).idle();
        MapGeofenceHandler handler = new MapGeofenceHandler(RuntimeEnvironment.getApplication(), map[0]);
        final List<String> hits = new ArrayList<>();
        handler.setMapGeofenceListener(new MapGeofenceHandler.MapGeofenceListener()
        {
            @Override
            public void onGeofenceSelected(Geofence geofence, LatLng latLng)
            {
                hits.add(geofence.getName());
            }
        });
        // a U open to the north, a 500 m proximity circle, a type the map does not draw
        Geofence u = fence(1, "poly", "[[0,0],[3,0],[3,1],[1,1],[1,2],[3,2],[3,3],[0,3]]", 0f);
        handler.addGeofence(u);
        handler.addGeofence(fence(2, "dyna", "[[10,10]]", 0.5f));
        handler.addGeofence(fence(3, "zone", "[[20,20]]", 1f));
        // Only the polygon and the proximity circle put shapes on the map.
        assertEquals(1, map[0].getPolygons().size());
        assertEquals(1, map[0].getCircles().size());

        // The first and third taps fall in the U's arms, and the second falls in its opening and
        // selects nothing.
        handler.onMapClick(new LatLng(2.5, 0.5));
        handler.onMapClick(new LatLng(2.0, 1.5));
        handler.onMapClick(new LatLng(0.5, 1.5));
        // 0.0044° of latitude is about 489 m from the centre, inside the circle; 0.0046° is about
        // 511 m, outside it.
        handler.onMapClick(new LatLng(10.0044, 10.0));
        handler.onMapClick(new LatLng(10.0046, 10.0));
        // The undrawn zone is not selected even when the tap is on its own point.
        handler.onMapClick(new LatLng(20.0, 20.0));
        assertEquals(Arrays.asList("poly1", "poly1", "dyna2"), hits);

        handler.setGeofenceVisible(u, false);
        // The same tap that selected the U before now adds no hit.
        handler.onMapClick(new LatLng(0.5, 1.5));
        assertEquals("a hidden fence is not selected", 3, hits.size());
    }
}
