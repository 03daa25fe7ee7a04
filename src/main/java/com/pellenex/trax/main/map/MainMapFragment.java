/*
 * Hosts the main map screen. It builds the map, status, AR-mode and geofence-mode controllers up
 * front and wires the listeners that keep them in step. Floating-button and bottom-drawer actions
 * are routed to geofence editing, tracker following and the settings and history screens. Tracker
 * and geofence handlers come from the application's service in onCreate and are dropped in
 * onDestroy. The GoogleMap arrives asynchronously through setMainMapSource, which feeds
 * onMapReady; until then map stays null, and code that touches it checks first. Back presses leave
 * an active AR or geofence mode before the host gets to handle them.
 */
package com.pellenex.trax.main.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.pellenex.trax.R;
import com.pellenex.trax.ToolbarController;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.BaseControllerFragment;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.OnKeyBackPressListener;
import com.pellenex.trax.main.map.controller.ARModeController;
import com.pellenex.trax.main.map.controller.BaseModeController;
import com.pellenex.trax.main.map.controller.GeofenceModeController;
import com.pellenex.trax.main.map.controller.StatusUpdatesController;
import com.pellenex.trax.main.map.preference.MapPreference;
import com.pellenex.trax.main.menu.bottomdrawer.BottomDrawerController;
import com.pellenex.trax.main.menu.bottomdrawer.BottomDrawerGeofenceFragment;
import com.pellenex.trax.main.menu.bottomdrawer.BottomDrawerTrackerFragment;
import com.pellenex.trax.settings.geofence.GeofenceSettingsActivity;
import com.pellenex.trax.settings.tracker.TrackerSettingsActivity;
import com.pellenex.trax.settings.tracker.history.TrackerHistoryActivity;

import io.reactivex.functions.Consumer;

public class MainMapFragment extends BaseControllerFragment implements OnKeyBackPressListener, OnMapReadyCallback {

    protected TrackerHandler.TrackerHandlerCallback callback;


    /**
     * Request codes for launched screens; onActivityResult reacts only to
     * RequestTrackerSettingsAdd, while RequestTrackerSettingsEdit is the code passed when
     * showTrackerSettings opens a tracker's settings.
     */
    private static final int RequestGeofenceSettings = 101;
    private static final int RequestTrackerSettingsAdd = 102;
    private static final int RequestTrackerSettingsEdit = 103;
    private static final int RequestTrackerHistory = 104;

    private MainMapController m_mainMapCtrl;

    private StatusUpdatesController m_statusUpdatesCtrl;

    private ARModeController m_ARModeCtrl;

    private GeofenceModeController m_geofenceModeCtrl;

    private BottomDrawerController m_bottomDrawerCtrl;

    @BindView(R.id.bottombar_view_container)
    View m_bottomDrawer;

    @BindView(R.id.fab_menu)
    FloatingActionMenu fabMenu;

    @BindView(R.id.fab_proximity)
    FloatingActionButton fabProximity;


    protected TrackerHandler m_trackerHandler;
    /**
     * Last location passed to setUserLocation, null until the first call; the proximity button
     * will not start a geofence while it is null.
     */
    private Location m_location;
    /**
     * Tracker ID returned by the add-tracker settings screen, held from onActivityResult until the
     * next onResume, which shows that tracker once and then clears it.
     */
    private String m_newlyAddedTrackerID;

    private GeofenceHandler m_geofenceHandler;

    /**
     * Null until onMapReady runs; the history launch and the AR padding code both check it before
     * use.
     */
    private GoogleMap map;


    private MainMapSource m_source;

