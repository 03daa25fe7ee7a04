/*
 * Connects a Google map to the tracker and geofence lists held by the background service. It
 * caches trackers by ID and forwards every list change to map-side handlers that draw markers and
 * shapes. onCreate takes the service's handlers and onCreateView subscribes to the asynchronous
 * map. onMapReady restores the saved camera and map type, builds the handlers, replays trackers
 * cached earlier and registers for updates, while onResume and onPause register and unregister.
 * Camera following has two flags: the user's wish and the current state. A touch suspends
 * following, and a runnable delayed by 2 seconds resumes it.
 */
package com.pellenex.trax.main.map;

import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.controller.ViewController;
import com.pellenex.trax.foundation.views.TraxMapView;
import com.pellenex.trax.main.map.handler.MapGeofenceHandler;
import com.pellenex.trax.main.map.handler.MapTrackerHandler;
import com.pellenex.trax.main.map.preference.MapPreference;
import com.pellenex.trax.utils.MapUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controlador principal del mapa.
 *
 */
public class MainMapController extends ViewController implements TrackerHandler.TrackerListObserver, GeofenceHandler.GeofenceListObserver, OnMapReadyCallback
{
    /**
     * Reads the tracker and geofence handlers from the application's service, so the service must
     * exist once startService returns, or the handler reads below fail.
     */
    public void onCreate ( FragmentActivity activity )
    {
        super.onCreate( activity );

        WTSApplication application = (WTSApplication) activity.getApplication();
        TraxService service = application.getService();
        // Initializes the Maps API so CameraUpdateFactory and related factories can be used before
        // a GoogleMap instance arrives.
        MapsInitializer.initialize(getActivity());
        if ( service == null )
        {
            ((TraxActivity)getActivity()).startService();
            service = application.getService();
        }

        m_trackerHandler = service.getTrackerHandler();
        m_geofenceHandler = service.getGeofenceHandler();
    }
    
    protected void onCreateView ( View rootView )
    {
        super.onCreateView( rootView );
        MapsInitializer.initialize(getActivity());
        // A source injected through setMainMapSource is kept; otherwise it is taken from the
        // activity's main map fragment.
        if ( m_mapSource == null )
        {
            MainMapFragment mainMapFragment = ((TraxActivity)getActivity()).getMainMapFragment();
            m_mapSource = mainMapFragment.getMapSource();
        }
        // onMapReady runs when the source emits the map, so everything that needs the map is
        // deferred until then.
        m_mapSource.getGoogleMapAsync().subscribe(new Consumer<GoogleMap>() {
            @Override
            public void accept(GoogleMap googleMap) throws Exception {
                onMapReady(googleMap);
            }
        });

        // Posted after a user touch; it only resumes following if the user still wants it, and
        // resetting m_isFollowingUserLocation lets later location updates keep the camera on the
        // user.
        m_followUserRunnable = new Runnable() {
            @Override
            public void run() {
                if ( m_shouldFollowUserLocation )
                {
                    m_isFollowingUserLocation = true;
                    if ( m_userLocation != null )
                    {
                        centerToLocation( m_userLocation, true );
                    }
                }
            }
        };
    }

    protected void onResume ()
    {
        super.onResume();

        int playServiceAvailabilityCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        // Registers only when not already registered, Play services report SUCCESS and the map is
        // loaded; otherwise onMapReady registers, and the shared flag stops both paths from
        // registering twice.
        if ( !registeredForUpdates && playServiceAvailabilityCode == ConnectionResult.SUCCESS && map != null ) {
            registeredForUpdates = true;
            m_trackerHandler.registerListObserver(this);
            m_geofenceHandler.registerListObserver(this);
        }
    }

    protected void onPause ()
    {
        // Unregisters and clears the flag, so the next onResume or onMapReady registers again.
        m_trackerHandler.unregisterListObserver( this );
        m_geofenceHandler.unregisterListObserver( this );
        registeredForUpdates = false;

        super.onPause();
    }

