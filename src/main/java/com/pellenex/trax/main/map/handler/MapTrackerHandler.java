/*
 * Keeps one marker and, when the tracker is available, one radius circle per tracker ID on a
 * GoogleMap. It does this in response to TrackerHandler list callbacks: load, add, update and
 * remove. Each marker's title holds its tracker ID, which onMarkerClick reads back to tell the
 * MapTrackerListener what was selected. Trackers with state "inactive" are not drawn, while a null
 * state counts as active. When a followed tracker moves, the camera is animated to it and the
 * screen is kept on.
 */
package com.pellenex.trax.main.map.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.main.map.FollowingTrackerController;
import com.pellenex.trax.main.map.MainMapSource;
import com.pellenex.trax.main.map.annotation.TrackerPinFactory;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.MapUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapTrackerHandler implements GoogleMap.OnMarkerClickListener, TrackerHandler.TrackerListObserver {
    /**
     * Both maps are keyed by tracker ID, matching the ID stored in each marker's title.
     */
    private Map<String, Marker> m_markerMap;
    private Map<String, Circle> m_radiusMap;
    private SharedPreferences m_preferences;
    private Context m_context;
    private GoogleMap m_map;
    private MainMapSource m_mapSource;
    private MapTrackerListener m_listener;
    /**
     * Disabled trackers are drawn at half opacity and cannot be selected by tapping.
     */
    private boolean m_areTrackersEnabled = true;
    private Window m_window;

    public MapTrackerHandler(Context context, GoogleMap map, SharedPreferences preferences, Window window) {
        m_map = map;
        m_context = context;
        m_markerMap = new HashMap<>();
        m_radiusMap = new HashMap<>();
        m_preferences = preferences;
        m_window = window;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The title is the tracker ID set in didAddTracker. Markers with an empty title, or none,
        // are consumed without a callback.
        String trackerID = marker.getTitle();
        if (trackerID == null || trackerID.length() == 0)
            return true;

        if (m_areTrackersEnabled && m_listener != null) {
            m_listener.onTrackerSelected(trackerID);
        }

        // Returning true consumes the tap, so the map's default marker behaviour (info window and
        // camera move) never runs.
        return true;
    }

    @Override
    public void willLoadTrackers() {
        Map<String, Marker> markerMap = m_markerMap;

        // Markers and radius circles are removed; both are recreated when trackers are added.
        Collection<Marker> markers = markerMap.values();
        for (Marker marker : markers) {
            marker.remove();
        }

        markerMap.clear();

        for (Circle circle : m_radiusMap.values()) {
            circle.remove();
        }
        m_radiusMap.clear();
    }

    @Override
    public void didLoadTrackers(List<Tracker> trackerList) {
        // Clears everything first so a reload does not leave duplicate markers or circles.
        willLoadTrackers();

        for (Tracker tracker : trackerList) {
            didAddTracker(tracker);
        }
    }

    @Override
    public void didAddTracker(Tracker tracker) {
        if (tracker.getState()==null || !tracker.getState().equals("inactive")) {
            MarkerOptions options = TrackerPinFactory.createPin(m_context, tracker)
                    .position(new LatLng(tracker.getLatitude(), tracker.getLongitude()))
                    .anchor(0.5f, 0.5f)
                    .title(tracker.getTrackerID())
                    .alpha(m_areTrackersEnabled ? 1.0f : 0.5f)
                    .visible(isTrackerAvailable(tracker));
            addRadiusCircle(tracker);
            m_markerMap.put(tracker.getTrackerID(), m_map.addMarker(options));
        }
    }

    @Override
    public void didUpdateTracker(Tracker tracker, Set<String> changeSet) {
        if (changeSet!=null && (tracker.getState()==null || !tracker.getState().equals("inactive"))) {
            // The pin's look is built by TrackerPinFactory when the marker is created, so a colour
            // or photo change recreates the marker and circle instead of editing them.
            if (changeSet.contains("pin_color") || changeSet.contains("photo")) {
                willRemoveTracker(tracker);
                didAddTracker(tracker);
            } else {
                Marker marker = m_markerMap.get(tracker.getTrackerID());
                // An update for a tracker with no marker, for example one that was skipped while
                // inactive, is treated as an add.
                if (marker == null) {
                    didAddTracker(tracker);
                    return;
                }

                if (changeSet.contains("longitude") || changeSet.contains("latitude") || changeSet.contains("is_pending")) {
                    // Visibility is recomputed because a new position, or a change to is_pending,
                    // can make the tracker available or unavailable.
                    marker.setVisible(isTrackerAvailable(tracker));
                    marker.setPosition(new LatLng(tracker.getLatitude(), tracker.getLongitude()));

                    FollowingTrackerController controller = FollowingTrackerController.getInstance();
                    if (controller.isFollowing() && controller.getFollowedTrackerID().equals(marker.getTitle())) {
                        // Following a moving tracker keeps the display awake so the map can keep
                        // tracking it.
                        m_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        m_map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(tracker.getLatitude(), tracker.getLongitude())), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }

                    // Moves and resizes the existing circle, or creates one if the tracker has
                    // just become available.
                    addRadiusCircle(tracker);
                }
            }
        }
    }

    private void addRadiusCircle(Tracker tracker) {
        if((tracker.getState()==null || !tracker.getState().equals("inactive")) &&
                isTrackerAvailable(tracker)) {
            // An existing circle is updated in place, so repeated updates never stack circles for
            // the same ID.
            if (m_radiusMap.get(tracker.getTrackerID()) != null) {
                m_radiusMap.get(tracker.getTrackerID()).setCenter(new LatLng(tracker.getLatitude(), tracker.getLongitude()));
                m_radiusMap.get(tracker.getTrackerID()).setRadius(tracker.getRadius());
            }
            else {
                int color = ColorUtils.parseColor(tracker.getColorString());
                // & binds tighter than |, so the RGB is kept and alpha is forced to 0x1E whatever
                // the original alpha was. For example, 0xFF3366CC becomes 0x1E3366CC.
                color = color & 0xFFFFFF | 0x1E000000;

                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(tracker.getLatitude(), tracker.getLongitude()))
                        .radius(tracker.getRadius())
                        .strokeColor(Color.argb(50, 232, 245, 248))
                        .strokeWidth(2.0f)
                        .fillColor(color);

                m_radiusMap.put(tracker.getTrackerID(), m_map.addCircle(circleOptions));
            }
        }

    }

    @Override
    public void willRemoveTracker(Tracker tracker) {
        // Removes the marker and the radius circle.
        Marker marker = m_markerMap.remove(tracker.getTrackerID());
        if (marker != null) {
            marker.remove();
        }
        Circle circle = m_radiusMap.remove(tracker.getTrackerID());
        if (circle != null) {
            circle.remove();
        }
    }

    public void setTrackersEnabled(boolean enabled) {
        // Only existing markers are updated here. Markers added later pick up the same alpha in
        // didAddTracker.
        if (m_areTrackersEnabled != enabled) {
            m_areTrackersEnabled = enabled;

            float alpha = m_areTrackersEnabled ? 1.0f : 0.5f;
            Collection<Marker> markerValues = m_markerMap.values();
            for (Marker marker : markerValues) {
                marker.setAlpha(alpha);
            }
        }
    }

    public void setMainMapSource(MainMapSource source) {
        m_mapSource = source;
    }

    /**
     * Only checks whether a marker exists for the ID, so it is also true for a hidden marker of a
     * pending tracker.
     */
    public boolean isTrackerVisible(Tracker tracker) {
        return m_markerMap.containsKey(tracker.getTrackerID());
    }

    /**
     * A tracker is available only when it is not pending and its coordinates pass MapUtils'
     * display check. This decides both whether the marker is shown and whether a circle is drawn.
     */
    public boolean isTrackerAvailable(Tracker tracker) {
        return !tracker.getPending()
                && MapUtils.isValidLocationForDisplay(tracker.getLatitude(), tracker.getLongitude());
    }

    public void setMapTrackerListener(MapTrackerListener listener) {
        m_listener = listener;
    }

    public interface MapTrackerListener {
        void onTrackerSelected(String trackerID);
    }
}