    /**
     * Builds the four child controllers before any view exists, so the getters return them even
     * before onCreateView; only the view-dependent bottom drawer controller is created later, in
     * onCreateView.
     */
    public MainMapFragment()
    {
        super();

        MainMapController mainMapCtrl = new MainMapController();

        StatusUpdatesController statusUpdatesCtrl = new StatusUpdatesController();

        ARModeController arModeCtrl = new ARModeController();
        GeofenceModeController geofenceModeCtrl = new GeofenceModeController();

        // The AR and geofence controllers share one listener, whose shouldAllowActivation allows
        // activation only while neither of the two reports itself activated.
        BaseModeController.ModeControlListener modeControlListener = new InternalModeControlListener();
        arModeCtrl.setModeControlListener(modeControlListener);
        geofenceModeCtrl.setModeControlListener(modeControlListener);

        arModeCtrl.setARModeListener(new InternalARModeListener());
        geofenceModeCtrl.setGeofenceModeListener(new InternalGeofenceModeListener());

        m_mainMapCtrl = mainMapCtrl;
        m_statusUpdatesCtrl = statusUpdatesCtrl;
        m_ARModeCtrl = arModeCtrl;
        m_geofenceModeCtrl = geofenceModeCtrl;

        setChildControllers(m_mainMapCtrl, m_statusUpdatesCtrl, m_ARModeCtrl, m_geofenceModeCtrl);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the host activity's application to be a WTSApplication; the handlers fetched
        // here are reused until onDestroy clears them.
        WTSApplication app = (WTSApplication) getActivity().getApplication();
        TraxService service = app.getService();
        m_trackerHandler = service.getTrackerHandler();
        m_geofenceHandler = service.getGeofenceHandler();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout view = (FrameLayout)inflater.inflate(R.layout.mainmap_main, container, false);
        // Binding has to come first because the bottom drawer controller is built from the bound
        // m_bottomDrawer view.
        ButterKnife.bind(this,view);

        m_bottomDrawerCtrl = new BottomDrawerController(m_bottomDrawer, getActivity());
        m_bottomDrawerCtrl.setTrackerListener(new BottomDrawerTrackerFragment.BottomDrawerTrackerListener() {
            @Override
            public void onHistoryButtonClicked(Tracker tracker) {
                m_bottomDrawerCtrl.hideBottomNavigationDrawer();
                String trackerID = tracker.getTrackerID();

                Intent intent = new Intent(getActivity(), TrackerHistoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TrackerHistoryTrackerID", trackerID);
                // map is set only in onMapReady; before that the history screen uses its default
                // map type.
                if (map != null) intent.putExtra("TrackerHistoryMapType" , map.getMapType());
                getActivity().startActivity(intent);
            }

            @Override
            public void onFollowButtonClicked(Tracker tracker, final Button followButton) {
                FollowingTrackerController ftc = FollowingTrackerController.getInstance();
                // Toggles following: tapping the tracker already followed stops following and
                // resets the label, while tapping any other tracker, whether or not something is
                // followed, switches following to it and shows the unfollow label.
                if(ftc.isFollowing()) {
                    if(ftc.getFollowedTrackerID().equals(tracker.getTrackerID())) {
                        followButton.setText(getString(R.string.fragment_bottom_drawer_follow));
                        ftc.stopFollowing();
                    } else {
                        ftc.followTracker(tracker.getTrackerID());
                        followButton.setText(R.string.fragment_bottom_drawer_unfollow);
                    }
                } else {
                    ftc.followTracker(tracker.getTrackerID());
                    followButton.setText(R.string.fragment_bottom_drawer_unfollow);
                }
            }

            @Override
            public void onSettingsButtonClicked(Tracker tracker) {
                showTrackerSettings(tracker.getTrackerID());
            }
        });

        m_bottomDrawerCtrl.setGeofenceListener(new BottomDrawerGeofenceFragment.BottomDrawerGeofenceListener() {
            @Override
            public void onEditGeofenceClicked(Geofence geofence) {
                editGeofence(geofence);
            }

            @Override
            public void onGeofenceSettingsClicked(Geofence geofence) {
                showGeofenceSettings(geofence.getGeofenceID());
            }
        });

        return view;
    }

    @OnClick(R.id.fab_proximity)
    void onProximityFabClicked() {
        WTSApplication application = (WTSApplication)getActivity().getApplication();
        AccountHandler ah = application.getService().getAccountHandler();
        ah.getAccountSettings();
        TraxService service = application.getService();
        m_geofenceHandler = service.getGeofenceHandler();
        // When a dynamic geofence already exists the button acts as an off switch: it removes that
        // geofence and, once the request completes and the fragment is still attached, sets the
        // turn-on label whatever the success flag says.
        Geofence geofence = m_geofenceHandler.existingDynamicGeofence();
        if (geofence != null) {
            m_geofenceHandler.removeGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback() {
                @Override
                public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                    if (getActivity() == null) return;
                    String string = getResources().getString(R.string.floating_action_button_mini_text_proximity_turn_on);
                    fabProximity.setLabelText(string);
                }
            });

        } else {
            AccountSettings.isSendUserLocationEnabled();
            Location location = getUserLocation();
            // Otherwise a new proximity geofence is started only when sending the user location is
            // enabled and a location is known; the label switches to its turn-off text at once,
            // before any geofence is saved, and geofence tool 3 is selected.
            if (AccountSettings.isSendUserLocationEnabled() && location != null) {
                String string = getResources().getString(R.string.floating_action_button_mini_text_proximity_turn_off);
                fabProximity.setLabelText(string);
                m_geofenceModeCtrl.startEditingNewGeofence(false);
                m_geofenceModeCtrl.selectGeofenceTool(3);
            } else {
                // Without location sharing or a known location, a one-button alert gives the
                // warning and nothing is started.
                final CustomDialogFragment alertDialog = new CustomDialogFragment();
                alertDialog.setTag("AlertDialog");
                alertDialog.setNegativeButton(R.string.ok, new CustomDialogFragment.OnClickListener() {
                    @Override
                    public void onClick(DialogFragment dialog) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setMessage(getString(R.string.proximity_background_location_warning));
                alertDialog.show(getFragmentManager());
            }
        }
        // The menu closes on every path, including the removal path, whose request completes
        // later.
        fabMenu.close(true);
    }

    @OnClick(R.id.fab_geofence)
    void onGeofenceFabClicked() {
        m_geofenceModeCtrl.startEditingNewGeofence(true);
        fabMenu.close(true);
    }

    @OnClick(R.id.fab_my_location)
    void onMyLocationFabClicked() {
        showUserLocation();
        fabMenu.close(true);
    }

    /**
     * A null geofence skips the edit start and the map hiding, but the edit toolbar is still shown
     * and the drawer still hidden; a non-null geofence stays hidden on the main map until
     * didUpdateGeofence or onDiscardUpdateGeofence makes it visible again.
     */
    public void editGeofence(Geofence geofence){
        if (geofence != null) {
            m_geofenceModeCtrl.startEditingGeofence(geofence);
            m_mainMapCtrl.setGeofenceVisible(geofence, false);
        }
        ToolbarController.getInstance().showGeofenceEditToolbarMode();
        m_bottomDrawerCtrl.hideBottomNavigationDrawer();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Profiler.passScreen("Map");

        // Consumes the ID at most once: the tracker is selected only if it reports GPS available,
        // and the ID is cleared either way, so later resumes do nothing.
        String trackerID = m_newlyAddedTrackerID;

        if (trackerID != null) {
            Tracker tracker = m_trackerHandler.existingTracker(trackerID);
            if (tracker.getIsGPSAvailable()) {
                m_mainMapCtrl.selectAndShowTracker(trackerID);
            }

            m_newlyAddedTrackerID = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the add-tracker result is handled; a result without data leaves any earlier pending
        // ID in place.
        if (requestCode == RequestTrackerSettingsAdd) {
            if (data != null) {
                String trackerID = data.getStringExtra("tracker_id");
                m_newlyAddedTrackerID = trackerID;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The handlers belong to the service, so clearing them only drops this fragment's
        // references before the base teardown.
        m_trackerHandler = null;
        m_geofenceHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyBackPressed()
    {
        boolean ret = true;

        if (m_ARModeCtrl.getARMode() != 0) {
            m_ARModeCtrl.setARMode(0);
        } else if (m_geofenceModeCtrl.getGeofenceMode() != 0) {
            if(m_geofenceModeCtrl.getGeofenceMode()!=1) {
                m_geofenceModeCtrl.discardEditingGeofence(true);
            } else {
                m_geofenceModeCtrl.stopEditingGeofence();
            }
        } else {
            ret = false;
        }

        return ret;
    }

    // MARK: - Public interface

    public ARModeController getARModeCtrl()
    {
        return m_ARModeCtrl;
    }

    public BottomDrawerController getBottomDrawerCtrl()
    {
        return m_bottomDrawerCtrl;
    }

    public GeofenceModeController getGeofenceModeCtrl()
    {
        return m_geofenceModeCtrl;
    }

    public MainMapController getMainMapCtrl()
    {
        return m_mainMapCtrl;
    }

    /**
     * Falls back to opening the tracker's settings when the map controller cannot select and show
     * it; the follow flag is returned unchanged and not otherwise used here.
     */
    public boolean showAndSelectTracker(String trackerID, boolean follow)
    {
        if (m_mainMapCtrl.selectAndShowTracker(trackerID) == false) {
            showTrackerSettings(trackerID);
        }
        return follow;
    }

    public void showUserLocation()
    {
        m_mainMapCtrl.showUserLocation();
    }

    /**
     * Fans the location out to the map and status controllers and keeps a copy for getUserLocation
     * and the proximity button.
     */
    public void setUserLocation(Location location)
    {
        m_mainMapCtrl.setUserLocation(location);
        m_statusUpdatesCtrl.setUserLocation(location);
        this.m_location = location;
    }

    /**
     * Needs a non-null source; each GoogleMap the observable emits is passed to onMapReady, so the
     * map type and the geofence controller's map are set whenever the map arrives.
     */
    public void setMainMapSource(MainMapSource source)
    {
        m_source = source;
        m_mainMapCtrl.setMainMapSource(source);
        m_source.getGoogleMapAsync().subscribe(new Consumer<GoogleMap>() {
            @Override
            public void accept(GoogleMap googleMap) {
                onMapReady(googleMap);
            }
        });
    }

    /**
     * Does nothing for an unknown tracker ID. Otherwise it hides the drawer, shows the loader and
     * loads the tracker's settings; only a successful load opens the settings screen in edit mode
     * with tracker_exists true, a failure shows the error message, and a detached fragment ignores
     * the result.
     */
    public void showTrackerSettings(final String trackerID)
    {
        Tracker tracker = m_trackerHandler.existingTracker(trackerID);

        if (tracker != null) {
            final TraxActivity activity = (TraxActivity)getActivity();
            getBottomDrawerCtrl().hideBottomNavigationDrawer();
            activity.showLoader();

            m_trackerHandler.loadSettingsIntoTracker(tracker, new TrackerHandler.TrackerHandlerCallback() {
                @Override
                public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                    TraxActivity activity = (TraxActivity) getActivity();
                    if (activity == null) return;
                    activity.hideLoader();

                    if (success) {
                        try {
                            Intent intent = new Intent(activity, TrackerSettingsActivity.class);
                            intent.putExtra("tracker_id", trackerID);
                            intent.putExtra("tracker_exists", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivityForResult(intent, RequestTrackerSettingsEdit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.showAlertDialog(errorMessage,null);
                    }
                }
            });
        }
    }
    /**
     * A null fabMenu, before onCreateView binds it or after unbinding, makes this do nothing;
     * hiding uses GONE, so the menu takes no layout space.
     */
    public void showFloatingActionButton(boolean show){
        if(fabMenu != null){
            if(show){
                fabMenu.setVisibility(View.VISIBLE);
            } else {
                fabMenu.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Follows the tracker-settings pattern for geofences: an unknown ID does nothing; otherwise
     * the schedule is loaded before GeofenceSettingsActivity opens with geofenceID as a Long
     * extra. A failure shows the error, and a detached fragment ignores the result. This path uses
     * the fragment's own startActivity and no request code.
     */
    public void showGeofenceSettings(final Long geofenceID)
    {
        final GeofenceHandler geofenceHandler = m_geofenceHandler;
        final Geofence geofence = geofenceHandler.existingGeofence(geofenceID);

        if (geofence != null) {
            final TraxActivity activity = (TraxActivity) getActivity();

            activity.showLoader();
            getBottomDrawerCtrl().hideBottomNavigationDrawer();

            geofenceHandler.loadScheduleIntoGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback() {
                @Override
                public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                    TraxActivity activity2 = (TraxActivity) getActivity();
                    if (activity2 != null) {
                        activity2.hideLoader();

                        if (success) {
                            Intent intent = new Intent(activity2, GeofenceSettingsActivity.class);
                            intent.putExtra("geofenceID", geofenceID);
                            startActivity(intent);
                        } else {
                            activity2.showAlertDialog(errorMessage, null);
                        }
                    }
                }
            });
        }
    }

    private void showPhoneTrackerDialog()
    {
    }

    public void showAndSelectGeofence(Geofence geofence, boolean centerOnGeofence)
    {
        // show geofence
        m_mainMapCtrl.selectAndShowGeofence(geofence, centerOnGeofence);
    }

    public FloatingActionMenu getFloatingActionButtonFragment()
    {
        return fabMenu;
    }

    public MainMapSource getMapSource()
    {
        return m_source;
    }

    public Location getUserLocation()
    {
        return this.m_location;
    }

    /**
     * Applies the saved map type only when one is stored and it differs from the current type,
     * then hands the map to the geofence controller; this runs again if the source emits again.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        MapPreference prefs = MapPreference.get();
        Integer loadedMapType = prefs.mapType.get();
        if (loadedMapType != null) {
            if (map.getMapType() != loadedMapType) {
                map.setMapType(loadedMapType);
            }
        }
        m_geofenceModeCtrl.setMainMap(googleMap);
    }
    
    /**
     * Keeps the main map in step with geofence editing: trackers are hidden in every mode but 0,
     * the user is framed for modes 7 and 3, and geofences are shown again as edits are saved or
     * discarded.
     */
    private class InternalGeofenceModeListener implements GeofenceModeController.GeofenceModeListener
    {
        @Override
        public void willUpdateMode(int mode)
        {
            // Trackers are enabled only in mode 0; any other mode disables them.
            boolean shouldHideTrackers = (mode != 0);

            m_mainMapCtrl.setTrackersEnabled(shouldHideTrackers == false);

            if (mode == 7 || mode == 3) {
                Geofence dynGeofence = m_geofenceHandler.existingDynamicGeofence();

                if (dynGeofence != null) {
                    // The map is framed to four times the dynamic geofence's radius scaled by
                    // 1000, which covers the full circle plus one radius of margin on each side.
                    // Example: a radius of 0.5 gives 500, so a width of 2000 is requested. The
                    // existing geofence is hidden meanwhile; with none, a fixed width of 200 is
                    // used.
                    double geofenceRadiusMeter = (double) dynGeofence.getRadius().floatValue() * 1000.0D;
                    double requiredMapWidthMeter = geofenceRadiusMeter * 4.0D;

                    m_mainMapCtrl.showUserLocationOnMeterWidth(requiredMapWidthMeter);
                    m_mainMapCtrl.setGeofenceVisible(dynGeofence, false);
                } else {
                    m_mainMapCtrl.showUserLocationOnMeterWidth(200.0D);
                }
            }
        }

        @Override
        public void didUpdateMode(int mode)
        {
        }

        @Override
        public void willUpdateGeofence(Geofence geofence)
        {
            // The loader stays up while the save runs; didUpdateGeofence hides it.
            TraxActivity activity = (TraxActivity)getActivity();
            activity.showLoader();
        }

        @Override
        public void didUpdateGeofence(Geofence geofence, boolean success, String errorMessage)
        {
            // Returns early when detached, leaving the map untouched; on failure the edit is not
            // discarded and only the error is shown.
            TraxActivity activity = (TraxActivity)getActivity();
            if (activity == null) return;
            activity.hideLoader();

            if (success) {
                // remove newly added geofence
                m_geofenceModeCtrl.discardEditingGeofence(false);

                // show new geofence
                m_mainMapCtrl.setGeofenceVisible(geofence, true);
            } else {
                activity.showAlertDialog(errorMessage,null);
            }
        }

        @Override
        public void onDiscardUpdateGeofence(Geofence geofence) {
            // show geofence again
            m_mainMapCtrl.setGeofenceVisible(geofence, true);
        }

        @Override
        public void onAddGeofencePoints(String path) {
            TraxActivity activity = (TraxActivity) getActivity();
            Intent intent = new Intent(activity, GeofenceSettingsActivity.class);
            intent.putExtra("geofencePoints", path);
            activity.startActivity(intent);
            // remove newly added geofence
            m_geofenceModeCtrl.discardEditingGeofence(false);
        }
    }

    /**
     * Adjusts map padding and location following when the AR mode changes, and selects trackers
     * picked while AR mode is 1.
     */
    private class InternalARModeListener implements ARModeController.ARModeListener
    {
        @Override
        public void willUpdateMode(int mode)
        {

        }

        @Override
        public void didUpdateMode(int mode)
        {
            this.mode = mode;
            // Skipped until onMapReady has set map. In mode 1 the top padding leaves room for the
            // AR view plus 40 dp and the map follows the user; any other mode resets the padding
            // to 0 and stops following. Example: an AR view 300 px high at density 2.0 gives 300 +
            // round(80) = 380.
            if (map != null) {
                // for ar-mode
                boolean shouldFollow = (mode == 1);
                int padTop = 0;
                if (shouldFollow) {
                    // pad top
                    float density = getResources().getDisplayMetrics().density;
                    padTop = m_ARModeCtrl.getARViewHeight() + Math.round(40.0f * density);
                }

                map.setPadding(0, padTop, 0, 0);
                m_mainMapCtrl.setShouldFollowUserLocation(shouldFollow);
            }
        }

        @Override
        public void didSelectTracker(String trackerID)
        {
            // Tracker picks are acted on only while AR mode is 1.
            if (m_ARModeCtrl.getARMode() == 1) {
                m_mainMapCtrl.selectAndShowTracker(trackerID);
            }
        }

        private int mode;
    }

    private class InternalModeControlListener implements BaseModeController.ModeControlListener
    {
        /**
         * Refuses activation whenever either controller is already activated, including the one
         * that is asking.
         */
        @Override
        public boolean shouldAllowActivation(BaseModeController controller)
        {
            // only allowed if there is not a different mode (AR or Geofence) active already

            return (m_ARModeCtrl.isActivated() == false && m_geofenceModeCtrl.isActivated() == false);
        }
    }
}