    protected void onDestroyView ()
    {
        // Saves the camera target, zoom and map type so onMapReady can restore the same view next
        // time.
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            MapPreference mapPreference = MapPreference.get();
            mapPreference.lattitude.set((float) cameraPosition.target.latitude);
            mapPreference.longitude.set((float) cameraPosition.target.longitude);
            mapPreference.zoom.set(cameraPosition.zoom);
            mapPreference.mapType.set(map.getMapType());
        }

        // Ends the map-type preference subscription made in onMapReady, so later preference
        // changes no longer reach this map.
        if (mapTypeResource != null)
            mapTypeResource.dispose();

        // Null map is what setUserLocation and the map-type consumer check; the pending follow
        // runnable is removed so it cannot move a map that is gone.
        map = null;
        m_handler.removeCallbacks( m_followUserRunnable );


        super.onDestroyView();
    }
    
    protected void onDestroy ()
    {
        // Drops the service handlers; onCreate must run again before they are used.
        m_trackerHandler = null;
        m_geofenceHandler = null;

        super.onDestroy();
    }

    public void setMainMapSource ( MainMapSource mainMapSource ) { m_mapSource = mainMapSource; }

    /**
     * Delegates to the handler built in onMapReady, so this and setGeofenceVisible need the map to
     * be ready first.
     */
    public void setTrackersEnabled(boolean trackersEnabled) {
        mapTrackerHandler.setTrackersEnabled(trackersEnabled);
    }
    public void setGeofenceVisible ( Geofence geofence, boolean visible )
    { mapGeofenceHandler.setGeofenceVisible( geofence, visible ); }

    /**
     * Sets both the wish and the current state; turning following on recenters at once, animated
     * at zoom 17, when a location is known.
     */
    public void setShouldFollowUserLocation ( boolean shouldFollowUserLocation )
    {
        m_shouldFollowUserLocation = shouldFollowUserLocation;
        m_isFollowingUserLocation = shouldFollowUserLocation;

        if ( m_shouldFollowUserLocation && m_userLocation != null )
        {
            centerToLocation( m_userLocation, true );
        }
    }
    /**
     * Stores the fix as a LatLng, or null to clear it; without a map the stored value is handled
     * later by onMapReady.
     */
    public void setUserLocation ( Location currentLocation )
    {
        m_userLocation = (currentLocation == null) ? null : new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        if ( map != null )
        {
            processUserLocationUpdate();
        }
    }

    /**
     * Fits the camera to the geofence's bounding box with 75 dp of padding. The extremes start at
     * opposite limits, so the first point sets all four. Points (10,20) and (12,18) give south 10,
     * north 12, west 18, east 20. At density 2 the padding is 150 px. A geofence with no points
     * returns before the map check.
     */
    public void selectAndShowGeofence ( Geofence geofence, boolean canAnimate )
    {
        LatLng[] points = geofence.pointsToArray();
        if ( points == null || points.length == 0 )
            return;

        if ( map == null )
            throw new IllegalStateException( "Map is not loaded." );

        double north = -90, south = 90, east = -180, west = 180;
        for ( LatLng point : points )
        {
            north = Math.max( north, point.latitude );
            south = Math.min( south, point.latitude );
            east = Math.max( east, point.longitude );
            west = Math.min( west, point.longitude );
        }
        float density = getResources().getDisplayMetrics().density;
        LatLngBounds bounds = new LatLngBounds(new LatLng(south,west), new LatLng(north,east));

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds( bounds, Math.round(75F * density) );
        if ( canAnimate )
            map.animateCamera( update );
        else
            map.moveCamera( update );
    }
    /**
     * Returns false for an unknown, unavailable or hidden tracker. Otherwise it jumps to the
     * tracker at zoom 17 and opens its drawer, then stops following and cancels any pending resume
     * so the camera stays on the tracker.
     */
    public boolean selectAndShowTracker ( String trackerID )
    {
        Tracker tracker = trackerMap.get( trackerID );
        if ( tracker == null || !mapTrackerHandler.isTrackerAvailable( tracker ) || !mapTrackerHandler.isTrackerVisible( tracker ) )
            return false;
        LatLng location = new LatLng( tracker.getLatitude(), tracker.getLongitude() );
        centerToLocation(location, false);
        ((TraxActivity)getActivity()).getMainMapFragment().getBottomDrawerCtrl().showBottomNavigationDrawer(tracker);
        m_isFollowingUserLocation = false;
        m_handler.removeCallbacks( m_followUserRunnable );

        return true;
    }
    
    /**
     * Jumps without animation and leaves both follow flags unchanged.
     */
    public void showUserLocation ()
    {
        if ( m_userLocation != null )
        {
            centerToLocation( m_userLocation, false );
        }
    }
    
    /**
     * Shows a box of meterWidth around the user: the coordinate is shifted in place by minus and
     * plus half the width, so 1000 gives offsets of -500 and +500. Padding 0 lets the box reach
     * the view edges; with no location it returns quietly.
     */
    public void showUserLocationOnMeterWidth ( double meterWidth )
    {
        final LatLng coordinate = m_userLocation;
        if ( coordinate == null )
            return;

        double[] userLocationCoordinate = new double[2];
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        double w = meterWidth / 2.0;
        userLocationCoordinate[0] = coordinate.latitude;
        userLocationCoordinate[1] = coordinate.longitude;
        MapUtils.offsetCoordinates( userLocationCoordinate, -w, -w );
        builder.include(new LatLng( userLocationCoordinate[0], userLocationCoordinate[1] ));

        userLocationCoordinate[0] = coordinate.latitude;
        userLocationCoordinate[1] = coordinate.longitude;
        MapUtils.offsetCoordinates( userLocationCoordinate, w, w );
        builder.include(new LatLng( userLocationCoordinate[0], userLocationCoordinate[1] ));

        if ( map == null )
            throw new IllegalStateException( "Map is not loaded." );

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
    }

    /**
     * A zero width means the view has not been laid out, and bounds-based camera updates need a
     * sized view. Returning here leaves m_canCenterWithUser set, so the layout listener in
     * onMapReady retries.
     */
    private void processUserLocationUpdate ()
    {
        if ( m_mapSource.getMapView().getWidth() == 0 )
            return;

        LatLng coordinate = m_userLocation;
        if ( coordinate == null )
            return;

        // The first usable fix centers once on a box around the user; after that the camera only
        // moves while following is active.
        if ( m_canCenterWithUser )
        {
            m_canCenterWithUser = false;
            centerToLocationInDiagonalDistance( coordinate );
            return;
        }

        if ( m_isFollowingUserLocation )
        {
            centerToLocation( coordinate, true );
        }
    }
    
    /**
     * Always zoom 17; an unsized view skips the move before the map is checked.
     */
    private void centerToLocation ( LatLng location, boolean canAnimate )
    {
        Log.d("KORVAN","centerToLocation");
        View mapView = m_mapSource.getMapView();

        int w = mapView.getWidth();
        int h = mapView.getHeight();
        if ( w == 0 || h == 0 )
            return;
        
        if ( map == null )
            throw new IllegalStateException( "Map is not loaded." );

        if ( canAnimate )
            map.animateCamera( CameraUpdateFactory.newLatLngZoom( location, 17 ) );
        else
            map.moveCamera( CameraUpdateFactory.newLatLngZoom( location, 17 ) );
    }
    
    /**
     * Builds a box whose two corners are offset by (-w2,-h2) and (w2,h2). That offset always has
     * length 500 because sin² plus cos² equals 1, and its split follows the view's aspect. For
     * w=1080 and h=1920 the angle is about 60.6°, giving w2≈436 and h2≈245.
     */
    private void centerToLocationInDiagonalDistance ( LatLng coordinate )
    {
        Log.d("KORVAN","CenterToLocationInDiagonalDistance");
        View mapView = m_mapSource.getMapView();

        int w = mapView.getWidth();
        int h = mapView.getHeight();
        if ( w == 0 || h == 0 )
            return;

        double dside = 500.0;
        double angle = Math.atan((double)h / w);
        double w2 = dside * Math.sin( angle );
        double h2 = dside * Math.cos( angle );

        double[] userLocationCoordinate = new double[2];
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        userLocationCoordinate[0] = coordinate.latitude;
        userLocationCoordinate[1] = coordinate.longitude;
        MapUtils.offsetCoordinates( userLocationCoordinate, -w2, -h2 );
        builder.include(new LatLng( userLocationCoordinate[0], userLocationCoordinate[1] ));

        userLocationCoordinate[0] = coordinate.latitude;
        userLocationCoordinate[1] = coordinate.longitude;
        MapUtils.offsetCoordinates( userLocationCoordinate, w2, h2 );
        builder.include(new LatLng( userLocationCoordinate[0], userLocationCoordinate[1] ));

        if ( map == null )
            throw new IllegalStateException( "Map is not loaded." );

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
    }
    
    /**
     * Fits the camera to visible trackers plus the user. The fit uses the view width and the
     * height minus 160 dp, with 20 dp of padding. At density 3 and height 1920 that is 1440 px
     * high with 60 px padding.
     */
    private void centerToUserAndTrackerLocations ()
    {
        Log.d("LOCATION","Center to location at start");
        View mapView = m_mapSource.getMapView();

        int w = mapView.getWidth();
        int h = mapView.getHeight();
        if ( w == 0 || h == 0 )
            return;
        
        List<LatLng> locations = new ArrayList<LatLng>();
        Collection<Tracker> trackers = trackerMap.values();
        for ( Tracker tracker : trackers )
        {
            if ( !mapTrackerHandler.isTrackerVisible( tracker ) )
                continue;
            // A latitude or longitude of exactly zero is treated as having no position and is left
            // out of the box.
            if ( tracker.getLatitude() == 0F || tracker.getLongitude() == 0F )
                continue;
            locations.add( new LatLng( tracker.getLatitude(), tracker.getLongitude() ) );
        }
        // The user location is only added when at least one tracker qualifies; with none, the
        // camera does not move.
        if ( locations.size() > 0 )
        {
            LatLng coordinate = m_userLocation;
            if ( coordinate != null )
                locations.add( coordinate );

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for ( LatLng location : locations )
            {
                builder.include( location );
            }
            float density = getResources().getDisplayMetrics().density;

            if ( map == null )
                throw new IllegalStateException( "Map is not loaded." );
            
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), w, h - Math.round(160F * density), Math.round(20F * density)));
        }
    }
    
    /**
     * Clears the cache at once; the map handler is only told if onMapReady has created it.
     */
    public void willLoadTrackers ()
    {
        trackerMap.clear();
        if ( mapTrackerHandler != null )
        {
            mapTrackerHandler.willLoadTrackers();
        }
    }
    /**
     * Rebuilds the cache even before the map is ready, so onMapReady can replay it; a repeated ID
     * keeps the later tracker.
     */
    public void didLoadTrackers ( List<Tracker> list )
    {
        trackerMap.clear();
        for ( Tracker tracker : list )
        {
            trackerMap.put(tracker.getTrackerID(), tracker);
        }

        if ( mapTrackerHandler != null )
        {
            loadTrackersToHandler( list );
        }
    }

    /**
     * The first load that reaches the handler centers once on trackers and user. Clearing
     * m_canCenterWithUser stops the one-time user centering from overriding that view.
     */
    private void loadTrackersToHandler ( List<Tracker> list )
    {
        mapTrackerHandler.didLoadTrackers( list );

        if ( m_canCenterWithBox )
        {
            m_canCenterWithBox = false;
            m_canCenterWithUser = false;
            centerToUserAndTrackerLocations();
        }
    }

    /**
     * Replaces only trackers already cached, so an update for an unknown ID is not added to the
     * cache but is still forwarded to the map.
     */
    public void didUpdateTracker ( Tracker tracker, Set<String> changedFields )
    {
        if ( trackerMap.containsKey(tracker.getTrackerID()) ) {
            trackerMap.put(tracker.getTrackerID(), tracker);
        }
        mapTrackerHandler.didUpdateTracker( tracker, changedFields );
    }
    public void didAddTracker ( Tracker tracker )
    {
        trackerMap.put(tracker.getTrackerID(), tracker);
        mapTrackerHandler.didAddTracker( tracker );
    }
    public void willRemoveTracker ( Tracker tracker )
    {
        trackerMap.remove(tracker.getTrackerID());
        mapTrackerHandler.willRemoveTracker( tracker );
    }
    
    public void willLoadGeofences ()
    {
        if ( mapGeofenceHandler != null )
        {
            mapGeofenceHandler.clearGeofence();
        }
    }
    /**
     * Clears existing geofences through willLoadGeofences, then adds each one in the new list.
     */
    public void didLoadGeofences ( List<Geofence> list )
    {
        willLoadGeofences();

        for ( Geofence geofence : list )
        {
            mapGeofenceHandler.addGeofence( geofence );
        }
    }
    public void didAddGeofence ( Geofence geofence )
    {
        mapGeofenceHandler.addGeofence( geofence );
    }
    public void didUpdateGeofence ( Geofence geofence, Set<String> changedFields )
    {
        mapGeofenceHandler.updateGeofence( geofence );
    }
    public void willRemoveGeofence ( Geofence geofence )
    {
        mapGeofenceHandler.removeGeofence( geofence );
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        map.setBuildingsEnabled( false );
        map.setIndoorEnabled( false );
        map.getUiSettings().setCompassEnabled( true );

        final MapPreference mapPreference = MapPreference.get();
        // Each stored value may be null. With all three the camera moves to the target at that
        // zoom. Zoom alone centers (0,0) at that zoom, and a position alone keeps the current
        // zoom. With nothing stored the camera stays where it is.
        Float lattitude = mapPreference.lattitude.get();
        Float longitude = mapPreference.longitude.get();
        Float zoom = mapPreference.zoom.get();
        Integer mapType = mapPreference.mapType.get();

        // The field check makes changes after onDestroyView do nothing; the new type is applied to
        // the map instance this call received.
        mapTypeResource =  mapPreference.mapType.asObservable().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer mapType) throws Exception {
                if(MainMapController.this.map != null)
                    map.setMapType(mapType);
            }
        });

        if(lattitude != null && longitude != null && zoom != null){
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lattitude, longitude), zoom));
        }else if(zoom != null){
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0,0), zoom));
        }else if(lattitude != null && longitude != null){
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lattitude, longitude)));
        }

        // Hybrid is used when no type was saved.
        map.setMapType(mapType!=null?mapType:GoogleMap.MAP_TYPE_HYBRID);

        // Mode 0 opens the "WTSApplicationSettings" preferences as private to the app.
        mapTrackerHandler = new MapTrackerHandler( getActivity(), map, getActivity().getSharedPreferences("WTSApplicationSettings", 0), getActivity().getWindow() );
        mapTrackerHandler.setMapTrackerListener(new MapTrackerHandler.MapTrackerListener() {
            @Override
            public void onTrackerSelected(String trackerID) {
                // The tracker comes from the cache and is null if the ID is not cached; selecting
                // one stops following and cancels any pending resume.
                Tracker tracker = trackerMap.get( trackerID );
                ((TraxActivity)getActivity()).getMainMapFragment().getBottomDrawerCtrl().showBottomNavigationDrawer(tracker);
                m_isFollowingUserLocation = false;
                m_handler.removeCallbacks( m_followUserRunnable );
            }
        });

        mapTrackerHandler.setMainMapSource(m_mapSource);

        mapGeofenceHandler = new MapGeofenceHandler( getActivity(), map );
        mapGeofenceHandler.setMapGeofenceListener(new MapGeofenceHandler.MapGeofenceListener() {
            @Override
            public void onGeofenceSelected(Geofence geofence, LatLng touchPoint) {
                // Geofences of type "dyna" open the editor and all others open the bottom drawer;
                // both stop following.
                if( !(geofence.getType().equals("dyna")) ) {
                    ((TraxActivity)getActivity()).getMainMapFragment().getBottomDrawerCtrl().showBottomNavigationDrawer(geofence);
                } else {
                    TraxActivity activity = (TraxActivity)getActivity();
                    MainMapFragment mainMapFragment = activity.getMainMapFragment();
                    mainMapFragment.editGeofence(geofence);
                }
                m_isFollowingUserLocation = false;
                m_handler.removeCallbacks( m_followUserRunnable );
            }
        });

        // Marker taps go to the tracker handler and plain map taps to the geofence handler, which
        // implement the matching listener interfaces.
        map.setOnMarkerClickListener(mapTrackerHandler);
        map.setOnMapClickListener(mapGeofenceHandler);

        final TraxMapView mapView = m_mapSource.getMapView();
        // Removes itself on the first layout change, then retries the user-location update that an
        // unsized view skipped.
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange ( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
            {
                mapView.removeOnLayoutChangeListener( this );
                processUserLocationUpdate();
            }
        });
        // Handles a fix that arrived before the map; if the view is still unsized, the layout
        // listener above retries.
        if ( m_userLocation != null )
        {
            processUserLocationUpdate();
        }

        // Any touch closes the floating button menu and hides the drawer. While following is
        // wanted, it pauses following and restarts the 2000 ms timer. Removing the runnable first
        // means each new touch pushes the resume back.
        mapView.setOnUserInteractionListener(new TraxMapView.OnUserInteractionListener() {
            public boolean onUserInteraction(View v, MotionEvent event) {
                TraxActivity traxActivity = ((TraxActivity)getActivity());
                traxActivity.getMainMapFragment().getFloatingActionButtonFragment().close(true);
                traxActivity.getMainMapFragment().getBottomDrawerCtrl().hideBottomNavigationDrawer();

                if (m_shouldFollowUserLocation) {
                    m_isFollowingUserLocation = false;

                    m_handler.removeCallbacks(m_followUserRunnable);
                    m_handler.postDelayed(m_followUserRunnable, 2000);
                }
                return false;
            }
        });

        // Replays trackers that were loaded into the cache before the map existed.
        if ( !trackerMap.isEmpty() )
        {
            loadTrackersToHandler(new ArrayList<>(trackerMap.values()));
        }

        int playServiceAvailabilityCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        // Registers here when onResume ran before the map was ready; the shared flag prevents a
        // second registration.
        if ( !registeredForUpdates && playServiceAvailabilityCode == ConnectionResult.SUCCESS ) {
            registeredForUpdates = true;
            m_trackerHandler.registerListObserver(this);
            m_geofenceHandler.registerListObserver(this);
        }
    }

    private MapTrackerHandler mapTrackerHandler;
    private MapGeofenceHandler mapGeofenceHandler;

    private TrackerHandler m_trackerHandler;
    private GeofenceHandler m_geofenceHandler;
    /**
     * Whether the camera currently tracks the user; cleared by touches and selections, restored by
     * the delayed runnable.
     */
    private boolean m_isFollowingUserLocation;
    /**
     * Whether the user asked for following; it decides if a touch schedules a resume.
     */
    private boolean m_shouldFollowUserLocation;
    /**
     * Allows one centering on the first usable user fix; also cleared by the first tracker-box
     * centering.
     */
    private boolean m_canCenterWithUser = true;
    /**
     * Allows one centering on trackers and user, at the first tracker load that reaches the map
     * handler.
     */
    private boolean m_canCenterWithBox = true;
    private Runnable m_followUserRunnable;
    /**
     * Bound to the Looper of the thread that builds this controller, which is where the follow
     * runnable runs.
     */
    private final Handler m_handler = new Handler();
    private MainMapSource m_mapSource;
    /**
     * Trackers by ID, kept even while no map is loaded so they can be replayed in onMapReady.
     */
    private final Map <String, Tracker> trackerMap = new HashMap<>();
    private LatLng m_userLocation;
    private GoogleMap map;
    /**
     * Shared by onResume and onMapReady so observers are registered once per resume.
     */
    private boolean registeredForUpdates;
    private Disposable mapTypeResource;
}
