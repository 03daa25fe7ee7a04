package com.pellenex.trax.main.map.handler;

import android.content.Context;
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
        Context context = RuntimeEnvironment.getApplication();
        final GoogleMap[] map = { null };
        new MapView(context).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        MapTrackerHandler handler = new MapTrackerHandler(context, map[0], null, null);
        map[0].setOnMarkerClickListener(handler);
        List<String> selected = new ArrayList<>();
        handler.setMapTrackerListener(selected::add);

        Tracker noFix = tracker("D", 0.1f, 0.1f, null, false);
        handler.didLoadTrackers(Arrays.asList(tracker("A", 52.5f, 13.4f, "active", false),
                tracker("B", 52.6f, 13.5f, "inactive", false), tracker("C", 52.7f, 13.6f, null, true), noFix));
        assertTrue(marker(map[0], "A").isVisible());
        assertNull(marker(map[0], "B"));
        assertFalse(marker(map[0], "C").isVisible());
        assertFalse(marker(map[0], "D").isVisible());
        assertEquals(1, map[0].getCircles().size());

        noFix.setLatitude(48.1f);
        noFix.setLongitude(11.5f);
        handler.didUpdateTracker(noFix, new HashSet<>(Arrays.asList("latitude", "longitude")));
        assertTrue(marker(map[0], "D").isVisible());
        assertEquals(2, map[0].getCircles().size());

        assertTrue(map[0].performMarkerClick(marker(map[0], "A")));
        handler.setTrackersEnabled(false);
        assertTrue(map[0].performMarkerClick(marker(map[0], "D")));
        assertEquals(Arrays.asList("A"), selected);
        assertEquals(0.5f, marker(map[0], "A").getAlpha(), 0.001f);
    }

    @Test
    public void aTrackerThatTurnsActiveGetsItsPinAndARemovedTrackerLeavesNoCircle()
    {
        Context context = RuntimeEnvironment.getApplication();
        final GoogleMap[] map = { null };
        new MapView(context).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        MapTrackerHandler handler = new MapTrackerHandler(context, map[0], null, null);
        Tracker a = tracker("A", 52.5f, 13.4f, "active", false);
        Tracker b = tracker("B", 52.6f, 13.5f, "inactive", false);
        handler.didLoadTrackers(Arrays.asList(a, b));
        assertNull(marker(map[0], "B"));

        b.setState("active");
        b.setLatitude(52.65f);
        handler.didUpdateTracker(b, new HashSet<>(Arrays.asList("latitude", "longitude")));
        assertTrue(marker(map[0], "B").isVisible());
        assertEquals(2, map[0].getCircles().size());

        handler.willRemoveTracker(a);
        assertNull(marker(map[0], "A"));
        assertEquals(1, map[0].getCircles().size());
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
