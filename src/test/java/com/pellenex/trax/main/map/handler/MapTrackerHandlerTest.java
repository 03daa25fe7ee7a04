/*
 * Checks which trackers the tracker handler shows as map pins and circles, and when a pin tap is
 * passed to the listener. Trackers are loaded with different states, pending flags and positions,
 * and later updated or removed through the handler's callbacks. Pins are looked up on the
 * Robolectric map by title, which holds the tracker id.
 */
package com.pellenex.trax.main.map.handler;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.pellenex.trax.core.data.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTrackerHandlerTest
{
    @Test
    public void pinsShowOnlyActiveTrackersWithAPositionAndTapsSelectOnlyWhileEnabled()
    {
        GoogleMap map = readyMap();
        // The last two constructor arguments are passed as null.
        MapTrackerHandler handler = new MapTrackerHandler(RuntimeEnvironment.getApplication(), map, null, null);
        // The handler must be the map's marker-click listener for performMarkerClick to reach it.
        map.setOnMarkerClickListener(handler);
        List<String> selected = new ArrayList<>();
        handler.setMapTrackerListener(selected::add);

        // Tracker D has no state and sits at 0.1,0.1; its pin is expected to be hidden until its
        // position changes.
        Tracker noFix = tracker("D", 0.1f, 0.1f, null, false);
        handler.didLoadTrackers(Arrays.asList(tracker("A", 52.5f, 13.4f, "active", false),
                tracker("B", 52.6f, 13.5f, "inactive", false), tracker("C", 52.7f, 13.6f, null, true), noFix));
        // Active A is shown, inactive B gets no marker at all, and pending C and unplaced D have
        // hidden markers.
        assertTrue(marker(map, "A").isVisible());
        assertNull(marker(map, "B"));
        assertFalse(marker(map, "C").isVisible());
        assertFalse(marker(map, "D").isVisible());
        // Only A has a circle at this point.
        assertEquals(1, map.getCircles().size());

        noFix.setLatitude(48.1f);
        noFix.setLongitude(11.5f);
        // The changed-field set names the fields that moved; after this update D is shown and gets
        // its own circle.
        handler.didUpdateTracker(noFix, new HashSet<>(Arrays.asList("latitude", "longitude")));
        assertTrue(marker(map, "D").isVisible());
        assertEquals(2, map.getCircles().size());

        // A tap on A while trackers are enabled reaches the listener.
        assertTrue(map.performMarkerClick(marker(map, "A")));
        handler.setTrackersEnabled(false);
        // The tap is still consumed once trackers are disabled, but D is not passed to the
        // listener.
        assertTrue(map.performMarkerClick(marker(map, "D")));
        assertEquals(Arrays.asList("A"), selected);
        // After disabling, A's pin is drawn at half alpha.
        assertEquals(0.5f, marker(map, "A").getAlpha(), 0.001f);
    }

    @Test
    public void aTrackerThatTurnsActiveGetsItsPinAndARemovedTrackerLeavesNoCircle()
    {
        GoogleMap map = readyMap();
        MapTrackerHandler handler = new MapTrackerHandler(RuntimeEnvironment.getApplication(), map, null, null);
        Tracker a = tracker("A", 52.5f, 13.4f, "active", false);
        Tracker b = tracker("B", 52.6f, 13.5f, "inactive", false);
        handler.didLoadTrackers(Arrays.asList(a, b));
        assertNull(marker(map, "B"));

        // B turns active and moves in a single update, which is enough to create its pin.
        b.setState("active");
        b.setLatitude(52.65f);
        handler.didUpdateTracker(b, new HashSet<>(Arrays.asList("latitude", "longitude")));
        assertTrue(marker(map, "B").isVisible());
        assertEquals(2, map.getCircles().size());

        // Removing A takes away its marker and exactly one circle, leaving B's.
        handler.willRemoveTracker(a);
        assertNull(marker(map, "A"));
        assertEquals(1, map.getCircles().size());
    }

    private static GoogleMap readyMap()
    {
        final GoogleMap[] map = { null };
        // Idling the main looper runs the callback, so the slot is filled by the time it is
        // returned.
        new MapView(RuntimeEnvironment.getApplication()).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Tracker tracker(String id, float latitude, float longitude, String state, boolean pending)
    {
        Tracker tracker = new Tracker();
        tracker.setTrackerID(id);
        tracker.setLatitude(latitude);
        tracker.setLongitude(longitude);
        tracker.setState(state);
        tracker.setPending(pending);
        tracker.setColorString("#3366CC");
        tracker.setRadius(20);
        return tracker;
    }

    /**
     * Linear search by title; returns null when no marker has that title.
     */
    private static Marker marker(GoogleMap map, String title)
    {
        for (Marker marker : map.getMarkers())
        {
            if (title.equals(marker.getTitle()))
            {
                return marker;
            }
        }
        return null;
    }
}
