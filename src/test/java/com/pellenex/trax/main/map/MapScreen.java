package com.pellenex.trax.main.map;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the main map: trackers and geofences added to the logged-in account through the
 * app's service (as the add screens do, with the device known to the stand-in), the main screen
 * opened as after a login, and what the map stand-in shows.
 */
public final class MapScreen
{
    private MapScreen()
    {
    }

    /** A device at the given position, added to the account with its PIN. */
    public static void addTracker(TraxService service, String id, String name, double latitude, double longitude) throws Exception
    {
        TestBackend.get().registerDevice(id, "1234");
        TestBackend.get().feedStatus(id, latitude, longitude, 0.87, 0);
        Tracker tracker = new Tracker();
        tracker.setTrackerID(id);
        tracker.setName(name);
        tracker.setColorString("#3366CC");
        tracker.setBatteryAlertSettings(new ArrayList<>());
        tracker.setSpeedAlertSettings(new ArrayList<>());
        final boolean[] ok = { false };
        service.getTrackerHandler().registerTracker(tracker, "1234", new TrackerHandler.TrackerHandlerCallback()
        {
            @Override
            public void didCompleteRequest(boolean success, String errorMessage, String serverMessage)
            {
                ok[0] = success;
            }
        });
        TestBackend.waitFor("tracker " + id, () -> ok[0]);
    }

    public static Geofence addGeofence(TraxService service, String name, LatLng... points) throws Exception
    {
        Geofence geofence = new Geofence();
        geofence.setName(name);
        geofence.setType("poly");
        geofence.setColorString("#CC3366");
        geofence.setRadius(0f);
        geofence.setPointsArray(points);
        final boolean[] ok = { false };
        service.getGeofenceHandler().registerGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback()
        {
            @Override
            public void didCompleteRequest(boolean success, String errorMessage, String serverMessage)
            {
                ok[0] = success;
            }
        });
        TestBackend.waitFor("geofence " + name, () -> ok[0]);
        return geofence;
    }

    /** The main screen as the login screen leaves it: logged in, permissions granted; not yet created. */
    public static ActivityController<TraxActivity> build()
    {
        WTSApplication application = (WTSApplication) RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        application.setLoggedIn(true);
        return Robolectric.buildActivity(TraxActivity.class);
    }

    public static TraxActivity open() throws Exception
    {
        TraxActivity activity = build().setup().get();
        map(activity);
        return activity;
    }

    /** Waits for the map of the main screen. */
    public static GoogleMap map(TraxActivity activity) throws Exception
    {
        final GoogleMap[] map = { null };
        TestBackend.waitFor("the map", () ->
        {
            activity.getMainMapFragment().getMapSource().getMapView().getMapObservable().subscribe(m -> map[0] = m);
            return map[0] != null;
        });
        return map[0];
    }

    /** The marker titled with the tracker id, or the untitled user marker for null. */
    public static Marker marker(GoogleMap map, String title)
    {
        for (Marker marker : map.getMarkers())
        {
            if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle()))
            {
                return marker;
            }
        }
        return null;
    }

    /** A fix from the network provider, as the phone reports it. */
    public static void locate(double latitude, double longitude) throws Exception
    {
        // Fixes closer than the app's minimum interval would be held back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void assertNear(LatLng expected, LatLng actual)
    {
        assertTrue(expected + " vs " + actual, Math.abs(expected.latitude - actual.latitude) < 1e-4
                && Math.abs(expected.longitude - actual.longitude) < 1e-4);
    }

    /** The text a view (or the front view inside it) shows; "" for no view. */
    public static String text(View view)
    {
        if (view == null)
        {
            return "";
        }
        if (view instanceof TextView)
        {
            return ((TextView) view).getText().toString();
        }
        ViewGroup group = (ViewGroup) view;
        return text(group.getChildAt(group.getChildCount() - 1));
    }
}
