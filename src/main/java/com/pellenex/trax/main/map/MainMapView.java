/*
 * Shows one user-position marker on the map and keeps it in step with a stored location and
 * heading. setLocation and setDirection always store their value, but redraw only once the map is
 * ready; onMapReady then applies whatever was stored before it. placeMarker creates the marker
 * lazily on the first known location, moves and shows it on later updates, hides it when the
 * location is cleared, and applies the heading as rotation.
 */
package com.pellenex.trax.main.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellenex.trax.R;
import com.pellenex.trax.foundation.views.TraxMapView;

public class MainMapView extends TraxMapView {
    public static final int UserMarkerDirections = 360;

    //Attributes
    private Location m_location;
    private Marker m_userMarker;
    /**
     * -1 means no heading; placeMarker only rotates for values above zero, so both -1 and 0 leave
     * the marker's rotation as it was.
     */
    private float m_direction = -1;

    //Constructor
    public MainMapView(Context context) {
        super(context);
        init(context);
    }

    public MainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MainMapView(Context context, GoogleMapOptions options) {
        super(context, options);
        init(context);
    }

    //Init view
    private void init(Context context) {
    }

    //Attributes
    public void setLocation(Location location) {
        m_location = location;
        // Before the map is ready the location is only stored; onMapReady draws it later.
        if (isMapReady()) {
            placeMarker();
        }
    }

    public Location getLocation() {
        return m_location;
    }

    public void setDirection(float direction) {
        m_direction = direction;
        if (isMapReady()) {
            placeMarker();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        placeMarker();
    }

    public float getDirection() {
        return m_direction;
    }

    /**
     * Returns the marker, or null while no location has ever been set, since creation waits for a
     * non-null location.
     */
    private Marker placeMarker() {
        if (m_userMarker == null) {
            if (m_location != null) {
                Location location = m_location;
                // The icon bitmap is decoded only when the marker is first created, not on every
                // update.
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.mainmap_usermarker);
                // Anchor 0.5/0.5 centres the icon on the position, so setRotation turns it about
                // the user's point.
                m_userMarker = getMap().addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(image)).anchor(0.5f, 0.5f));
            }
        }
        else if (m_location != null) {
            m_userMarker.setPosition(new LatLng(m_location.getLatitude(), m_location.getLongitude()));
            m_userMarker.setVisible(true);
        }
        else {
            // A null location hides the marker instead of removing it, so a later location reuses
            // the same marker.
            m_userMarker.setVisible(false);
        }
        // Only strictly positive headings apply: a direction of 0 is skipped and the marker keeps
        // its last rotation.
        if (m_userMarker != null && m_direction > 0) {
            m_userMarker.setRotation(m_direction);
        }
        return m_userMarker;
    }
}
