/*
 * Process-wide application object that owns the single TraxService and reference-counts who needs
 * it. Activities register as users to keep the service alive and as connectors to keep it
 * connected. The first user creates the service, the last user leaving disconnects it and marks it
 * stopped, and a later user restarts it. A connector registered while the service exists triggers
 * connectService, and the last connector leaving triggers disconnectService. The class also caches
 * one analytics Tracker per TrackerName, sends page views, events, timings and exceptions through
 * the app tracker, and stores first-run, agreement and login flags in private preferences.
 */
package com.pellenex.trax;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.main.map.preference.MapPreference;
import com.pellenex.trax.utils.DebugLogTree;
import com.pellenex.trax.utils.FontsOverride;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Global Application instance with main bricks and a generic helper methods
 */
public class WTSApplication extends Application
{
    // ENUMS
    public enum TrackerName
    {
        /**
         * Each constant gets its own cached Tracker in getTracker, though all three are built from
         * the same tracker configuration.
         */
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    // Constants
    private static final String PreferencesName = "WTSApplicationSettings";
    private static final String PrefsFirstRun = "FirstRun";
    private static final String PrefsHasAgreed = "HasAgreed";
    private static final String PrefsIsLoggedIn = "IsLoggedIn";

    // Data
    private static WTSApplication m_global_application;
    private SharedPreferences m_sharedPrefs;

    // Values
    private Set<Object> m_users;
    /**
     * Objects that want the service connected; set membership follows equals and hashCode, so
     * registering the same object twice counts once.
     */
    private Set<Object> m_connectors;
    private TraxService m_traxService;
    /**
     * Set by stopService and cleared by startService; the service object is kept while stopped, so
     * this flag, not null, marks the paused state.
     */
    private boolean m_serviceStopped;

    HashMap<TrackerName,Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    // Getter - Setter
    public static WTSApplication getGlobalApplication()
    {
        // Null until onCreate reaches its assignment, including during the Firebase and
        // MapPreference initialisation that precedes it.
        return m_global_application;
    }

    public void analyticsException(final Exception _e) {

        Tracker t = this.getTracker( WTSApplication.TrackerName.APP_TRACKER );

        // Build and send an Exception.
        t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                new StandardExceptionParser(this, null) // Context and optional collection of package names to be used in reporting the exception.
                                        .getDescription(Thread.currentThread().getName(), // The name of the thread on which the exception occurred.
                                                _e)) // The exception.
                        .setFatal(false) // false indicates a non-fatal exception
                        .build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // when onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize.
        FirebaseApp.initializeApp(this);
        MapPreference.init(this);
        m_global_application = this;
        m_sharedPrefs = getSharedPreferences( PreferencesName, 0 );

        m_users = new HashSet<>();
        m_connectors = new HashSet<>();

        // Default font family.
        FontsOverride.setDefaultFont(this, "MONOSPACE", "open_sans_regular.ttf");

        // Profiler
        Profiler.init(this);

        // Setup logger
        setupTimber();
    }

    private void setupTimber()
    {
        Timber.plant(new DebugLogTree());
    }

    /**
     * Passes the low-memory signal on to the service, if one has been created.
     */
    @Override
    public void onLowMemory()
    {
        // Clean
        this.cleanService();

        // Default
        super.onLowMemory();
    }

    // Access
    public boolean hasServiceUsers()
    {
        return !m_users.isEmpty();
    }

    public boolean hasServiceConnectors()
    {
        return !m_connectors.isEmpty();
    }

    // Functions
    public void registerServiceUser(Object theUser)
    {
        // guard
        if (null == theUser)
        {
            return;
        }

        // add user
        synchronized (m_users)
        {
            m_users.add(theUser);
            // startService does nothing while a service is running, so later registrations only add to
            // the set; a duplicate object is not added twice.
            startService();
        }
    }

    public void registerServiceConnector(Object theUser)
    {
        // guard
        if (null == theUser)
        {
            return;
        }

        // add user
        synchronized (m_connectors)
        {
            m_connectors.add(theUser);

            // Connect
            if (m_traxService != null)
            {
                // A connector added after the service exists connects it at once; before that,
                // registering only records the connector.
                m_traxService.connectService();
            }
        }
    }

    public void unregisterServiceConnector(Object connector)
    {
        Log.d("ServiceDebug", "UnregisterServiceConnector disc");
        // Guard
        if (connector == null)
        {
            return;
        }

        // Remove
        synchronized (m_connectors)
        {
            m_connectors.remove(connector);

            // Disconnect
            if (m_connectors.isEmpty())
            {
              // Only removing the last connector disconnects, so one screen leaving does not cut
              // the connection that others still use.
              if (m_traxService != null)
              {
              	m_traxService.disconnectService();
              }
            }
        }
    }

