/*
 * Draws geofences on a GoogleMap as polygons or circles and reports which one a map tap lands in.
 * Each drawn shape is stored with its Geofence in a LongSparseArray keyed by geofence ID, and
 * every add, update, remove, visibility and hit-test operation goes through that registry. A
 * "poly" geofence becomes a Polygon from its points, and a "dyna" geofence becomes a Circle
 * centred on its first point. onMapClick tests only visible shapes and passes the first hit to the
 * registered MapGeofenceListener.
 */
package com.pellenex.trax.main.map.handler;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.MapUtils;

import java.util.Arrays;
import java.util.List;

public class MapGeofenceHandler implements GoogleMap.OnMapClickListener {
    /**
     * Registry of drawn shapes keyed by geofence ID. LongSparseArray keeps keys sorted, so
     * valueAt(i) loops visit geofences in ascending ID order.
     */
    protected LongSparseArray<GeofenceShape> m_geofenceMap;
    protected GoogleMap m_map;
    protected float m_strokeWidth;
    protected MapGeofenceListener m_listener;

    /**
     * Pairs a map shape with its geofence. The shape is either a Polygon or a Circle, so callers
     * must check it with instanceof before using it.
     */
    public static final class GeofenceShape {
        Object shape;
        Geofence geofence;
    }

    public MapGeofenceHandler(Context context, GoogleMap map) {
        m_map = map;
        m_geofenceMap = new LongSparseArray<>();

        float density = context.getResources().getDisplayMetrics().density;
        // Turns a 2 dp outline into pixels for this screen, for example 6 px at density 3.0.
        m_strokeWidth = 2 * density;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The registry can be replaced through setGeofenceMap, so it is checked for null here.
        if (m_geofenceMap == null || latLng == null)
            return;

        int size = m_geofenceMap.size();
        for (int i = 0; i < size; i++) {
            GeofenceShape geofenceShape = m_geofenceMap.valueAt(i);

            Object shape = geofenceShape.shape;
            // Longitude and latitude are used as plain x/y values, which matches the polygon test
            // below.
            double x = latLng.longitude;
            double y = latLng.latitude;
            boolean isInside = false;
            if (shape instanceof Polygon) {
                Polygon polygon = (Polygon)shape;
                // Hidden shapes are skipped, so a geofence turned off with setGeofenceVisible
                // cannot be selected.
                if (polygon.isVisible()) {
                    List<LatLng> polygonVertices = polygon.getPoints();
                    int count = 0;
                    // The vertex list is split into separate x and y arrays because
                    // isPointInPolygon takes that form.
                    double[] polyCornersX = new double[polygonVertices.size()];
                    double[] polyCornersY = new double[polygonVertices.size()];
                    for (LatLng vertex : polygonVertices) {
                        polyCornersX[count] = vertex.longitude;
                        polyCornersY[count] = vertex.latitude;
                        count++;
                    }
                    isInside = isPointInPolygon(polyCornersX.length, polyCornersX, polyCornersY, x, y);
                }
            } else if (shape instanceof Circle) {
                Circle circle = (Circle)shape;
                if (circle.isVisible()) {
                    LatLng center = circle.getCenter();
                    double radius = circle.getRadius();
                    isInside = isPointInCircle(radius, center, latLng);
                }
            }

            // The loop stops at the first hit, even if no listener is set, so overlapping
            // geofences report only the one with the lowest ID.
            if (isInside) {
                if (m_listener != null) {
                    m_listener.onGeofenceSelected(geofenceShape.geofence, latLng);
                }
                break;
            }
        }
    }

    public void addGeofence(Geofence geofence) {
        LatLng[] geofenceVertices = geofence.pointsToArray();

        // A geofence with no points is not drawn and is not added to the registry.
        if (geofenceVertices == null || geofenceVertices.length == 0)
            return;


        // Any type other than "poly" or "dyna" is ignored.
        if ("poly".equals(geofence.getType())) {
            addPolygonGeofence(geofence, geofenceVertices);
        } else if ("dyna".equals(geofence.getType())) {
            // A "dyna" geofence with a null radius is skipped. The radius is multiplied by 1000
            // because Circle takes metres, so a stored 0.5 becomes a 500 m circle.
            if (geofence.getRadius() != null) {
                addCircleGeofence(geofence, geofenceVertices[0], geofence.getRadius().floatValue() * 1000.0);
            }
        }
    }

