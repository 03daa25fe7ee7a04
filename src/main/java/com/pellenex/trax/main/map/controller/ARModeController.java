/*
 * Drives an augmented-reality panel over the map: a container that animates between hidden, half
 * the parent's height and the parent's full height, with a camera view and a coordinates overlay
 * added only after each opening animation ends. The current mode is never stored but read back
 * from the container's visibility and height. While resumed it receives tracker-list changes and
 * the user's location and direction, mirroring trackers into a list plus an id-to-index map whose
 * positions match the overlay's points of interest. Views are bound in onCreateView and released
 * in onDestroyView; the handlers, photo cache and placeholder bitmap live from onCreate to
 * onDestroy.
 */
package com.pellenex.trax.main.map.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pellenex.trax.R;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.MapUserHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.util.BitmapCache;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.main.map.ar.ARCameraView;
import com.pellenex.trax.main.map.ar.ARCoordinatesView;
import com.pellenex.trax.main.map.ar.ARPointOfInterest;
import com.pellenex.trax.utils.AnimationUtils;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.DrawableUtils;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ARModeController extends BaseModeController implements TrackerHandler.TrackerListObserver, MapUserHandler.MapUserObserver {
    /**
     * Mode values returned by getARMode, accepted by setARMode and reported to the listener's
     * didUpdateMode.
     */
    public static final int ModeOff = 0;
    public static final int ModeOn = 1;
    public static final int ModeFullScreen = 2;
    private TrackerHandler m_trackerHandler;
    private MapUserHandler m_mapUserHandler;
    /**
     * Last location and direction received, kept so that showARViews can replay them into a
     * freshly built overlay.
     */
    private Location m_userLocation;
    private View m_parentView;
    private float[] m_userDirection;
    private View m_arBar;
    private FrameLayout m_arBorder;
    private ARCameraView m_cameraView;
    private RelativeLayout m_arContainer;
    private ARCoordinatesView m_coordinatesView;
    private ImageButton m_arButton;
    /**
     * Most recent resize animation started by setARMode; isAnimationRunning reads it.
     */
    private Animation m_lastAnimation;
    private Window m_window;
    private View m_errorView;
    private ToggleButton m_resizeButton;
    /**
     * Holds only trackers with a non-null id; for each, m_trackerIndexMap maps the id to its
     * position here, and that same position is the index of its point in the overlay whenever the
     * overlay exists.
     */
    private List<Tracker> m_trackerList = new ArrayList<>();
    private Map<String, Integer> m_trackerIndexMap = new HashMap<>();
    /**
     * Placeholder icon for trackers without a usable photo; its width and height also set the size
     * that photos are decoded to.
     */
    private Bitmap m_defaultBitmap;
    /**
     * Decoded tracker photos keyed by tracker id, so a photo is decoded once until its tracker
     * changes photo, is removed or the list is reloaded.
     */
    private BitmapCache m_bitmapCache;
    private ARModeListener m_listener;

    @Override
    public void onCreate(FragmentActivity activity) {
        super.onCreate(activity);

        Resources resources = activity.getResources();
        m_window = activity.getWindow();

        // get required handlers
        WTSApplication application = (WTSApplication) activity.getApplication();
        TraxService service = application.getService();
        m_trackerHandler = service.getTrackerHandler();
        m_mapUserHandler = service.getMapUserHandler();

        m_bitmapCache = new BitmapCache();
        m_defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.sidebarmenu_pic_placeholder);
    }

    @Override
    protected void onCreateView(View view) {
        super.onCreateView(view);

        Context context = view.getContext();
        Resources resources = view.getResources();

        ImageButton arButton = (ImageButton) view.findViewById(R.id.mainmap_armode_btn);
        // Tapping from the closed state opens straight to full screen; tapping in either open mode
        // closes.
        arButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setARMode(getARMode() == ModeOff ? ModeFullScreen : ModeOff); } });

        RelativeLayout arContainer = (RelativeLayout) view.findViewById(R.id.mainmap_arcontainer);

        FrameLayout arBorder = (FrameLayout) view.findViewById(R.id.mainmap_arborder);
        View arBar = view.findViewById(R.id.mainmap_arbar);

        View errorView = view.findViewById(R.id.mainmap_arerrormsg);
        TextView errorTitle = (TextView) errorView.findViewById(R.id.mainmap_arerrormsg_title);
        errorTitle.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD));
        TextView errorSubTitle = (TextView) errorView.findViewById(R.id.mainmap_arerrormsg_subtitle);
        errorSubTitle.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR));

        ToggleButton resizeButton = (ToggleButton) view.findViewById(R.id.mainmap_arresizebutton);
        resizeButton.setButtonDrawable(DrawableUtils.createToggleButtonDrawable(resources, R.drawable.ar_fullscreen_off, R.drawable.ar_fullscreen_on, Integer.MIN_VALUE));
        // The toggle switches between half height and full screen. setARMode disables it while it
        // sets the toggle itself, so only the user's taps change the mode.
        resizeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { if (buttonView.isEnabled()) setARMode(getARMode() == ModeFullScreen ? ModeOn : ModeFullScreen); } });

        // Views are kept only from here until onDestroyView; setARMode relies on them being set.
        m_parentView = view;
        m_arButton = arButton;
        m_arContainer = arContainer;
        m_arBorder = arBorder;
        m_arBar = arBar;
        m_errorView = errorView;
        m_resizeButton = resizeButton;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera and overlay exist only while the panel is open, so either may be null here.
        if (m_cameraView != null)
            m_cameraView.resumeCamera();

        if (m_coordinatesView != null)
            m_coordinatesView.resumeDisplay();

        // Observers are attached only between onResume and onPause, so list, location and
        // direction updates arrive only in that window.
        m_trackerHandler.registerListObserver(this);
        m_mapUserHandler.registerObserver(this);
    }

    @Override
    protected void onPause() {
        // Observers are detached first so no update reaches the overlay while it is being paused.
        m_trackerHandler.unregisterListObserver(this);
        m_mapUserHandler.unregisterObserver(this);

        if (m_cameraView != null)
            m_cameraView.pauseCamera();

        if (m_coordinatesView != null)
            m_coordinatesView.pauseDisplay();

        super.onPause();
    }

    @Override
    protected void onDestroyView() {
        // free fields
        m_parentView = null;
        m_arButton = null;
        m_arContainer = null;
        m_arBorder = null;
        m_arBar = null;
        m_errorView = null;
        m_resizeButton = null;
        m_cameraView = null;
        m_coordinatesView = null;

        // by hiding view, we consider this activation as warned
        SharedPreferences preferences = getActivity().getSharedPreferences("WTSApplicationSettings", 0);
        preferences.edit().putBoolean("augmentedWarning", true).commit();

        super.onDestroyView();
    }

    @Override
    protected void onDestroy() {
        // free fields
        m_userLocation = null;
        m_userDirection = null;
        m_trackerList.clear();
        m_trackerIndexMap.clear();
        m_window = null;
        m_trackerHandler = null;
        m_mapUserHandler = null;
        // The cache is emptied before its reference is dropped.
        m_bitmapCache.clearCache();
        m_bitmapCache = null;
        m_defaultBitmap = null;

        super.onDestroy();
    }

    @Override
    public boolean isActivated() {
        // Also counts as active while the container still carries an animation, which setARMode
        // clears only in onAnimationEnd.
        return getARMode() != ModeOff || (m_arContainer != null && m_arContainer.getAnimation() != null);
    }

    /**
     * Shows the given text in a dialog with a single OK button that dismisses it.
     */
    public void showAlertDialog(String s) {
        CustomDialogFragment messageBox = new CustomDialogFragment();
        messageBox.setTag("AlertDialog");
        messageBox.setNegativeButton(R.string.ok, new CustomDialogFragment.OnClickListener() {
            public void onClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        });
        messageBox.setMessage(s);
        messageBox.show(getActivity().getSupportFragmentManager());
    }

    /**
     * Builds a new camera view and overlay on every call and does nothing once the views are
     * released (m_arBorder null).
     */
    private void showARViews() {
        FrameLayout arBorder = m_arBorder;
        if (arBorder != null) {
            Context context = arBorder.getContext();
            ARCameraView cameraView = new ARCameraView(context);
            ARCoordinatesView coordinatesView = new ARCoordinatesView(context);
            coordinatesView.setARCoordinatesViewItemListener(new ARCoordinatesView.ARCoordinatesViewItemListener() {
                public void onItemSelected(int index, ARPointOfInterest poi) {
                    if (m_listener != null)
                        m_listener.didSelectTracker(m_trackerList.get(index).getTrackerID());
                }
            });
            // The camera is added first so that the overlay, added later, is drawn above it in the
            // FrameLayout.
            arBorder.addView(cameraView);
            arBorder.addView(coordinatesView);
            m_cameraView = cameraView;
            m_coordinatesView = coordinatesView;

            // update ar coordinates view
            m_coordinatesView.setPreferences(getActivity().getSharedPreferences("WTSApplicationSettings", 0));
            m_coordinatesView.setController(this);
            // Replays the stored state so the new overlay starts with the current location,
            // direction and trackers.
            didChangeLocation(m_userLocation);
            didChangeDirection(m_userDirection);
            // A copy is passed because didLoadTrackers clears m_trackerList before iterating its
            // argument; passing the list itself would leave it empty.
            didLoadTrackers(new ArrayList<Tracker>(m_trackerList));
        }
    }

    /**
     * Pauses each view before detaching it and drops the reference; each view is checked, so
     * calling this with the panel already hidden does nothing.
     */
    private void hideARViews() {
        if (m_coordinatesView != null) {
            m_coordinatesView.pauseDisplay();

            ViewParent view = m_coordinatesView.getParent();
            if (view instanceof ViewGroup)
                ((ViewGroup) view).removeView(m_coordinatesView);

            m_coordinatesView = null;
        }

        if (m_cameraView != null) {
            m_cameraView.pauseCamera();

            ViewParent view = m_cameraView.getParent();
            if (view instanceof ViewGroup)
                ((ViewGroup) view).removeView(m_cameraView);

            m_cameraView = null;
        }
    }

    /**
     * Closed if the container is missing or not visible; otherwise ModeOn when shorter than the
     * parent, else ModeFullScreen. For a 1000 px parent, a 500 px container gives ModeOn and a
     * 1000 px one ModeFullScreen; during an opening animation from 0 it reports ModeOn.
     */
    public int getARMode() {
        int mode = ModeOff;

        RelativeLayout containerView = m_arContainer;
        if (containerView != null)
            if (containerView.getVisibility() == View.VISIBLE)
                mode = containerView.getHeight() < m_parentView.getHeight() ? ModeOn : ModeFullScreen;

        return mode;
    }

    /**
     * Requires onCreateView to have run, since the container and buttons are used directly.
     */
    public void setARMode(int armode) {
        int currentMode = getARMode();
        RelativeLayout containerView = m_arContainer;

        // filters
        if (containerView.getAnimation() != null || armode == currentMode)
            return;

        // check activation
        if (currentMode == ModeOff && armode != ModeOff && !isAllowedToActivate())
            return;

        // by enabling augmented reality, we consider being warned by the following message
        if (currentMode == ModeOff && armode != ModeOff) {
            getActivity().getSharedPreferences("WTSApplicationSettings", Context.MODE_PRIVATE).edit().putBoolean("augmentedWarning", true).commit();
            Profiler.passScreen("Augmented reality");
        }

        // let's modify this mode
        hideARViews();
        Animation animation = null;
        View parentView = m_parentView;
        ImageButton arButton = m_arButton;
        View arBar = m_arBar;
        ToggleButton resizeButton = m_resizeButton;

        int parentHeight = parentView.getHeight();
        // Disabled so the setChecked calls below do not re-enter setARMode through the toggle
        // listener; it is enabled again only when the animation ends, so taps during the animation
        // are ignored too.
        resizeButton.setEnabled(false);

        // screen always on preference
        if (armode != ModeOff)
            m_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            m_window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // build appropriate animation
        if (armode == ModeFullScreen) {
            getActivity().getSharedPreferences("WTSApplicationSettings", Context.MODE_PRIVATE).edit().putString("followingSomeoneId", "").commit();
            arButton.setImageResource(R.drawable.mainmap_close_btn);
            resizeButton.setChecked(false);
            // The full-screen animation always grows from 0 to the parent's height, whatever the
            // current height.
            animation = AnimationUtils.createVerticalResizeAnimation(containerView, 0, parentHeight, 350);
        }
        else if (armode == ModeOn) {
            arButton.setImageResource(R.drawable.mainmap_close_btn);
            arBar.setVisibility(View.VISIBLE);
            resizeButton.setChecked(true);
            // Resizes from the current height to half the parent, e.g. 1000 px full screen down to
            // 500 px, or 0 up to 500 px when opening.
            animation = AnimationUtils.createVerticalResizeAnimation(containerView, containerView.getHeight(), Math.round(parentHeight/2f), 350);
        }
        else if (armode == ModeOff) {
            arButton.setImageResource(R.drawable.mainmap_armode_btn);
            arBar.setVisibility(View.VISIBLE);
            // Closing always starts from half the parent's height, e.g. 500 px down to 0 for a
            // 1000 px parent.
            animation = AnimationUtils.createVerticalResizeAnimation(containerView, Math.round(parentHeight/2f), 0, 350);
        }
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (armode != ModeOff)
                    containerView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                resizeButton.setEnabled(true);
                if (armode != ModeOff) {
                    // The bar is hidden only in full screen; the other branches above make it
                    // visible again.
                    if (armode == ModeFullScreen)
                        arBar.setVisibility(View.GONE);

                    // The camera and overlay are created only after the container reaches its
                    // final size.
                    showARViews();
                }
                else {
                    containerView.setVisibility(View.GONE);
                }
                // Clearing the animation lets later setARMode calls through the filter and stops
                // isActivated counting it.
                containerView.setAnimation(null);

                // notify listener
                if (m_listener != null)
                    m_listener.didUpdateMode(armode);
            }
        });

        // launch animation
        containerView.setVisibility(View.VISIBLE);
        m_lastAnimation = animation;
        containerView.startAnimation(m_lastAnimation);
    }

    /**
     * True from the start of a mode change until its animation ends.
     */
    public boolean isAnimationRunning() {
        return m_lastAnimation != null && !m_lastAnimation.hasEnded();
    }

    /**
     * Returns 0 once the views are released.
     */
    public int getARViewHeight() {
        return m_arContainer != null ? m_arContainer.getHeight() : 0;
    }

    @Override
    public void didUpdateTracker(Tracker tracker, Set<String> fields) {
        List<Tracker> trackerList = m_trackerList;
        Map<String, Integer> indexMap = m_trackerIndexMap;

        String trackerId = tracker.getTrackerID();
        if (trackerId != null && indexMap.containsKey(trackerId)) {
            int index = indexMap.get(trackerId);
            trackerList.set(index, tracker);

            // update icon
            if (fields.contains("photo"))
                m_bitmapCache.removeFromCache(trackerId);

            if (m_coordinatesView != null)
                m_coordinatesView.replacePointOfInterest(index, createPOI(tracker));
        }
    }

    @Override
    public void willLoadTrackers() {
        m_trackerList.clear();
        m_trackerIndexMap.clear();
        m_bitmapCache.clearCache();
        if (m_coordinatesView != null)
            m_coordinatesView.setPointOfInterestItems(null);
    }

    @Override
    public void didLoadTrackers(List<Tracker> trackerList) {
        List<Tracker> trackers = m_trackerList;
        Map<String, Integer> indexMap = m_trackerIndexMap;

        trackers.clear();
        indexMap.clear();
        m_bitmapCache.clearCache();
        for (Tracker tracker : trackerList) {
            String trackerID = tracker.getTrackerID();
            if (trackerID != null) {
                trackers.add(tracker);
                indexMap.put(trackerID, trackers.size()-1);
            }
        }

        if (m_coordinatesView != null) {
            List<ARPointOfInterest> poiItems = new ArrayList<>();
            for (Tracker tracker : trackers) {
                poiItems.add(createPOI(tracker));
            }
            m_coordinatesView.setPointOfInterestItems(poiItems);
        }
    }

    @Override
    public void didAddTracker(Tracker t) {
        String trackerId = t.getTrackerID();
        if (trackerId != null) {
            m_trackerList.add(t);
            m_trackerIndexMap.put(trackerId, m_trackerList.size()-1);

            if (m_coordinatesView != null)
                m_coordinatesView.addPointOfInterest(createPOI(t));
        }
    }

    @Override
    public void willRemoveTracker(Tracker t) {
        Map<String, Integer> indexMap = m_trackerIndexMap;

        String trackerId = t.getTrackerID();
        if (trackerId != null && indexMap.containsKey(trackerId)) {
            List<Tracker> trackerList = m_trackerList;
            int index = indexMap.get(trackerId);

            indexMap.remove(trackerId);
            // index is an int, so this removes by position rather than by object.
            trackerList.remove(index);
            m_bitmapCache.removeFromCache(trackerId);

            int length = trackerList.size();
            for (int i=index; i<length; i++) {
                Tracker tracker = trackerList.get(i);
                indexMap.put(tracker.getTrackerID(), i);
            }

            if (m_coordinatesView != null)
                m_coordinatesView.removePointOfInterest(index);
        }
    }

    /**
     * Builds an overlay point from a tracker's location, icon, color, radius and name.
     */
    private ARPointOfInterest createPOI(Tracker tracker) {
        String trackerId;
        double latitude = tracker.getLatitude();
        double longitude = tracker.getLongitude();
        Bitmap bitmap;
        byte[] photoData;

        // without a displayable location, the point is placed at 0,0 and flagged as such
        boolean isValidLocation = MapUtils.isValidLocationForDisplay(latitude, longitude);
        // Without a displayable location the point is placed at 0,0 and flagged as such.
        if (!isValidLocation) {
            latitude = 0d;
            longitude = 0d;
        }

        // get icon photo
        trackerId = tracker.getTrackerID();
        photoData = tracker.getPhoto();
        // On a cache miss the photo is decoded and cached; trackers without photo data, or whose
        // decode returns null, get the placeholder.
        bitmap = m_bitmapCache.loadFromCache(trackerId);
        if (bitmap == null) {
            bitmap = m_defaultBitmap;
            if (photoData != null && photoData.length > 0) {
                // Decoded at the placeholder's width and height so every icon has the same size.
                bitmap = BitmapCoder.createBitmap(tracker.getPhoto(), bitmap.getWidth(), bitmap.getHeight());
                m_bitmapCache.addToCache(trackerId, bitmap);
            }
            if (bitmap == null)
                bitmap = m_defaultBitmap;
        }

        return new ARPointOfInterest(latitude, longitude, bitmap, ColorUtils.parseColor(tracker.getColorString()), isValidLocation, tracker.getRadius(), tracker.getName());
    }

    @Override
    public void didChangeDirection(float[] direction) {
        m_userDirection = direction;
        if (m_coordinatesView != null)
            m_coordinatesView.updateDirection(direction);
    }

    @Override
    public void didChangeLocation(Location location) {
        m_userLocation = location;
        if (m_coordinatesView != null)
            m_coordinatesView.updateLocation(location);
        if (m_errorView != null)
            m_errorView.setVisibility(location == null ? View.VISIBLE : View.GONE);
    }

    public void setARModeListener(ARModeListener listener) {
        m_listener = listener;
    }

    /**
     * Receives the new mode after each mode animation ends, and the id of a tracker whose point is
     * selected in the overlay.
     */
    public interface ARModeListener {

        public void willUpdateMode(int mode);

        public void didUpdateMode(int mode);

        public void didSelectTracker(String trackerID);
    }
}
