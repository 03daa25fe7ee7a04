// Stand-in for Google Play services maps (not available under Robolectric): keeps what the app adds
// (markers, circles, polygons, polylines), the camera, map type, padding and listeners. Camera
// updates apply at once. Tests drive it through the getters and performMarkerClick/performMapClick.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener
    {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    private final MapView m_view;
    private final UiSettings m_uiSettings = new UiSettings();
    private final List<Marker> m_markers = new ArrayList<Marker>();
    private final List<Circle> m_circles = new ArrayList<Circle>();
    private final List<Polygon> m_polygons = new ArrayList<Polygon>();
    private final List<Polyline> m_polylines = new ArrayList<Polyline>();
    private CameraPosition m_camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private int m_mapType = MAP_TYPE_NORMAL;
    private int m_padLeft;
    private int m_padTop;
    private int m_padRight;
    private int m_padBottom;
    private OnMarkerClickListener m_markerClickListener;
    private OnMapClickListener m_mapClickListener;

    GoogleMap(MapView view)
    {
        m_view = view;
    }

    /**
     * Ignored here: no building layer exists, whereas Play services turns 3D buildings on or off.
     */
    public void setBuildingsEnabled(boolean enabled)
    {
    }

    /**
     * Changes nothing and always reports true, while Play services returns whether indoor maps
     * could be enabled.
     */
    public boolean setIndoorEnabled(boolean enabled)
    {
        return true;
    }

    public UiSettings getUiSettings()
    {
        return m_uiSettings;
    }

    public int getMapType()
    {
        return m_mapType;
    }

    public void setMapType(int mapType)
    {
        m_mapType = mapType;
    }

    public void setPadding(int left, int top, int right, int bottom)
    {
        m_padLeft = left;
        m_padTop = top;
        m_padRight = right;
        m_padBottom = bottom;
    }

    public CameraPosition getCameraPosition()
    {
        return m_camera;
    }

    public void moveCamera(CameraUpdate update)
    {
        LatLng target = update.m_target != null ? update.m_target : m_camera.target;
        float zoom = Float.isNaN(update.m_zoom) ? m_camera.zoom : update.m_zoom;
        if (update.m_bounds != null)
        {
            // Fit the bounds into the given size (or the padded map) less the update's padding.
            LatLngBounds bounds = update.m_bounds;
            double west = Projection.x(bounds.southwest.longitude);
            double dx = Projection.x(bounds.northeast.longitude) - west;
            if (dx < 0.0)
            {
                dx += 1.0;
            }
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            // Before layout, the screen size is used here. Play services instead throws
            // IllegalStateException for a bounds update with no explicit size.
            int w = (update.m_width > 0 ? update.m_width : width() - m_padLeft - m_padRight) - 2 * update.m_padding;
            int h = (update.m_height > 0 ? update.m_height : height() - m_padTop - m_padBottom) - 2 * update.m_padding;
            double scale = Math.min(Math.max(w, 1) / (dx * 256.0), Math.max(h, 1) / ((south - north) * 256.0));
            zoom = (float) (Math.log(scale) / Math.log(2.0));
            target = new LatLng(Projection.latitude((north + south) / 2.0), (west + dx / 2.0) * 360.0 - 180.0);
        }
        m_camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    /**
     * Jumps at once, unlike Play services, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    /**
     * The callback's onFinish runs synchronously before this returns, and onCancel is never
     * called. In Play services, onFinish comes later and the animation may be cancelled.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback)
    {
        moveCamera(update);
        callback.onFinish();
    }

    public Projection getProjection()
    {
        return new Projection(m_camera.target, m_camera.zoom,
                m_padLeft + (width() - m_padLeft - m_padRight) / 2.0,
                m_padTop + (height() - m_padTop - m_padBottom) / 2.0);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        m_markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        m_mapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, m_markers);
        m_markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options)
    {
        Circle circle = new Circle(options, m_circles);
        m_circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options)
    {
        Polygon polygon = new Polygon(options, m_polygons);
        m_polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options);
        m_polylines.add(polyline);
        return polyline;
    }

    public void clear()
    {
        m_markers.clear();
        m_circles.clear();
        m_polygons.clear();
        m_polylines.clear();
    }

    // MARK: - For tests: what is on the map, and user taps

    public List<Marker> getMarkers()
    {
        return new ArrayList<Marker>(m_markers);
    }

    public List<Circle> getCircles()
    {
        return new ArrayList<Circle>(m_circles);
    }

    public List<Polygon> getPolygons()
    {
        return new ArrayList<Polygon>(m_polygons);
    }

    public List<Polyline> getPolylines()
    {
        return new ArrayList<Polyline>(m_polylines);
    }

    /**
     * Nothing else happens when the listener returns false or is absent. Play services would then
     * centre the marker and show its info window.
     */
    public boolean performMarkerClick(Marker marker)
    {
        return m_markerClickListener != null && m_markerClickListener.onMarkerClick(marker);
    }

    public void performMapClick(LatLng latLng)
    {
        if (m_mapClickListener != null)
        {
            m_mapClickListener.onMapClick(latLng);
        }
    }

    // A view that is not laid out yet counts as screen-sized.
    private int width()
    {
        DisplayMetrics metrics = m_view.getResources().getDisplayMetrics();
        return m_view.getWidth() > 0 ? m_view.getWidth() : metrics.widthPixels;
    }

    private int height()
    {
        DisplayMetrics metrics = m_view.getResources().getDisplayMetrics();
        return m_view.getHeight() > 0 ? m_view.getHeight() : metrics.heightPixels;
    }
}