    private void addPolygonGeofence(Geofence geofence, LatLng[] geofenceVertices) {
        int color = ColorUtils.parseColor(geofence.getColorString());

        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.strokeColor(color);
        // The mask keeps the RGB bits and limits alpha to the bits of 0x25. For example, opaque
        // 0xFF3366CC becomes a faint 0x253366CC fill under a solid outline.
        polygonOptions.fillColor(color & 0x25FFFFFF);
        polygonOptions.strokeWidth(m_strokeWidth);
        polygonOptions.addAll(Arrays.asList(geofenceVertices));

        Polygon shape = m_map.addPolygon(polygonOptions);
        GeofenceShape geofenceShape = new GeofenceShape();
        geofenceShape.shape = shape;
        geofenceShape.geofence = geofence;

        m_geofenceMap.put(geofence.getGeofenceID(), geofenceShape);
    }

    private void addCircleGeofence(Geofence geofence, LatLng center, double radius) {
        int color = ColorUtils.parseColor(geofence.getColorString());

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.strokeColor(color);
        circleOptions.fillColor(color & 0x25FFFFFF);
        circleOptions.strokeWidth(m_strokeWidth);

        circleOptions.center(center);
        circleOptions.radius(radius);

        Circle shape = m_map.addCircle(circleOptions);
        GeofenceShape geofenceShape = new GeofenceShape();
        geofenceShape.shape = shape;
        geofenceShape.geofence = geofence;

        m_geofenceMap.put(geofence.getGeofenceID(), geofenceShape);
    }

    /**
     * IDs that are not in the registry are ignored. The shape is removed from the map before its
     * entry is dropped.
     */
    public void removeGeofence(Geofence geofence) {
        LongSparseArray<GeofenceShape> geofenceMap = m_geofenceMap;

        GeofenceShape geofenceShape = geofenceMap.get(geofence.getGeofenceID());
        if (geofenceShape != null) {
            Object shape = geofenceShape.shape;

            if (shape instanceof Polygon) {
                ((Polygon)shape).remove();
            } else if (shape instanceof Circle) {
                ((Circle)shape).remove();
            }

            geofenceMap.remove(geofence.getGeofenceID());
        }
    }

    public void clearGeofence() {
        LongSparseArray<GeofenceShape> geofenceMap = m_geofenceMap;

        // The size is read once before the loop. This works because no entries are removed until
        // clear() runs after the loop.
        int size = geofenceMap.size();
        for (int i = 0 ; i < size; i++) {
            GeofenceShape geofence = geofenceMap.valueAt(i);

            Object shape = geofence.shape;
            if (shape instanceof Polygon) {
                ((Polygon)shape).remove();
            } else if (shape instanceof Circle) {
                ((Circle)shape).remove();
            }
        }
        geofenceMap.clear();
    }

