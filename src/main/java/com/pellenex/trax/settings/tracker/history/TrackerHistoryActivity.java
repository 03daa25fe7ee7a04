/*
 * Shows a tracker's location history on a map, with a side index of hours for filtering it.
 * onCreate resolves the tracker from the intent, builds the time popup, attaches the lazily
 * created map fragment and then asks the tracker handler for the history. The callback converts
 * the points into places, builds the hour index with setupFastScrollList and marks data as
 * pending. updateData pushes pending places to the map only while the activity is not paused, so
 * onResume delivers anything that arrived during a pause. Touching an hour item highlights it and
 * shows its time in the popup, and refreshMapWithSpecificHistory filters the map by the active
 * item's tag.
 */
package com.pellenex.trax.settings.tracker.history;

import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.tracker.PointOfInterest;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.main.menu.bottomdrawer.BottomDrawerController;
import com.pellenex.trax.settings.tracker.data.PlaceOfInterest;
import com.pellenex.trax.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TrackerHistoryActivity extends TraxMainActivity
{
    /**
     * Intent extra holding the tracker ID; a null, empty or unknown ID makes onCreate throw.
     */
    public static final String ExtraTrackerID = "TrackerHistoryTrackerID";

    /**
     * Intent extra for the map type; the same key is reused in the fragment's arguments bundle,
     * which only gets it when the value is 0 or more.
     */
    public static final String ExtraMapType = "TrackerHistoryMapType";

    /**
     * Fragment tag under which the map fragment is placed in the content container.
     */
    private static final String TabItemMap = "map";

    private TrackerHistoryMapFragment m_mapFragment;

    /**
     * Single popup reused for every selection; it is built before super.onCreate and shown again
     * for each new active item.
     */
    protected PopupWindow m_activePopupWindow;

    private LayoutInflater m_layoutInflater;

    protected TextView m_popupText;

    private Context m_context;

    private List<PlaceOfInterest> m_placesOfInterest;

    /**
     * Together these gate updateData: the map gets data only after a load has completed and while
     * the activity is not paused, otherwise the push waits for onResume.
     */
    private boolean m_isPaused, m_shouldUpdateData;

    private Tracker m_tracker;

    /**
     * Currently highlighted side index item; its Integer tag is the selected hour, or -1 for all.
     */
    private View m_activeView;

    /**
     * Tag last sent to the map; starting at Integer.MIN_VALUE means the first selection, including
     * -1, always differs and is sent.
     */
    private int m_lastActiveNumber = Integer.MIN_VALUE;

    private Toolbar m_toolBar;

    private View m_bottomDrawer;

    private BottomDrawerController m_drawerController;

    /**
     * Times 24 this is 86,400,000, which still fits in an int before it is widened to long in
     * get24HourList.
     */
    private static int HOUR_IN_MILLISECONDS = 3600000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate and before setContentView, so it touches no views; if the
        // tracker cannot be found it throws and activity creation fails.
        initializeResources();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracker_history_main);

        View view = findViewById(R.id.tracker_history_map_main_page);

        m_bottomDrawer = findViewById(R.id.bottombar_view_container);
        // The drawer controller must exist before setupFragments, because getMapFragment hands it
        // to the fragment only when the fragment is first built.
        m_drawerController = new BottomDrawerController(m_bottomDrawer, this);

        m_toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(m_toolBar);
        m_toolBar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tool_bar_back_icon));
        m_toolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        m_context = view.getContext();
        // The loader stays up until the history callback hides it.
        showLoader();
        setupFragments();
        ((WTSApplication) getApplication()).registerServiceUser(this);
        // Requests the tracker history; everything after this happens in the callback built in
        // refreshData.
        refreshData();
    }

    protected void initializeResources()
    {
        String trackerID;

        trackerID = getIntent().getStringExtra(ExtraTrackerID);

        initializeTimePopupWindow();

        setExistingTrackerFromTrackerId(trackerID);
    }

    public void initializeTimePopupWindow()
    {
        // Both values are pixel sizes: 40 dp high and 140 dp wide, converted for the current
        // display density.
        float popupHeightInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        float popupWidthInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());

        m_layoutInflater = (LayoutInflater) TrackerHistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Created with focusable set to false, so the popup does not take input focus from the
        // activity.
        m_activePopupWindow = new PopupWindow(m_layoutInflater.inflate(R.layout.tracker_history_list_popup, null, false), (int) popupWidthInDp, (int) popupHeightInDp, false);
        m_popupText = (TextView) m_activePopupWindow.getContentView().findViewById(R.id.history_side_popup);
        m_activePopupWindow.dismiss();
    }

    protected void setupFastScrollList()
    {
        // Nothing is built until the history callback has stored a list; an empty list only hides
        // the loader and shows the no-history alert.
        if (m_placesOfInterest != null)
        {
            if (m_placesOfInterest.size() == 0)
            {
                hideLoader();
                showAlertDialog(getString(R.string.history_view_no_history_topic), getString(R.string.history_view_no_history_text));
            } else
            {
                TrackerHistoryViewGroup container = (TrackerHistoryViewGroup) findViewById(R.id.history_side_index);
                container.setTrackerHistoryActivity(this);

                int currentHour = 0;

                // The hour of the first entry starts the index; if that entry is null the index
                // starts at hour 0.
                if (m_placesOfInterest.get(currentHour) != null)
                {
                    Calendar date = new GregorianCalendar();
                    Date timeStamp = m_placesOfInterest.get(currentHour).getTimeStamp();
                    date.setTime(timeStamp);
                    currentHour = date.get(Calendar.HOUR_OF_DAY);
                }

                TextView item = (TextView) getLayoutInflater().inflate(R.layout.tracker_history_sidemenu_item, null);
                // Tag -1 marks the show-all item, which the popup labels with the show-all string.
                item.setTag(-1);
                item.setText("ALL");
                container.addView(item);

                item.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        setActiveScrollView(v);
                        return true;
                    }
                });

                // Adds 24 items counting down from the first entry's hour and wrapping past
                // midnight; for example, a first entry at 14:20 gives 14, 13, ..., 00, 23, ...,
                // 15.
                for (int i = 0; i < 24; i++)
                {
                    //Wrap around past midnight
                    if (currentHour == -1)
                    {
                        currentHour = 23;
                    }

                    item = (TextView) getLayoutInflater().inflate(R.layout.tracker_history_sidemenu_item, null);
                    // The tag holds the hour as an Integer; the text is the same hour zero-padded
                    // to two digits, so 7 becomes 07.
                    item.setTag(currentHour);

                    String text = String.valueOf(currentHour);
                    if (text.length() == 1)
                    {
                        text = "0" + text;
                    }
                    // Decremented before the check below, which is why the check adds 1 back to
                    // get this item's hour.
                    currentHour--;

                    item.setText(text);
                    container.addView(item);

                    // Only hours that have a place in the 24-hour window become touchable.
                    if (hasPlacesInHour(currentHour + 1, m_placesOfInterest))
                    {
                        item.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                setActiveScrollView(v);
                                return true;
                            }
                        });
                    }
                    //Nothing to search for in this left over time.
                    else
                    {
                        item.setTextColor(Color.GRAY);
                        // Gray items are retagged 404 so setActiveScrollView ignores them.
                        item.setTag(404);
                    }
                }
            }
        }
    }

    /**
     * Returns true if any place in the 24-hour window before the first entry falls in hour-of-day
     * hour, using the device's default time zone. The list must be non-empty, and the window is
     * rebuilt on every call.
     */
    protected boolean hasPlacesInHour(int hour, List<PlaceOfInterest> placeOfInterests) {
        boolean searchResult = false;
        Date timeStamp;
        List<PlaceOfInterest> placeOfInterests24HourList = get24HourList(placeOfInterests);
        Calendar dateObject = new GregorianCalendar();

        for (int poiCounter = 0; poiCounter < placeOfInterests24HourList.size(); poiCounter++) {
            timeStamp = placeOfInterests24HourList.get(poiCounter).getTimeStamp();
            dateObject.setTime(timeStamp);
            int hourFromTimeStamp = dateObject.get(Calendar.HOUR_OF_DAY);
            // Stops at the first match; an empty window returns false.
            if (hourFromTimeStamp == hour) {
                searchResult = true;
                break;
            }
        }

        return searchResult;
    }


    /**
     * Keeps entries strictly after the first entry's time minus 24 hours, in input order; with a
     * first entry at 14:30, one at exactly 14:30 the day before is dropped. Only a lower bound is
     * applied, so entries later than the first are kept too. Element 0 is read, so the list must
     * not be empty.
     */
    protected List<PlaceOfInterest> get24HourList(List<PlaceOfInterest> placeOfInterests) {
        List<PlaceOfInterest> placeOfInterests24HourList = new ArrayList<>();
        long twentyFourHoursInMills = 24 * HOUR_IN_MILLISECONDS;
        // A new Date is built from the long value, so moving it back 24 hours leaves the place's
        // own timestamp unchanged.
        Date latestTimeStamp = new Date(placeOfInterests.get(0).getTimeStamp().getTime());
        latestTimeStamp.setTime(latestTimeStamp.getTime() - twentyFourHoursInMills);

        for (PlaceOfInterest placeOfInterest: placeOfInterests) {
            if (placeOfInterest.getTimeStamp().after(latestTimeStamp)) {
                placeOfInterests24HourList.add(placeOfInterest);
            }
        }
        return placeOfInterests24HourList;
    }

    public void refreshMapWithSpecificHistory()
    {
        // Expects setActiveScrollView to have set m_activeView; with an empty list nothing is
        // sent.
        List<PlaceOfInterest> correctList = m_placesOfInterest;

        if(correctList.size() != 0)
        {
        Integer time = (Integer) m_activeView.getTag();
        // time is unboxed for the comparison, and a repeat of the same selection is skipped, so
        // the map is filtered only when the chosen tag changes; -1 is passed through like any
        // hour.
        if(time != null && time != m_lastActiveNumber)
        {
            m_lastActiveNumber = time.intValue();
            TrackerHistoryMapFragment mapFragment = getMapFragment();

            if(mapFragment != null)
            {
                mapFragment.setPlacesOfInterestWithTimeFrame(correctList, time);
            }
            }
        }


    }

    public void setActiveScrollView(View v)
    {
        // Ignores null, the already active item and gray (404) items, so repeated touch events on
        // one item do nothing.
        if(v != null && v != m_activeView && !v.getTag().equals(404))
        {
            if (m_activeView != null)
            {
                // Restores the previous item to the unselected look: translucent black background
                // and white text.
                m_activeView.setBackgroundColor(ColorUtils.parseColor("#66000000"));
                TextView tmp = (TextView) m_activeView;
                tmp.setTextColor(Color.WHITE);
            }
            TextView tmp = (TextView) v;
            tmp.setBackgroundColor(Color.WHITE);
            tmp.setTextColor(Color.BLACK);
            // Tag -1 becomes "-1", which is already two characters and is replaced by the show-all
            // text below; hours become for example "07", shown as "07:00".
            String text = String.valueOf(v.getTag());

            if(text.length() == 1)
                text = "0" + text;

            // Gravity.CENTER with zero offsets places the popup in the center of the window that
            // holds v.
            m_activePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

            if(v.getTag().equals(-1))
            {
                m_popupText.setText(R.string.history_view_show_all);
            }
            else
            {
                m_popupText.setText(text + ":00");
            }
            m_activeView = v;
        }
    }

    protected void setupFragments()
    {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // getMapFragment creates the fragment on first use, so this is where it is built with the
        // intent's map type and the drawer controller.
        fragmentTransaction.replace(R.id.tracker_history_map_content, getMapFragment(), TabItemMap);
        fragmentTransaction.commit();
        // Make sure the map fragment is attached right away.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clearing the flag before updateData lets a load that finished during a pause reach the
        // map now.
        m_isPaused = false;

        updateData();

        Profiler.passScreen("Tracker history");
    }

    @Override
    public void onPause()
    {
        // Set first, so from here on updateData and the error alert are held back.
        m_isPaused = true;

        super.onPause();
    }

    private void refreshData()
    {
        // Color and both address strings are read once here and captured by the callback, so every
        // converted place shares them.
        final int calloutColor = ColorUtils.parseColor(m_tracker.getColorString());

        final String loadStreetAddressText = getString(R.string.tracker_history_list_address_load);

        final String noStreetAddressText = getString(R.string.tracker_history_list_address_none);

        TrackerHandler.TrackerHistoryRequestCallback tripHistoryRequestCallback;

        tripHistoryRequestCallback = new TrackerHandler.TrackerHistoryRequestCallback()
        {
            public void didCompleteRequest(List<PointOfInterest> pointsOfInterestList, String errorMessage)
            {
                if (pointsOfInterestList != null)
                {
                    List<PlaceOfInterest> updatedPoiList;
                    updatedPoiList = new ArrayList<PlaceOfInterest>(pointsOfInterestList.size());

                    //The points of interest are converted into places of interest
                    //with an address text and a specific call out color,
                    //walking the list in reverse order
                    for (int i = pointsOfInterestList.size() - 1; i >= 0; i--)
                    {
                        PointOfInterest pointOfInterest = pointsOfInterestList.get(i);

                        // Element i of the handler's list lands at position size-1-i, so index 0
                        // of m_placesOfInterest is the handler's last point, the entry the hour
                        // index starts from.
                        PlaceOfInterest placeOfInterest = new PlaceOfInterest(pointOfInterest);
                        placeOfInterest.setStreetAddress(loadStreetAddressText);
                        placeOfInterest.setCalloutColor(calloutColor);
                        // The loading text set above is replaced by the no-address text;
                        // hideLoader runs once per entry, and for an empty list
                        // setupFastScrollList hides the loader instead.
                        hideLoader();
                        placeOfInterest.setStreetAddress(noStreetAddressText);
                        updatedPoiList.add(placeOfInterest);
                    }

                    m_placesOfInterest = updatedPoiList;
                    setupFastScrollList();
                }
                else
                {
                    // A null list is treated as no history: the stored list becomes empty, but the
                    // hour index is not built.
                    hideLoader();
                    m_placesOfInterest = new ArrayList<PlaceOfInterest>(0);

                    // The error alert is shown only while the activity is not paused and not
                    // finishing.
                    if (!m_isPaused && !isFinishing())
                    {
                        showAlertDialog(getResources().getString(R.string.error), errorMessage);
                    }
                }

                // Both outcomes mark data as pending; updateData pushes it now, or onResume does
                // if the activity is paused.
                m_shouldUpdateData = true;
                updateData();
            }
        };

        WTSApplication application;
        TraxService service;
        TrackerHandler trackerHandler;
        application = (WTSApplication) getApplication();
        service = application.getService();
        trackerHandler = service.getTrackerHandler();
        trackerHandler.loadTrackerHistoryIntoTracker(m_tracker, tripHistoryRequestCallback);
    }

    protected void updateData()
    {
        // The flag is cleared before pushing, so each completed load reaches the map once.
        if(isShouldUpdateData() && !isPaused())
        {
            setShouldUpdateData(false);
            List<PlaceOfInterest> placesList;

            placesList = new ArrayList<PlaceOfInterest>();
            List<PlaceOfInterest> correctList = getPlacesOfInterest();

            if(correctList !=null)
            {
                placesList.addAll(correctList);
            }

            TrackerHistoryMapFragment mapFragment = getMapFragment();
            if(mapFragment != null)
            {
                // The map receives the list held in m_placesOfInterest, with no hour filter
                // applied.
                mapFragment.setPlacesOfInterest(correctList);
            }
        }
    }

    public TrackerHistoryMapFragment getMapFragment()
    {
        // Built lazily and cached; the drawer controller captured here is whatever
        // m_drawerController holds at the first call, so that call must follow its creation in
        // onCreate.
        if(m_mapFragment == null)
        {
            Bundle arguments;
            int mapType;

            mapType = getIntent().getIntExtra(ExtraMapType, -1);
            arguments = new Bundle();

            // A missing extra reads as -1, and only values of 0 or more are forwarded, so
            // otherwise the fragment sees no map-type key.
            if (mapType >= 0)
            {
                arguments.putInt(ExtraMapType, mapType);
            }

            m_mapFragment = new TrackerHistoryMapFragment();
            m_mapFragment.setArguments(arguments);
            m_mapFragment.setBottomDrawerController(m_drawerController);
        }

        return m_mapFragment;
    }

    public void setExistingTrackerFromTrackerId(String trackerID)
    {
        Tracker tracker;

        WTSApplication application;
        TraxService service;
        TrackerHandler trackerHandler;
        application = (WTSApplication) getApp();
        service = application.getService();
        trackerHandler = service.getTrackerHandler();
        tracker = null;
        // A null or empty ID is never looked up and falls through to the exception below, as does
        // an ID the handler does not know.
        if (trackerID != null && trackerID.length() > 0)
        {
            tracker = trackerHandler.existingTracker(trackerID);
        }


        if (tracker == null)
        {
            // Thrown from onCreate via initializeResources, so a bad intent stops the activity
            // from being created.
            throw new IllegalArgumentException("The Tracker ID and the corresponding Tracker instance are required.");
        }
        setTracker(tracker);
    }

    public void setTracker(Tracker tracker)
    {
        m_tracker = tracker;
    }

    public Tracker getTracker()
    {
        return m_tracker;
    }

    /**
     * Returns the Application; setExistingTrackerFromTrackerId casts it to WTSApplication.
     */
    public Application getApp()
    {
        return getApplication();
    }

    public boolean isPaused()
    {
        return m_isPaused;
    }
    public boolean isShouldUpdateData()
    {
        return m_shouldUpdateData;
    }
    public void setShouldUpdateData(boolean shouldUpdate)
    {
        m_shouldUpdateData = shouldUpdate;
    }
    public List<PlaceOfInterest> getPlacesOfInterest()
    {
        return m_placesOfInterest;
    }
    public void setPlacesOfInterest(List<PlaceOfInterest> placesOfInterest)
    {
        m_placesOfInterest = placesOfInterest;
    }
    /**
     * Replaces the cached map fragment, which getMapFragment then returns instead of building one.
     */
    public void setMapFragment(TrackerHistoryMapFragment trackerHistoryMapFragment)
    {
        m_mapFragment = trackerHistoryMapFragment;
    }
}
