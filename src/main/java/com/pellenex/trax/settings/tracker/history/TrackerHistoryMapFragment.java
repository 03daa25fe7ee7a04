/*
 * Shows a recorded history of places of interest on a Google map hosted in a TraxMapView. It draws
 * a polyline through every held place and a circular pin for each place that passes an optional
 * hour filter, then fits the camera to those pins. Callers pass places in through
 * setPlacesOfInterest or setPlacesOfInterestWithTimeFrame, and the list is kept in
 * m_placesOfInterest so refreshMap can redraw whenever the list changes or the map becomes ready.
 * The map arrives asynchronously through the map view's observable subscribed in setupMap, and
 * refreshes and selections do nothing until onMapReady stores it. Tapping a pin reads the place
 * index back from the marker title, moves the camera if needed, and shows that place in the bottom
 * drawer.
 */
package com.pellenex.trax.settings.tracker.history;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pellenex.trax.R;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.views.TraxMapView;
import com.pellenex.trax.main.menu.bottomdrawer.BottomDrawerController;
import com.pellenex.trax.settings.tracker.data.PlaceOfInterest;
import com.pellenex.trax.utils.WTSUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TrackerHistoryMapFragment extends Fragment implements OnMapReadyCallback {
    public static final String BundleMapType = "TrackerHistoryMapType";
    /**
     * Milliseconds in one hour (3,600,000). Products with it are computed in int and then widened:
     * 24 × 3,600,000 = 86,400,000, well inside the int range.
     */
    private static int HOUR_IN_MILLISECONDS = 3600 * 1000;

    private TraxMapView m_mapView;

    /**
     * Turns true once the map view has been laid out with a non-zero height.
     * centerToPOIBoundingBox does nothing until then, because fitting bounds with pixel padding
     * needs the view's size.
     */
    private boolean m_wasMapMeasured = false;
    private BottomDrawerController m_bottomDrawerController;
    private List<Marker> m_markers = new ArrayList<Marker>();
    /**
     * Positions of the pins drawn by the last refreshPois, which are the input for centering.
     * centerToPOIBoundingBox empties this list after use.
     */
    private List<LatLng> m_coordinates;
    private Polyline m_polyLine;
    /**
     * Held copy of the caller's places, used by every redraw. Element 0 is the reference time for
     * both the 24-hour cut and the 23-hour window, and a place's position here is the index stored
     * in its marker title.
     */
    private List<PlaceOfInterest> m_placesOfInterest = new ArrayList<>();
    @Nullable
    private GoogleMap googleMap;

    public TrackerHistoryMapFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout layout = new FrameLayout(context);

        // The map view's lifecycle starts here, and later callbacks forward to the same lazily
        // created instance.
        getMapView().onCreate(savedInstanceState);
        View mapView = getMapView();
        // Watches layouts until one has a positive height (bottom − top), then sets the measured
        // flag and removes itself, so the flag flips only once.
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!m_wasMapMeasured) {
                    Rect rect = new Rect(left, top, right, bottom);
                    if (rect.height() > 0) {
                        m_wasMapMeasured = true;
                        mapView.removeOnLayoutChangeListener(this);
                    }
                }
            }
        });
        layout.addView(mapView);
        // Subscribes for the map. onMapReady may run after this view is returned, which is why
        // every redraw checks googleMap for null.
        setupMap();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMapView().onResume();
        Profiler.passScreen("Tracker history map");
    }

    @Override
    public void onPause() {
        getMapView().onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        getMapView().onLowMemory();
    }

    @Override
    public void onDestroy() {
        getMapView().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getMapView().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the held places and redraws with no hour filter. Passing null clears the map's
     * places.
     */
    public void setPlacesOfInterest(List<PlaceOfInterest> placesOfInterest) {
        m_markers.clear();
        m_placesOfInterest.clear();
        if (placesOfInterest != null) {
            m_placesOfInterest.addAll(placesOfInterest);  // hold on POIs to redraw map
        }
        refreshMap(null, false);
    }

    /**
     * A null or -1 chosenTime shows all places. Any other value is an hour of day and also turns
     * on the 24-hour cut. For example, 14 calls refreshMap(14, true), which shows only places
     * recorded in hour 14 inside the recent window.
     */
    public void setPlacesOfInterestWithTimeFrame(List<PlaceOfInterest> placesOfInterest, final @Nullable Integer chosenTime) {

        m_markers.clear();
        m_placesOfInterest.clear();
        if (placesOfInterest != null) {
            m_placesOfInterest.addAll(placesOfInterest);  // hold on POIs to redraw map

        }
        if (chosenTime != null && !chosenTime.equals(-1)) {
            refreshMap(chosenTime, true);
        } else {
            refreshMap(chosenTime, false);
        }

    }

    /**
     * Selects a place of interest: moves the camera to it if needed and
     * then shows it in the bottom drawer. Indexes out of range are ignored.
     */
    private void setSelection(int index) {

        // no map = no selection
        if (googleMap != null) {
            // select shortly afterwards
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Map clicks and touches pass -1, which fails this check, so those calls
                    // select nothing.
                    if (index >= 0 && index < m_placesOfInterest.size()) {

                        final PlaceOfInterest poi = m_placesOfInterest.get(index);
                        final LatLng coordinates = poi.getCoordinates();
                        GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                // m_bottomDrawerController must have been set through
                                // setBottomDrawerController before any pin is tapped.
                                m_bottomDrawerController.showBottomNavigationDrawer(poi);

                            }

                            @Override
                            public void onCancel() {

                            }
                        };

                        // measure the distance in screen pixels between the currently
                        // visible section of the map and the target, and scroll only
                        // if we'd scroll more than 5dp.
                        Projection projection = googleMap.getProjection();
                        Point newPoint = projection.toScreenLocation(coordinates);
                        Point currentPoint = projection.toScreenLocation(googleMap.getCameraPosition().target);
                        // The threshold is 5dp in pixels. At density 3.0 that is 15 px, so a
                        // target 10 px from the camera centre shows the drawer at once, without
                        // animating.
                        float dpi = getResources().getDisplayMetrics().density;
                        double hypo = Math.hypot(newPoint.x - currentPoint.x, newPoint.y - currentPoint.y);

                        if (hypo >= dpi * 5.0f) {
                            // yes, scroll, and fire a callback for when the scroll completes.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(coordinates), callback);
                        } else {
                            // no, don't scroll. Still call the final callback.
                            callback.onFinish();

                        }
                    }
                }
            }, 10);

        }
    }


    /**
     * Created on first use with zoom controls, compass, rotation and tilt turned off. It needs an
     * attached activity for its context.
     */
    private TraxMapView getMapView() {
        if (m_mapView == null) {
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.zOrderOnTop(false);
            mapOptions.zoomControlsEnabled(false);
            mapOptions.compassEnabled(false);
            mapOptions.rotateGesturesEnabled(false);
            mapOptions.tiltGesturesEnabled(false);

            m_mapView = new TraxMapView(getActivity(), mapOptions);
        }
        return m_mapView;
    }

    private void setupMap() {
        TraxMapView mapView = getMapView();
        mapView.getMapObservable().subscribe(new Consumer<GoogleMap>() {
            @Override
            public void accept(GoogleMap googleMap) {
                onMapReady(googleMap);
            }
        });
    }

    // Use to cut down array of POIs to 24 hour interval
    private List<PlaceOfInterest> get24HourList(List<PlaceOfInterest> list) {
        List<PlaceOfInterest> tempList = new ArrayList<>();
        if (list.isEmpty()) {
            return tempList;
        }
        // The cut-off is 24 hours before the first element's timestamp. If the first place is at
        // 18:00, places strictly after 18:00 the previous day are kept.
        long time = (HOUR_IN_MILLISECONDS * 24);
        Date latest = new Date(list.get(0).getTimeStamp().getTime());
        latest.setTime(latest.getTime() - time);

        for (PlaceOfInterest placeOfInterest : list) {
            if (placeOfInterest.getTimeStamp().after(latest)) {
                tempList.add(placeOfInterest);
            }
        }
        return tempList;
    }

    /**
     * clear removes the old pins and line before both are drawn again, line first and pins on top.
     */
    private void refreshMap(@Nullable Integer hourOfDay, boolean search24hours) {
        if (googleMap != null) {
            googleMap.clear();
            refreshLines(googleMap);
            refreshPois(googleMap, hourOfDay, search24hours);
        }
    }

    /**
     * Adds a pin for each place that passes the hour filter, collects their positions in
     * m_coordinates, and then fits the camera to them.
     */
    public void refreshPois(final GoogleMap map, @Nullable Integer hourOfDay, boolean search24hours) {
        if (map != null) {

            List<PlaceOfInterest> placesOfInterest = m_placesOfInterest;

            m_coordinates = new ArrayList<>();
            // search24hours must only be true with a non-null hourOfDay; short-circuiting
            // keeps the null case from being unboxed.
            if (search24hours && !hourOfDay.equals(-1)) {
                placesOfInterest = get24HourList(placesOfInterest);
            }

            int count = placesOfInterest.size();
            if (count != 0) {
                // The window starts 23 hours before the first element's time. With the first place
                // at 18:30 and hour 14, a place at 14:10 today passes, while one at 14:10
                // yesterday falls before 19:30 yesterday and is skipped.
                long time = HOUR_IN_MILLISECONDS * 23;
                Date windowStart = new Date(placesOfInterest.get(0).getTimeStamp().getTime());
                windowStart.setTime(windowStart.getTime() - time);
                for (int i = 0; i < count; i++) {
                    PlaceOfInterest poi = placesOfInterest.get(i);

                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(poi.getTimeStamp());

                    // hourOfDay is unboxed for the == comparison with the place's 0–23 local hour.
                    // A null or -1 hour lets every place through.
                    if (hourOfDay == null || hourOfDay.equals(-1) || (hourOfDay == calendar.get(Calendar.HOUR_OF_DAY) && poi.getTimeStamp().after(windowStart))) {

                        LatLng latlng = poi.getCoordinates();
                        m_coordinates.add(latlng);
                        // add new mapview marker..
                        MarkerOptions markerOptions = createPin(getActivity());
                        markerOptions.position(latlng);
                        // keep the index of the place in the held list in the marker
                        // title so the marker click handler can find it again.
                        markerOptions.title(String.valueOf(m_placesOfInterest.indexOf(poi)));
                        markerOptions.anchor(0.5f, 0.5f);
                        map.addMarker(markerOptions);
                    }

                }
                // If no place passed the filter, m_coordinates is empty and the camera stays where
                // it is.
                centerToPOIBoundingBox(m_coordinates);
            }
        }
    }

    /**
     * Draws a bitmap whose side is twice the pin radius. It holds a white filled disc and a
     * primary-coloured ring, both of the inner radius and centred, so the marker anchor (0.5, 0.5)
     * lands on the place itself.
     */
    public static final MarkerOptions createPin(Context context) {
        Resources res = context.getResources();

        // calculate bitmap size.
        float size = context.getResources().getDimension(R.dimen.history_pin_radius) * 2f;
        float center = context.getResources().getDimension(R.dimen.history_pin_radius);

        Bitmap markerBitmap = Bitmap.createBitmap((int) (size), (int) (size), Bitmap.Config.ARGB_8888);
        Canvas markerCanvas = new Canvas(markerBitmap);

        // draw the background circle
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(res.getColor(R.color.color_white));
        backgroundPaint.setStyle(Paint.Style.FILL);
        markerCanvas.drawCircle(center, center, context.getResources().getDimension(R.dimen.history_pin_radius_inner), backgroundPaint);

        backgroundPaint.setColor(res.getColor(R.color.ColorPrimary));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.history_pin_stroke_width));
        backgroundPaint.setAntiAlias(true);
        markerCanvas.drawCircle(center, center, context.getResources().getDimension(R.dimen.history_pin_radius_inner), backgroundPaint);

        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        markerBitmap.recycle();
        return markerOptions;
    }


    /**
     * Joins every held place in list order into one 2dp primary-coloured line. Unlike the pins,
     * the line ignores the hour filter.
     */
    public void refreshLines(GoogleMap map) {
        if (map != null) {
            m_polyLine = null;
            List<PlaceOfInterest> placesOfInterest = m_placesOfInterest;
            int count = placesOfInterest.size();
            if (count != 0) {
                float dpi = getResources().getDisplayMetrics().density;
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.width(2.0f * dpi);
                lineOptions.color(getResources().getColor(R.color.ColorPrimary));
                for (int i = 0; i < count; i++) {
                    PlaceOfInterest poi = placesOfInterest.get(i);
                    LatLng latlng = poi.getCoordinates();
                    lineOptions.add(latlng);
                }
                m_polyLine = map.addPolyline(lineOptions);
            }
        }
    }

    // Works on the raw values that are passed in, no scaling to buffer!
    private void centerToPOIBoundingBox(List<LatLng> coordinates) {
        // Skips the camera move when there is no map, nothing to show, or no measured layout yet.
        if (googleMap != null && coordinates != null && coordinates.size() != 0 && m_wasMapMeasured) {
            // Each extreme starts at the opposite limit, so the first coordinate replaces all four
            // values.
            double mostNorth = -90;
            double mostSouth = 90;
            double mostEast = -180;
            double mostWest = 180;

            for (LatLng latlng : coordinates) {
                mostNorth = Math.max(mostNorth, latlng.latitude);
                mostSouth = Math.min(mostSouth, latlng.latitude);
                mostEast = Math.max(mostEast, latlng.longitude);
                mostWest = Math.min(mostWest, latlng.longitude);
            }
            CameraUpdate cameraUpdate;
            float dpi = getResources().getDisplayMetrics().density;
            // The padding is 75dp in pixels, for example 150 px at density 2.0.
            int pixelPadding = Math.round(75.0f * dpi);
            LatLngBounds bounds = new LatLngBounds(new LatLng(mostSouth, mostWest), new LatLng(mostNorth, mostEast));

            if (WTSUtils.getDistanceBetweenTwoPoints(bounds.southwest, bounds.northeast) < 2000) {
            }
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, Math.round(pixelPadding));
            googleMap.animateCamera(cameraUpdate);
            // This list is m_coordinates, so each pin set centres the camera once.
            coordinates.clear();
        }
    }

    /**
     * Returns the distance in whole metres. Results of 1 m or less become 10, so 0.4 m returns 10
     * and 1234.6 m returns 1235.
     */
    private int getFloatDistanceBetweenTwoPoints(LatLng latLng1, LatLng latLng2) {
        float[] result = new float[1];
        Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, result);
        float floatDistance = (result[0] <= 1) ? 10f : result[0];
        return Math.round(floatDistance);
    }

    public void setBottomDrawerController(BottomDrawerController bdc) {
        m_bottomDrawerController = bdc;
    }



    private LatLngBounds expandBoundingRect(LatLngBounds bounds) {
        // With a positive latitude span the latitude delta becomes 0.1 × 1.01 × 0.1 = 0.0101
        // degrees. Otherwise it stays 0.1.
        double DELTA_X = 0.1, DELTA_Y = 0.1;

        if ((bounds.northeast.latitude - bounds.southwest.latitude) > 0)
            DELTA_X *= 1.01 * DELTA_X;
        if ((bounds.southwest.longitude - bounds.northeast.longitude) > 0)
            DELTA_Y *= 1.01 * DELTA_Y;

        double mostNorth = bounds.northeast.latitude + DELTA_X;
        double mostSouth = bounds.southwest.latitude - DELTA_X;
        double mostWest = bounds.southwest.longitude + DELTA_Y;
        double mostEast = bounds.northeast.longitude - DELTA_Y;

        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(mostSouth, mostWest), new LatLng(mostNorth, mostEast));
        return latLngBounds;
    }

    /**
     * Converts metres to degrees using the bounds' larger span over their diagonal. With a 0.02°
     * span, a 2000 m diagonal and 500 m requested, the result is 0.02 / 2000 × 500 = 0.005°.
     */
    private double addDistanceInMeters(int meters, LatLngBounds bounds) {
        double multiplier;
        double Y, X;

        int distance = getFloatDistanceBetweenTwoPoints(bounds.southwest, bounds.northeast);
        Y = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
        X = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);

        multiplier = (Y > X) ? Y : X;

        return (multiplier / distance * meters);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so the listeners and refreshMap below can use it. The map type comes from
        // the fragment arguments, which must be set.
        this.googleMap = googleMap;
        googleMap.setBuildingsEnabled(false);
        googleMap.setIndoorEnabled(false);
        googleMap.setMapType(getArguments().getInt(BundleMapType, GoogleMap.MAP_TYPE_NORMAL));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers added by refreshPois carry their place index as the title, and it is
                // parsed back here.
                final int position = Integer.valueOf(marker.getTitle());
                setSelection(position);
                return true; // consume the event
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latlng) {
                setSelection(-1);
            }
        });
        getMapView().setOnUserInteractionListener(new TraxMapView.OnUserInteractionListener() {
            @Override
            public boolean onUserInteraction(View view, MotionEvent event) {
                // Any touch on the map view hides the drawer and clears the selection.
                m_bottomDrawerController.hideBottomNavigationDrawer();
                setSelection(-1);
                return false;
            }
        });
        // First draw, showing places that were handed in before the map was ready.
        refreshMap(null, false);
    }
}