    /**
     * Restyles an existing shape in place, or adds a new one when the ID is not registered. The
     * kind of shape already drawn chooses the branch, not the geofence's type string.
     */
    public void updateGeofence(Geofence geofence) {
        LongSparseArray<GeofenceShape> geofenceMap = m_geofenceMap;

        boolean validGeofence = false;

        GeofenceShape geofenceShape = geofenceMap.get(geofence.getGeofenceID());
        if (geofenceShape != null) {
            LatLng[] geofenceVertices = geofence.pointsToArray();
            // With no points, validGeofence stays false and the existing shape is removed below.
            if (geofenceVertices != null && geofenceVertices.length > 0) {
                int color = ColorUtils.parseColor(geofence.getColorString());

                Object shape = geofenceShape.shape;
                if (shape instanceof Polygon) {
                    validGeofence = true;

                    Polygon polygon = (Polygon) shape;
                    polygon.setStrokeColor(color);
                    polygon.setFillColor(color & 0x25FFFFFF);
                    // The stroke width is not touched here, so an outline keeps the width it was
                    // created with.
                    polygon.setPoints(Arrays.asList(geofenceVertices));
                } else if (shape instanceof Circle) {
                    // validate radius
                    if (geofence.getRadius() != null) {
                        validGeofence = true;

                        Circle circle = (Circle) shape;
                        circle.setRadius(geofence.getRadius() * 1000.0F);
                        circle.setStrokeColor(color);
                        circle.setFillColor(color & 0x25FFFFFF);
                        circle.setCenter(geofenceVertices[0]);
                        circle.setRadius(geofence.getRadius().floatValue() * 1000.0);
                    }
                }

                // The new Geofence object is stored so later taps report the updated data.
                geofenceShape.geofence = geofence;
            }

            // Also covers a geofence that now has no points, or a circle whose radius has become
            // null.
            if (!validGeofence) {
                removeGeofence(geofence);
            }
        } else {
            addGeofence(geofence);
        }
    }

    /**
     * Only changes visibility. The shape stays in the registry and onMapClick skips it while
     * hidden.
     */
    public void setGeofenceVisible(Geofence geofence, boolean visible) {
        LongSparseArray<GeofenceShape> geofenceMap = m_geofenceMap;

        GeofenceShape geofenceShape = geofenceMap.get(geofence.getGeofenceID());
        if (geofenceShape != null) {
            Log.d("MAPDEBUG", "Value is not null");
            Object shape = geofenceShape.shape;
            if (shape instanceof Polygon)
                ((Polygon)shape).setVisible(visible);
            else if (shape instanceof Circle) {
                Log.d("MAPDEBUG", "instance of CIRCLE");
                Log.d("MAPDEBUG", "Visible: " + visible);
                ((Circle)shape).setVisible(visible);
            }
        }
    }

    public void setGeofenceMap(LongSparseArray<GeofenceShape> geofenceMap) {
        // Replaces the registry used by every lookup and hit test. Shapes listed only in the old
        // registry are no longer reached by these methods.
        m_geofenceMap = geofenceMap;
    }

    public LongSparseArray<GeofenceShape> getGeofenceMap() {
        return m_geofenceMap;
    }

    public void setGoogleMap(GoogleMap map) {
        m_map = map;
    }

    public GoogleMap getGoogleMap() {
        return m_map;
    }

    public void setStrokeWidth(float strokeWidth) {
        m_strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return m_strokeWidth;
    }

    public MapGeofenceListener getMapGeofenceListener() {
        return m_listener;
    }

    public void setMapGeofenceListener(MapGeofenceListener listener) {
        m_listener = listener;
    }

    public interface MapGeofenceListener {
        void onGeofenceSelected(Geofence geofence, LatLng latLng);
    }

    // Ray casting: flips the result for each polygon edge crossed by a ray from the test point.
    private static boolean isPointInPolygon(int nvert, double[] vertX, double[] vertY, double testX, double testY) {
        int i, j;
        boolean c = false;

        // j trails i by one vertex, starting at the last one, so every edge is visited once,
        // including the closing edge from the last vertex back to the first.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            // The first test only passes when the edge spans testY, so the two y values differ and
            // the division cannot be by zero. For the square (0,0),(2,0),(2,2),(0,2) and the point
            // (1,1), only the edges at x=0 and x=2 span y=1. Only x=2 lies to the right of the
            // point, so there is one flip and the point is inside.
            if (((vertY[i] > testY) != (vertY[j] > testY)) && (testX < (vertX[j] - vertX[i]) * (testY - vertY[i]) / (vertY[j] - vertY[i]) + vertX[i]))
                c = !c;
        }

        return c;
    }

    private static boolean isPointInCircle(double radius, LatLng center, LatLng point) {
        double distance = MapUtils.calculateDistance(center.latitude, center.longitude, point.latitude, point.longitude);

        // A point exactly on the boundary counts as inside. The distance is compared directly with
        // the circle's radius, so both must use the same unit.
        return radius >= distance;
    }
}