    /**
     * Holds both the application monitor and the set lock; removing an object that was never
     * registered leaves the set unchanged.
     */
    public synchronized void unregisterServiceUser(Object theUser)
    {
        // remove user
        synchronized (m_users)
        {
            m_users.remove(theUser);

            // check users left
            if (m_users.isEmpty())
            {
                // With the last user gone, stopService disconnects and pauses profiling but keeps
                // the service object for a later restart.
                stopService();
            }
        }
    }

    // Tracking
    synchronized public Tracker getTracker(TrackerName trackerId)
    {
        // Trackers are created lazily and cached, so each TrackerName maps to one Tracker for the
        // lifetime of the process.
        if (!mTrackers.containsKey(trackerId))
        {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (trackerId == TrackerName.APP_TRACKER)
            {
                t = analytics.newTracker(R.xml.normal_tracker);
            }
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
            {
                t = analytics.newTracker(R.xml.normal_tracker);
            }
            else
            {
                t = analytics.newTracker(R.xml.normal_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    synchronized public Tracker analyticsPageView(String _page)
    {
        Tracker t = this.getTracker(TrackerName.APP_TRACKER);

        t.setScreenName(_page);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        return t;
    }

    synchronized public Tracker analyticsEvent(String _category, String _action, String _label)
    {
        Tracker t = this.getTracker( WTSApplication.TrackerName.APP_TRACKER );

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(_category).setAction(_action).setLabel(_label).build());

        return t;
    }

    synchronized public Tracker analyticsTime(long _startTime, String _category, String _action, String _label)
    {
        Date dateEnd = new Date();
        // Elapsed milliseconds since the caller's start time; for example, a start taken 250 ms
        // ago sends a timing value of 250.
        long millisecondsBetween = dateEnd.getTime() - _startTime;


        Tracker t = this.getTracker( WTSApplication.TrackerName.APP_TRACKER );

        // Build and send a Timing.
        HitBuilders.TimingBuilder b = new HitBuilders.TimingBuilder();

        b.setCategory(_category);
        b.setValue(millisecondsBetween);
        b.setVariable(_action);
        b.setLabel(_label);

        t.send(b.build());

        return t;
    }

    // Service
    public TraxService getService()
    {
        // Unlike registerServiceUser, this creates the service without adding a user; it also
        // returns a stopped service as is, since stopService keeps the object.
        if (null == m_traxService)
        {
            startService();
        }
        return m_traxService;
    }

    private void startService()
    {
        // guard
        if (null == m_traxService)
        {
            TraxService fss = new TraxService(this, this);
            // onCreate is called by hand because the service is built directly here rather than
            // started by the system.
            fss.onCreate();
            m_traxService = fss;
            // Start
            Profiler.startSession();
        }
        else if (m_serviceStopped)
        {
            m_serviceStopped = false;
            // A restart reconnects only while connectors are still registered; connectors that
            // left while the service was stopped have already been removed.
            if (hasServiceConnectors())
            {
                m_traxService.connectService();
            }
            Profiler.startSession();
        }

    }

    private void cleanService()
    {
        // guard
        if (null != m_traxService)
        {
            m_traxService.onLowMemory();
        }
    }

    private void stopService()
    {
        if (null != m_traxService)
        {
            m_traxService.disconnectService();
            // Pause
            Profiler.endSession();
            // The service object is not cleared, so the next startService takes the restart branch
            // instead of creating a new service.
            m_serviceStopped = true;
        }
    }

    // Persistent Settings
    public Boolean isFirstRun()
    {
        // Defaults to true, so a fresh install or cleared data counts as a first run until
        // setFirstRun(false) is stored.
        return m_sharedPrefs.getBoolean(PrefsFirstRun, true);
    }

    public void setFirstRun(Boolean firstRun)
    {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();
        editor.putBoolean(PrefsFirstRun, firstRun);
        // commit writes synchronously, so the new value is on disk when this returns.
        editor.commit();
    }

    public boolean hasAgreed()
    {
        // Agreement and login both default to false when never stored.
        return m_sharedPrefs.getBoolean(PrefsHasAgreed, false);
    }

    public boolean isLoggedIn()
    {
        return m_sharedPrefs.getBoolean(PrefsIsLoggedIn, false);
    }

    public void setHasAgreed(boolean hasAgreed)
    {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();
        editor.putBoolean(PrefsHasAgreed, hasAgreed);
        editor.commit();
    }

    public void setLoggedIn(boolean isLoggedIn)
    {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();
        editor.putBoolean(PrefsIsLoggedIn, isLoggedIn);
        editor.commit();
    }
}
