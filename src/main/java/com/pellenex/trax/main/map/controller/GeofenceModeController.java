/*
 * Drives creating and editing geofences on the main map. It fades a geofence overlay view in and
 * out of a holder layout, tracks which drawing or editing mode is active, and reports mode changes
 * and save results to one listener. Lifecycle callbacks get the geofence and map-user handlers
 * from the application's service, start and stop the overlay's thread, and register for location
 * updates that move the dynamic geofence. Edit requests made before setMainMap supplies the map
 * are stored and replayed once it arrives. Saving turns the overlay's radius or points into a
 * geofence update, a new dynamic geofence with a default schedule, or a points string handed to
 * the listener.
 */
package com.pellenex.trax.main.map.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.ToolbarController;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.MapUserHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.main.map.FollowingTrackerController;
import com.pellenex.trax.main.map.geofence.GeofenceDrawingListener;
import com.pellenex.trax.main.map.geofence.MapGeofenceTextureView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GeofenceModeController extends BaseModeController implements MapUserHandler.MapUserLocationObserver {

    /**
     * Set when startEditingNewGeofence runs before the map exists; setMainMap clears it and
     * replays the request as a proximity edit.
     */
    private boolean scheduleNewGeofence = false ;
    private static final String PREFERENCE_NAME = "WTSApplicationSettings";
    private SharedPreferences preferences;

    /* Modes */
    public static final int ModeOff = 0;
    /**
     * ModeAdd is the default "no tool chosen" value in selectGeofenceTool and is announced through
     * willUpdateMode, but the shown code never stores it in m_mode.
     */
    public static final int ModeAdd = 1;
    public static final int ModeEdit = 2;
    public static final int ModeEditProximity = 3;
    public static final int ModeRectangle = 4;
    public static final int ModePolygon = 5;
    public static final int ModeFreeHand = 6;
    public static final int ModeProximity = 7;

    /**
     * These values double as item positions in the mode dialog, because
     * changeGeofenceModeFromDialog passes the tapped index straight to selectGeofenceTool.
     */
    public static final int ToolPolygon = 0;
    public static final int ToolRectangle = 1;
    public static final int ToolFreehand = 2;
    public static final int ToolProximity = 3;
    /**
     * Starting radius in meters for a new proximity circle when there is neither a current overlay
     * radius nor an existing dynamic geofence.
     */
    public static final float minRadius = 50;
    /**
     * Factor between the overlay's meters and the model's radius unit. Stored radii are multiplied
     * by it and overlay radii divided by it, so a stored 0.5 opens as a 500 m circle and a 750 m
     * circle saves as 0.75.
     */
    public static final float metersConvert = 1000;

    /* Listener Interface */
    public interface GeofenceModeListener {
        /**
         * willUpdateMode is called before a mode change starts and didUpdateMode after it is
         * applied; for animated changes the second call comes after the 350 ms fade.
         */
        void willUpdateMode(int toMode);
        void didUpdateMode(int toMode);

        /**
         * Receives the outline of a new rectangle, polygon or freehand geofence as a nested array
         * string like [[lat,lng],...]; the controller does not save these shapes itself.
         */
        void onAddGeofencePoints(String points);

        /**
         * willUpdateGeofence receives null when a new dynamic geofence is about to be registered.
         */
        void willUpdateGeofence(Geofence geofence);
        void didUpdateGeofence(Geofence geofence, boolean success, String error);

        /**
         * Called with the geofence being abandoned when an edit or proximity session is discarded.
         */
        void onDiscardUpdateGeofence(Geofence geofence);
    }

    /* Private Components */
    private GeofenceHandler m_geofenceHandler;
    private MapUserHandler m_mapUserHandler;
    private FrameLayout m_geofenceViewHolder;
    private MapGeofenceTextureView m_geofenceTextureView;
    private GeofenceModeListener m_listener;

    /**
     * Written only after the overlay has been built for the new mode, so during a fade-in it still
     * holds the previous mode.
     */
    private int m_mode = ModeOff;
    /**
     * Geofence passed to startEditingGeofence. saveActiveGeofence writes to it in ModeEdit and
     * ModeEditProximity, and stopEditingGeofence's completion clears it.
     */
    private Geofence m_geofence;
    /**
     * Edit request stored while the map is null. setMainMap replays it and removeGeofenceSurface
     * clears it.
     */
    private Geofence geofence;
    private int m_geofenceTool;
    /**
     * True when the last location update was non-null; the proximity modes only build an overlay
     * while it is set.
     */
    private boolean m_hasLocation;

    /* Map Components */
    private GoogleMap map;
    private int editModeBuffered = -1;

    @Override
    public void onCreate(FragmentActivity activity) {
        super.onCreate(activity);

        WTSApplication app = (WTSApplication)activity.getApplication();
        TraxService service = app.getService();

        preferences = getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        m_geofenceHandler = service.getGeofenceHandler();
        m_mapUserHandler = service.getMapUserHandler();
    }

    @Override
    protected void onCreateView(View view) {
        super.onCreateView(view);

        Context context = view.getContext();

        FrameLayout geofenceViewHolder = (FrameLayout)view.findViewById(R.id.mainmap_geofence_holder);
        m_geofenceViewHolder = geofenceViewHolder;
    }

    @Override
    protected void onResume() {

        super.onResume();

        m_mapUserHandler.registerObserver(this);

        if (m_geofenceTextureView != null) {
            m_geofenceTextureView.startThread();
        }
    }

    @Override
    protected void onPause() {

        if (m_geofenceTextureView != null) {
            m_geofenceTextureView.stopThread();
        }

        m_mapUserHandler.unregisterObserver(this);

        super.onPause();
    }

    /**
     * Drops the view references. Methods that use the holder must not run again until onCreateView
     * has set it anew.
     */
    @Override
    protected void onDestroyView() {

        m_geofenceTextureView = null;
        m_geofenceViewHolder = null;

        super.onDestroyView();
    }

    @Override
    protected void onDestroy() {

        m_geofenceHandler = null;
        m_mapUserHandler = null;

        super.onDestroy();
    }

    @Override
    public boolean isActivated() {
        // The controller also counts as active while the holder is fading, so a fade-out after
        // stopEditingGeofence still reports active until it ends.
        return m_mode != ModeOff || m_geofenceViewHolder.getAnimation() != null;
    }

    /**
     * Builds the overlay for a drawing mode. Rectangle gets a plain overlay and polygon or
     * freehand a drawing overlay with the freehand flag. Proximity, new or edited, gets a circle.
     * Any other mode, or proximity without a location, leaves no overlay and empties the holder.
     */
    private void setupGeofenceEdit(int geofenceMode) {
        MapGeofenceTextureView geofenceTextureView = null;

        if (geofenceMode == ModeRectangle) {

            geofenceTextureView = new MapGeofenceTextureView(getActivity(),
                    map.getProjection());

        } else if (geofenceMode == ModePolygon || geofenceMode == ModeFreeHand) {

            geofenceTextureView = new MapGeofenceTextureView(getActivity(),
                    map.getProjection(), geofenceMode == ModeFreeHand,
                    new GeofenceDrawingListener() {
                        @Override
                        public void didProducePlane() {
                        }
                    });

        } else if ((geofenceMode == ModeProximity || geofenceMode == ModeEditProximity) && m_hasLocation == true) {
            Geofence geofence = m_geofenceHandler.existingDynamicGeofence();
            float startingRadiusInMeters = 0;

            // Keeping the radius of the overlay being replaced preserves the circle's size when
            // proximity setup runs again. A result of zero or less falls back to the stored
            // radius, for example 0.2 times 1000 giving 200 m, or else to minRadius.
            if (m_geofenceTextureView != null) {
                startingRadiusInMeters = m_geofenceTextureView.getGeofenceRadius();
            }

            if (startingRadiusInMeters <= 0) {
                if (geofence != null) {
                    startingRadiusInMeters = (float) geofence.getRadius() * metersConvert;

                } else {
                    startingRadiusInMeters = minRadius * 1.0f;
                }
            }
            geofenceTextureView = new MapGeofenceTextureView(getActivity(),
                    map.getProjection(), startingRadiusInMeters);
        }

        if (geofenceTextureView != null) {
            // The old overlay is detached without its own layout request, since addView right
            // after asks for one.
            m_geofenceViewHolder.removeAllViewsInLayout();
            m_geofenceViewHolder.addView(geofenceTextureView);

        } else {
            m_geofenceViewHolder.removeAllViews();
        }

        m_geofenceTextureView = geofenceTextureView;
    }

    @SuppressLint("CommitPrefEdits")
    private void setupGeofenceEdit(Geofence geofence) {
        // The map stops following a tracker while a geofence is edited.
        FollowingTrackerController.getInstance().stopFollowing();
        MapGeofenceTextureView geofenceTextureView = null;

        if (geofence.getType().equals("poly")) {
            geofenceTextureView = new MapGeofenceTextureView(getActivity(),
                    map.getProjection(), geofence.pointsToArray());

        } else {
            float startingRadiusInMeters =  (float)geofence.getRadius() * metersConvert;
            geofenceTextureView = new MapGeofenceTextureView(getActivity(),
                    map.getProjection(), startingRadiusInMeters);
        }
        Log.d("MARLO", "Child Count: "+ m_geofenceViewHolder.getChildCount());
        m_geofenceViewHolder.removeAllViewsInLayout();
        m_geofenceViewHolder.addView(geofenceTextureView);

        m_geofenceTextureView = geofenceTextureView;
    }

    /**
     * Also drops any pending edit request, so a request stored before the map loaded is lost once
     * any session ends.
     */
    private void removeGeofenceSurface() {
        m_geofenceViewHolder.removeAllViews();
        m_geofenceTextureView = null;
        geofence = null;
    }

    public int getGeofenceMode() {
        return m_mode;
    }

    /**
     * The tapped item index goes to selectGeofenceTool, which ignores the choice if the map is not
     * ready yet.
     */
    public void changeGeofenceModeFromDialog() {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.geofence_mode)
                .setItems(R.array.geofence_mode_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectGeofenceTool(which);
                    }
                }).show();
    }

    /**
     * With true it shows the snackbar and the geofence toolbar, with false the proximity toolbar.
     * Both happen even when the guard below blocks activation. Before the map exists only the flag
     * is set, and the replay always passes false.
     */
    public void startEditingNewGeofence(boolean new_geofence) {

        if(map !=null) {
            final View holder = m_geofenceViewHolder;

            // Disable Following
            FollowingTrackerController.getInstance().stopFollowing();

            // Snackbar
            TraxActivity activity = (TraxActivity) this.getActivity();
            if(new_geofence){
                activity.showSnackBarMessage(activity.getString(R.string.controller_geofence_mode_snackbar_message_text), 0);
                ToolbarController.getInstance().showGeofenceToolbarMode();
            }else{
                ToolbarController.getInstance().showGeofenceProximityToolbarMode();
            }
            // Activation needs no running fade, no active mode and the base class's permission.
            // The polygon tool is selected immediately, not in the fade completion, so its overlay
            // is built while the holder fades in.
            if (holder.getAnimation() == null && m_mode == ModeOff && isAllowedToActivate()) {
                if (m_listener != null) {
                    m_listener.willUpdateMode(ModeAdd);
                }

                setGeofenceViewHolderVisibility(true, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                selectGeofenceTool(0);
            }
        } else{
            Timber.d("schedule adding when map loads" );
            scheduleNewGeofence =true ;

        }
    }

    /**
     * m_geofence is stored before the map check, so it is already set when a request made before
     * map load is replayed.
     */
    public void startEditingGeofence(final Geofence geofence) {
        m_geofence = geofence;

        if(map !=null){
            final View holder = m_geofenceViewHolder;

            // Starting from ModeOff needs the base class's permission; from ModeAdd the edit
            // starts without asking it again.
            if (holder.getAnimation() == null && (m_mode == ModeOff || m_mode == ModeAdd)
                    && (m_mode != ModeOff || isAllowedToActivate())) {

                // Type "poly" edits the outline, and any other type edits the radius.
                final int mode = (geofence.getType().equals("poly") ? ModeEdit : ModeEditProximity);

                if (m_listener != null) {
                    m_listener.willUpdateMode(mode);
                }

                setGeofenceViewHolderVisibility(true, new Runnable() {
                    @Override
                    public void run() {
                        // The overlay and the new mode are applied only after the fade-in
                        // finishes.
                        setupGeofenceEdit(geofence);

                        m_mode = mode;

                        if (m_listener != null) {
                            m_listener.didUpdateMode(mode);
                        }
                    }
                });
            }
        }else{
            Timber.d("schedule editing when map loads");
            this.geofence = geofence;
        }

    }

    /**
     * Does nothing while the holder is fading or no mode is active. With shouldPrompt and at least
     * one point on the overlay, it asks for confirmation first; otherwise it discards at once.
     */
    public void discardEditingGeofence(boolean shouldPrompt) {
        final View holder = m_geofenceViewHolder;

        if (holder.getAnimation() == null && m_mode != ModeOff) {
            final Runnable discardCompletion = new Runnable() {
                @Override
                public void run() {
                    // Edit modes report the original m_geofence and fade out through
                    // stopEditingGeofence. ModeProximity reports the existing dynamic geofence, if
                    // any, and then falls through to the default branch.
                    switch (m_mode) {
                        case ModeEdit:
                        case ModeEditProximity:
                            if (m_listener != null) {
                                m_listener.onDiscardUpdateGeofence(m_geofence);
                            }
                            stopEditingGeofence();
                            break;
                        case ModeProximity:
                            Geofence geofence = m_geofenceHandler.existingDynamicGeofence();

                            if (geofence != null) {

                                if (m_listener != null) {
                                    m_listener.onDiscardUpdateGeofence(geofence);
                                }
                            }
                        default:
                            // m_mode is set to ModeOff first, so the stopEditingGeofence calls
                            // below only switch the toolbar back to normal and start no fade. The
                            // overlay is then removed without animation.
                            m_mode = ModeOff;

                            if (m_listener != null) {
                                m_listener.willUpdateMode(ModeOff);

                                stopEditingGeofence();
                            }

                            removeGeofenceSurface();

                            if (m_listener != null) {
                                m_listener.didUpdateMode(ModeOff);

                                stopEditingGeofence();
                            }
                            break;
                    }
                }
            };

            boolean requiresConfirm = false;

            if (shouldPrompt && m_geofenceTextureView != null) {
                LatLng[] points = m_geofenceTextureView.getGeofencePoints();

                if (points != null && points.length > 0) {
                    requiresConfirm = true;
                }
            }

            if (requiresConfirm) {
                final Activity activity = getActivity();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(R.string.geofence_edit_cancel_message);

                builder.setPositiveButton(R.string.geofence_edit_discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                       discardCompletion.run();
                        // On confirmation the toolbar is reset here as well, whichever branch the
                        // completion took.
                        ToolbarController.getInstance().showNormalToolbarMode();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.show();

            } else {
                discardCompletion.run();
            }
        }
    }

    /**
     * The toolbar is reset on every call. The fade-out and the clearing of mode, overlay and
     * m_geofence happen only when a mode is active and no fade is running, and they complete after
     * 350 ms.
     */
    public void stopEditingGeofence() {
        final View holder = m_geofenceViewHolder;
        ToolbarController.getInstance().showNormalToolbarMode();
        if (holder.getAnimation() == null && m_mode != ModeOff) {
            if (m_listener != null) {
                m_listener.willUpdateMode(ModeOff);
            }

            setGeofenceViewHolderVisibility(false, new Runnable() {
                @Override
                public void run() {
                    removeGeofenceSurface();

                    m_geofence = null;

                    m_mode = ModeOff;

                    if (m_listener != null) {
                        m_listener.didUpdateMode(ModeOff);
                    }
                }
            });
        }
    }

    /**
     * Fades the holder over 350 ms. It is made visible when a fade-in starts and set to GONE when
     * a fade-out ends. Clearing the view's animation before completion runs is what lets the
     * getAnimation() == null guards and isActivated treat the holder as idle again.
     */
    private void setGeofenceViewHolderVisibility(final boolean visible, final Runnable completion) {
        final View v = m_geofenceViewHolder;

        AlphaAnimation animation = visible ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(350);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (visible) {
                    v.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!visible) {
                    v.setVisibility(View.GONE);
                }

                v.setAnimation(null);

                if (completion != null) {
                    completion.run();
                }
            }
        });

        v.startAnimation(animation);
    }

    /**
     * Proximity modes save the circle's radius. ModeEditProximity updates m_geofence, and
     * ModeProximity updates the handler's existing dynamic geofence or registers a new one. Other
     * modes need at least three outline points.
     */
    public void saveActiveGeofence() {
        GeofenceHandler handler = m_geofenceHandler;
        int mode = m_mode;


        if(mode == ModeProximity || mode == ModeEditProximity){
            if (m_geofenceTextureView == null) {
                // A proximity mode can be active without an overlay, for example when it was
                // selected before any location arrived; then nothing is saved.
                return;
            }

            // Overlay meters are converted to model units, for example 750 m becomes 0.75.
            float radius = m_geofenceTextureView.getGeofenceRadius() / metersConvert;
            Geofence geofence = mode == ModeEditProximity ? m_geofence : handler.existingDynamicGeofence();
            if(geofence !=null){
                Log.d("MARLO", "Geofence is not null");
                if (m_listener != null) {
                    m_listener.willUpdateGeofence(geofence);
                }
                geofence.setName(getResources().getString(R.string.geofence_proxi));
                geofence.setRadius(radius);

                handler.updateGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback() {
                    @Override
                    public void didCompleteRequest(boolean success, String error, String response) {
                        if(success){
                            Log.d("MARLO", "Success updateGeofence");
                        }else{
                            Log.d("MARLO", "Not a success");

                        }
                        if (m_listener != null) {
                            m_listener.didUpdateGeofence(geofence, success, error);
                        }
                    }
                });
            }else{
                Log.d("MARLO", "Geofence is null");
                final Geofence newGeofence = new Geofence();
                if (m_listener != null) {
                    m_listener.willUpdateGeofence(null);
                }
                newGeofence.setName(getResources().getString(R.string.geofence_proxi));
                newGeofence.setColorString(getResources().getString(R.string.controller_geofence_mode_geofence_color_string));
                newGeofence.setRadius(radius);
                newGeofence.setType("dyna");
                // Creating a dynamic geofence takes two requests: the registration, then attaching
                // a single default schedule. The listener hears only the result of the second
                // request when the first succeeds.
                handler.registerGeofence(newGeofence, new GeofenceHandler.GeofenceHandlerCallback() {
                    @Override
                    public void didCompleteRequest(boolean success, String error, String response) {
                        if(success){
                            Log.d("MARLO", "successful");
                            // The geofence is fetched again from the handler after registration,
                            // so the schedule goes onto the handler's copy and not onto the local
                            // object.
                            final Geofence newGeofence = handler.existingDynamicGeofence();

                            List<GeofenceSchedule> schedules = new ArrayList<GeofenceSchedule>();
                            schedules.add(GeofenceSchedule.createDefaultSchedule());
                            handler.updateSchedulesInGeofence(newGeofence, schedules, new GeofenceHandler.GeofenceHandlerCallback() {
                                @Override
                                public void didCompleteRequest(boolean success, String error, String response) {

                                    if (m_listener != null) {
                                        m_listener.didUpdateGeofence(newGeofence, success, error);
                                    }
                                }
                            });
                        }else if (m_listener != null) {
                            // On a failed registration the listener gets the local, unregistered
                            // object with success false.
                            m_listener.didUpdateGeofence(newGeofence,false,error);
                        }
                    }
                });

            }


        }else{
            LatLng[] points = m_geofenceTextureView.getGeofencePoints();

            // Each point becomes [lat,lng] followed by a comma. The last character is then deleted
            // to drop the trailing comma, and the check always passes because the buffer starts
            // with "[". For (1.5,2.5), (3,4), (5,6) the result is [[1.5,2.5],[3.0,4.0],[5.0,6.0]].
            if (points != null && points.length >= 3) {
                final StringBuilder buf = new StringBuilder("[");
                for (LatLng latlng : points) {
                    buf.append("[");
                    buf.append(latlng.latitude);
                    buf.append(",");
                    buf.append(latlng.longitude);
                    buf.append("],");
                }

                int bufIndex = buf.length();

                if (bufIndex > 0) {
                    buf.delete(bufIndex - 1, bufIndex);
                }

                buf.append("]");

                // Only ModeEdit saves here, by replacing the outline of the edited geofence. A new
                // shape is passed to the listener, and with no listener it is not saved at all.
                if (mode == ModeEdit) {
                    Log.d("MARLO", "Do i get in here ModeEdit");
                    final Geofence geofence = m_geofence;

                    if (m_listener != null) {
                        m_listener.willUpdateGeofence(geofence);
                    }

                    geofence.setPoints(buf.toString());

                    handler.updateGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback() {
                        @Override
                        public void didCompleteRequest(boolean success, String error, String response) {
                            if (m_listener != null) {
                                m_listener.didUpdateGeofence(geofence, success, error);
                            }
                        }
                    });
                } else if (m_listener != null) {


                    m_listener.onAddGeofencePoints(buf.toString());
                }
            } else {

                // With fewer than three points the user is told to add more; nothing is saved and
                // the mode stays as it is.
                String message = getActivity().getString(R.string.controller_geofence_mode_snackbar_more_points_message_text);
                TraxActivity activity = (TraxActivity) getActivity();
                activity.showSnackBarMessage(message, 0);
            }
        }
    }

    public int getGeofenceToolMode() {
        return m_geofenceTool;
    }

    public void selectGeofenceTool(int idx) {
        // Before the map is ready setMainMap replays the request with the tool.
        if (map == null) {
            return;
        }

        // An index matching no tool leaves mode at ModeAdd, so only the icon call below has any
        // effect.
        Drawable image = null;
        int mode = ModeAdd;

        final ToolbarController toolbar = ToolbarController.getInstance();

        if (idx == ToolPolygon) {

            mode = ModePolygon;
            m_geofenceTool = ToolPolygon;
            image = ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.geofence_polygon);

        } else if (idx == ToolRectangle) {

            mode = ModeRectangle;
            m_geofenceTool = ToolRectangle;
            image = ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.geofence_rectang);

        } else if (idx == ToolFreehand) {

            mode = ModeFreeHand;
            m_geofenceTool = ToolFreehand;
            image = ContextCompat.getDrawable(getActivity().getApplicationContext(),R.drawable.geofence_free);

        }

        // ToolProximity sets no drawable, so the icon call receives null in that case.
        // m_geofenceTool keeps the last drawing tool.
        toolbar.setIcon(0x2, image);

        if (idx == ToolProximity) {
            mode = ModeProximity;
        }

        // The mode is committed at once, without a fade and without checking the current mode, so
        // tools can be switched during a session.
        if (mode != ModeAdd) {

            if (m_listener != null) {
                m_listener.willUpdateMode(mode);
            }

            setupGeofenceEdit(mode);

            // The mode is stored even when setupGeofenceEdit built no overlay, such as proximity
            // without a location; saveActiveGeofence then returns early.
            m_mode = mode;
            Log.d("MARLO", "Mode here: "+mode);
            if (m_listener != null) {
                m_listener.didUpdateMode(mode);
            }
        }
    }

    /* Listeners */

    @Override
    public void didChangeLocation(Location location) {
        // A null location clears the flag, which blocks the proximity setup. A known one is where
        // a new dynamic geofence is created.
        m_hasLocation = location != null;
        if (m_hasLocation) {
            // Every non-null fix is passed on, even when no geofence mode is active.
            m_geofenceHandler.updateDynamicGeofenceLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /* Setters */
    public void setMainMap(GoogleMap googleMap){
        Timber.d( "map synced");
        // The map is assigned before the posted replay, so the replayed calls see it and do not
        // schedule themselves again.
        map = googleMap ;
        // A pending new-geofence request (the proximity toggle) takes precedence over a pending
        // edit. The replay waits until the rest of the map has had the map too.
        m_geofenceViewHolder.post(new Runnable() {
            @Override
            public void run() {
                // If startEditingNewGeofence builds a polygon overlay, selecting ToolProximity
                // right after replaces it with the proximity circle.
                if(scheduleNewGeofence ) {
                    scheduleNewGeofence = false;
                    startEditingNewGeofence(false);
                    selectGeofenceTool(ToolProximity);
                } else if(geofence !=null){
                    // The stored geofence stays set until removeGeofenceSurface clears it.
                    startEditingGeofence(geofence);
                }
            }
        });
    }

    /**
     * Only one listener is held, and setting another replaces it. Null is accepted because every
     * notification checks for it.
     */
    public void setGeofenceModeListener(GeofenceModeListener listener) {
        m_listener = listener;
    }

}
