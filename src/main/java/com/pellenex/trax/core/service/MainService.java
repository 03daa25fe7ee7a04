/*
 * Runs the tracking app's background core: it opens a local greenDAO database, builds one lazily
 * created handler per concern (status, account, trackers, geofences, notifications, server
 * updates, map user, tracking), and wires them to one shared server Connection. Connection events
 * arrive in ServiceConnectionListener, which logs in when the link is ready and retries or gives
 * up when it closes. A successful login goes through ServiceAccountHandlerLoginCallback, which
 * either resumes server-update observation after an automatic reconnect or wipes the database and
 * reloads the account, trackers, geofences and notifications in a chain. Every listener hops onto
 * the Handler thread created in onCreate through performCallback, so the m_ flags are read and
 * written on that one thread. onCreate must run before connectService, and onDestroy undoes it in
 * reverse.
 */
package com.pellenex.trax.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.connection.Connection;
import com.pellenex.trax.core.connection.request.Request;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.DaoMaster;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.data.model.MiscAlertSettings;
import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.TrackRequest;
import com.pellenex.trax.core.data.model.TrackSharee;
import com.pellenex.trax.core.data.model.TrackSharer;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.model.TrackerGeofenceSchedule;
import com.pellenex.trax.core.data.notification.BatteryNotificationInfo;
import com.pellenex.trax.core.data.notification.GPSNotificationInfo;
import com.pellenex.trax.core.data.notification.GeofenceNotificationInfo;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.data.notification.NotificationInfoFactory;
import com.pellenex.trax.core.data.notification.SpeedNotificationInfo;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.tools.TraxAudioHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MainService {
    private BroadcastReceiver m_timeStateReceiver;
    private DaoMaster m_daoMaster;
    private DaoSession m_daoSession;
    private static final String PreferencesName = "TraxSettings";
    private static final String DBName = "TraxDB";
    private ContextWrapper m_context;
    /**
     * Static, so every MainService instance and every handler built here share the same Connection
     * object.
     */
    private static Connection sm_connection;
    private ServiceGeofenceHandler m_geofenceHandler;
    private Handler m_handler;
    private ServiceStatusHandler m_statusHandler;
    private ServiceAccountHandler m_accountHandler;
    private ServiceTrackerHandler m_trackerHandler;
    private ServiceNotificationHandler m_notificationHandler;
    private InnerServiceUpdatesHandler m_updatesHandler;
    private ServiceMapUserHandler m_mapUserHandler;
    private ServiceTrackingHandler m_reqSharingHandler;
    /**
     * A request the connection offered for resending; it is sent once login and update observation
     * succeed, or cancelled when reconnection is abandoned.
     */
    private Request m_lastRequest;
    /**
     * Becomes true only after the whole account, tracker, geofence and notification load chain
     * succeeds; a later automatic reconnect then skips the full reload.
     */
    private boolean m_complete;
    /**
     * Set only by the automatic reconnect path and cleared after each successful login, so a
     * manual connect always does a full reload.
     */
    private boolean m_reconnect;
    private static final long ReconnectionTimeMillis = 60000;
    /**
     * While true, a closed connection is left closed instead of being reopened; it starts true and
     * is cleared only by connectService.
     */
    private boolean m_stop;
    /**
     * Time of the first reconnect attempt in the current run of attempts, in epoch milliseconds;
     * measured against ReconnectionTimeMillis.
     */
    private long m_reconnectionTime;
    /**
     * Number of reconnect attempts since the connection was last ready; zero marks the start of a
     * new run, which resets m_reconnectionTime.
     */
    private int m_reconnectionCount;
    private Timer m_scheduledStarterAccountDaysTimer;
    private WTSApplication m_application;
    /**
     * Epoch milliseconds at which the full load chain started, reported with the analytics event
     * when the chain completes.
     */
    private long startTime;

    /**
     * m_stop starts true, so a connection closing before connectService is called is never
     * reopened.
     */
    public MainService(ContextWrapper context , WTSApplication application) {
        this.m_complete = false;
        this.m_reconnect = false;
        this.m_stop = true;

        this.m_reconnectionCount = 0;
        this.m_application = application ;
        this.m_context = context;
    }

    /**
     * Each getServiceXHandler below creates its handler on first use, gives it the context's
     * Resources and returns the same instance afterwards.
     */
    ServiceStatusHandler getServiceStatusHandler() {
        if (this.m_statusHandler == null) {
            this.m_statusHandler = new ServiceStatusHandler();
            this.m_statusHandler.setResources(this.m_context.getResources());
        }

        return this.m_statusHandler;
    }

    ServiceAccountHandler getServiceAccountHandler() {
        if (this.m_accountHandler == null) {
            SharedPreferences preferences = this.m_context.getSharedPreferences("TraxSettings", Context.MODE_PRIVATE);
            // The anonymous subclass routes every login and logout through the service's own
            // callbacks so the service reacts to the result as well as the caller.
            this.m_accountHandler = new ServiceAccountHandler(this.getConnection() , preferences) {
                public void loginAccount(AccountHandler.AccountHandlerLoginCallback callback) {
                    // A caller's callback, including null, is wrapped once; a callback that is
                    // already a ServiceAccountHandlerLoginCallback is passed on unchanged so the
                    // service's reaction does not run twice.
                    if (!(callback instanceof ServiceAccountHandlerLoginCallback))
                        callback = new ServiceAccountHandlerLoginCallback(callback);
                    // Status 5 is reported before the login starts; connectService checks for this
                    // value to avoid starting a second login.
                    MainService.this.getServiceStatusHandler().informNewStatus(5);
                    super.loginAccount(callback);
                }
                public void loginAccount(String email , String password , AccountHandler.AccountHandlerLoginCallback callback) {
                    if (!(callback instanceof ServiceAccountHandlerLoginCallback))
                        callback = new ServiceAccountHandlerLoginCallback(callback);
                    MainService.this.getServiceStatusHandler().informNewStatus(5);
                    super.loginAccount(email , password , callback);
                }
                public void logoutAndClearAccount(AccountHandler.AccountHandlerCallback callback) {
                    // Wrapping the logout callback lets the service stop the time observer and
                    // update observation on success before the caller hears about it.
                    if (!(callback instanceof ServiceAccountHandlerLogoutCallback))
                        callback = new ServiceAccountHandlerLogoutCallback(callback);
                    super.logoutAndClearAccount(callback);
                }
            };
            this.m_accountHandler.setResources(this.m_context.getResources());
        }

        return this.m_accountHandler;
    }

    ServiceTrackerHandler getServiceTrackerHandler() {
        if (this.m_trackerHandler == null) {
            Log.d("KORVAL", "TrackerHandler is null");
            // The handler keeps whatever m_daoSession holds at creation time, so onCreate opens
            // the database before calling this getter.
            this.m_trackerHandler = new ServiceTrackerHandler(this.m_daoSession, getConnection()) {
                public void informWillRemoveItemWithID(final String trackerID) {
                    // On the handler thread this cleanup runs to completion before super is called
                    // below; from any other thread it is queued and runs later.
                    performCallback(new Runnable() {
                        public void run() {
                            Tracker existingTracker = existingTracker(trackerID);
                            // greenDAO's to-many list for the tracker, the same list that
                            // resetNotifications later drops from the entity's cache.
                            final List<Notification> notifications = existingTracker.getNotifications();
                            Iterator iterator = notifications.iterator();

                            while(iterator.hasNext()) {
                                Notification notification = (Notification)iterator.next();
                                // The notification handler is told about each removal first, while
                                // the Notification rows still exist in the database.
                                ServiceNotificationHandler handler = MainService.this.getServiceNotificationHandler();
                                handler.informWillRemoveItemWithID(notification.getNotificationID());
                            }

                            final DaoSession daoSession = MainService.this.m_daoSession;
                            // All of the tracker's notifications are deleted in one transaction,
                            // so either all of them go or none do.
                            daoSession.runInTx(new Runnable() {
                                public void run() {
                                    Iterator iterator = notifications.iterator();
                                    while (iterator.hasNext()) {
                                        Notification notification = (Notification)iterator.next();
                                        daoSession.delete(notification);
                                    }
                                }
                            });
                            // Drops the cached to-many list so the next getNotifications reads the
                            // database again instead of returning the deleted entries.
                            existingTracker.resetNotifications();
                        }
                    });
                    super.informWillRemoveItemWithID(trackerID);
                }
            };
            this.m_trackerHandler.setResources(this.m_context.getResources());
        }

        return this.m_trackerHandler;
    }

    ServiceGeofenceHandler getServiceGeofenceHandler() {
        if (this.m_geofenceHandler == null) {
            Connection connection = this.getConnection();
            this.m_geofenceHandler = new ServiceGeofenceHandler(this.m_daoSession, connection, connection) {
                // Same cleanup as for trackers: notify the notification handler, delete the
                // geofence's notifications in one transaction, reset its cached list, then let the
                // base class handle the geofence itself.
                public void informWillRemoveItemWithID(final Long geofenceID) {
                    performCallback(new Runnable() {
                        public void run() {
                            Geofence existingGeofence = existingGeofence(geofenceID);
                            final List<Notification> notifications = existingGeofence.getNotifications();
                            Iterator iterator = notifications.iterator();

                            while(iterator.hasNext()) {
                                Notification notification = (Notification)iterator.next();
                                ServiceNotificationHandler handler = MainService.this.getServiceNotificationHandler();
                                handler.informWillRemoveItemWithID(notification.getNotificationID());
                            }

                            final DaoSession daoSession = MainService.this.m_daoSession;
                            daoSession.runInTx(new Runnable() {
                                public void run() {
                                    Iterator iterator = notifications.iterator();
                                    while (iterator.hasNext()) {
                                        Notification notification = (Notification)iterator.next();
                                        daoSession.delete(notification);
                                    }
                                }
                            });
                            existingGeofence.resetNotifications();
                        }
                    });
                    super.informWillRemoveItemWithID(geofenceID);
                }
            };
            this.m_geofenceHandler.setResources(this.m_context.getResources());
        }

        return this.m_geofenceHandler;
    }

    ServiceNotificationHandler getServiceNotificationHandler() {
        if (this.m_notificationHandler == null) {
            // Built with the database session and the shared connection, like the tracker and
            // geofence handlers.
            this.m_notificationHandler = new ServiceNotificationHandler(this.m_daoSession, this.getConnection());
            this.m_notificationHandler.setResources(this.m_context.getResources());
        }

        return this.m_notificationHandler;
    }

    InnerServiceUpdatesHandler getServiceUpdatesHandler() {
        if (this.m_updatesHandler == null) {
            // InnerServiceUpdatesHandler replaces the callback wiring of ServiceUpdatesHandler so
            // each server update is forwarded to the other handlers.
            this.m_updatesHandler = new InnerServiceUpdatesHandler(this.m_daoSession, this.getConnection());
            this.m_updatesHandler.setResources(this.m_context.getResources());
        }

        return this.m_updatesHandler;
    }

    ServiceMapUserHandler getServiceMapUserHandler() {
        if (this.m_mapUserHandler == null) {
            // The map user handler takes the platform sensor and location managers from the
            // context instead of the database.
            SensorManager sensorManager = (SensorManager) this.m_context.getSystemService(Context.SENSOR_SERVICE);
            LocationManager locationManager = (LocationManager) this.m_context.getSystemService(Context.LOCATION_SERVICE);
            this.m_mapUserHandler = new ServiceMapUserHandler(sensorManager, locationManager);
            this.m_mapUserHandler.setResources(this.m_context.getResources());
        }

        return this.m_mapUserHandler;
    }

    /**
     * Created on the first call from any instance and kept for the life of the process, since the
     * field is static.
     */
    Connection getConnection() {
        if (sm_connection == null) {
            sm_connection = new Connection();
        }

        return sm_connection;
    }
    /**
     * Created on demand only; onCreate and onDestroy do not touch this handler.
     */
    ServiceTrackingHandler getServiceTrackingHandler() {
        if (this.m_reqSharingHandler == null) {
            this.m_reqSharingHandler = new ServiceTrackingHandler(m_application , this.m_daoSession,this.getConnection());
            this.m_reqSharingHandler.setResources(this.m_context.getResources());
        }

        return this.m_reqSharingHandler;
    }

    // Keeps the server time offset in sync when the device time or time zone changes.
    private void startTimeObserver() {
        // Registering only when no receiver exists keeps repeated successful logins from adding
        // duplicate receivers.
        if (this.m_timeStateReceiver == null) {
            this.m_timeStateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    MainService.this.performCallback(new Runnable() {
                        public void run() {
                            ServiceAccountHandler accountHandler = MainService.this.getServiceAccountHandler();
                            // Each device clock or time zone change asks the account handler for a
                            // new offset, with no callback.
                            accountHandler.updateTimeOffset(null);
                        }
                    });
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            this.m_context.registerReceiver(this.m_timeStateReceiver, filter);
        }
    }

    /**
     * Unregisters and clears the field so a later startTimeObserver registers afresh; calling it
     * twice is harmless.
     */
    private void stopTimeObserver() {
        if (this.m_timeStateReceiver != null) {
            this.m_context.unregisterReceiver(this.m_timeStateReceiver);
            this.m_timeStateReceiver = null;
        }
    }

    private void resetTrackerData() {
        final DaoSession daoSession = this.m_daoSession;
        // Deletes every Tracker row in one transaction.
        this.m_daoSession.runInTx(new Runnable() {
            public void run() {
                daoSession.deleteAll(Tracker.class);
            }
        });
    }

    /**
     * Wipes every locally stored entity type in a single transaction before a full reload from the
     * server.
     */
    private void resetData() {
        final DaoSession daoSession = this.m_daoSession;
        this.m_daoSession.runInTx(new Runnable() {
            public void run() {
                daoSession.deleteAll(Tracker.class);
                daoSession.deleteAll(GeofenceSchedule.class);
                daoSession.deleteAll(TrackerGeofenceSchedule.class);
                daoSession.deleteAll(Geofence.class);
                daoSession.deleteAll(MiscAlertSettings.class);
                daoSession.deleteAll(BatteryAlertSettings.class);
                daoSession.deleteAll(SpeedAlertSettings.class);
                daoSession.deleteAll(Notification.class);
                daoSession.deleteAll(TrackRequest.class);
                daoSession.deleteAll(TrackSharer.class);
                daoSession.deleteAll(TrackSharee.class);
                // Empties the session's identity cache so entities loaded before the wipe are not
                // handed back from memory.
                daoSession.clear();
            }
        });
        // After the wipe the notification, tracker and geofence handlers are told a new load is
        // coming.
        this.getServiceNotificationHandler().informWillLoad();
        this.getServiceTrackerHandler().informWillLoad();
        this.getServiceGeofenceHandler().informWillLoad();
    }

    public void onCreate() {
        // DevOpenHelper opens the database file under the name TraxDB; the override handles a
        // database whose schema version is newer than the code's.
        DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(this.m_context, "TraxDB", null) {
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // On a downgrade every table is dropped and recreated, so all local data is lost
                // rather than migrated.
                DaoMaster.dropAllTables(wrap(db), true);
                onCreate(db);
            }
        };
        // The database and session must exist before the handler getters below run, because
        // several handlers capture m_daoSession when they are built.
        this.m_daoMaster = new DaoMaster(helper.getWritableDatabase());
        this.m_daoSession = this.m_daoMaster.newSession();
        // The Handler binds to the Looper of the thread calling onCreate, and performCallback runs
        // all listener work on that thread.
        this.m_handler = new Handler();
        this.getServiceStatusHandler();
        this.getServiceAccountHandler();
        this.getServiceGeofenceHandler();
        this.getServiceTrackerHandler();
        this.getServiceNotificationHandler();
        this.getServiceUpdatesHandler();
        this.getServiceMapUserHandler();
        // One object listens to both connection status changes and resend offers; the listeners
        // are attached last, after every handler exists.
        ServiceConnectionListener connectionListener = new ServiceConnectionListener();
        this.getConnection().setConnectionListener(connectionListener);
        this.getConnection().setRequestListener(connectionListener);
    }

    /**
     * Does nothing before onCreate or after onDestroy, while m_handler is null.
     */
    public void connectService() {
        int status;
        if (this.m_handler != null) {
            if (this.getConnection().isOpen() && this.getConnection().isReady()) {
                status = this.getServiceStatusHandler().getCurrentStatus();
                // With a ready connection it only logs in, and skips that when the status is
                // already 5 or 6.
                if (status != 5 && status != 6) {
                    this.getServiceAccountHandler().loginAccount((AccountHandler.AccountHandlerLoginCallback)null);
                }
            } else {
                // Clearing m_stop enables automatic reconnects, and clearing m_complete makes the
                // next successful login do a full reload.
                this.m_stop = false;
                this.m_complete = false;
                this.getConnection().open();
                this.getServiceStatusHandler().informNewStatus(3);
            }
        }

    }

    /**
     * Does nothing unless the service is live and the connection is open.
     */
    public void disconnectService() {
        if (this.m_handler != null && this.getConnection().isOpen()) {
            // m_stop is set before close so the close event seen by ServiceConnectionListener does
            // not start a reconnect.
            this.m_stop = true;
            this.getServiceStatusHandler().informNewStatus(0);
            Log.d("KORVAL", "In DisconnectService");
            this.getConnection().close();
            this.stopTimeObserver();
        }

    }

    public void onLowMemory() {
    }

    /**
     * Tears down in reverse of onCreate.
     */
    public void onDestroy() {
        // The listeners are detached first so the close in disconnectService reaches no reconnect
        // or login logic.
        this.getConnection().setConnectionListener((BaseConnection.ConnectionListener)null);
        this.getConnection().setRequestListener((Connection.RequestListener)null);
        Log.d("KORVAL", "MainService onDestroy");
        this.disconnectService();
        this.getServiceStatusHandler().close();
        this.getServiceAccountHandler().close();
        this.getServiceGeofenceHandler().close();
        this.getServiceTrackerHandler().close();
        this.getServiceNotificationHandler().close();
        this.getServiceUpdatesHandler().close();
        this.getServiceMapUserHandler().close();
        // Pending callbacks are dropped and m_handler is nulled, so later performCallback calls do
        // nothing and connectService becomes a no-op.
        this.m_handler.removeCallbacksAndMessages(null);
        this.m_handler = null;
        this.m_daoSession = null;
        // The database is closed last, after every handler that uses the session has been closed.
        this.m_daoMaster.getDatabase().close();
        this.m_daoMaster = null;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)this.m_context.getSystemService("connectivity");
        NetworkInfo network = manager.getActiveNetworkInfo();
        // False when there is no active network, otherwise true while the network is connected or
        // connecting.
        return network != null ? network.isConnectedOrConnecting() : false;
    }

    // Runs the callback on the service handler's thread, directly if already on it.
    private void performCallback(Runnable callback) {
        // Read into a local once, so a concurrent onDestroy setting the field to null after the
        // check cannot cause a NullPointerException here.
        Handler handler = this.m_handler;
        if (handler != null) {
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                callback.run();
            } else {
                handler.post(callback);
            }
        }

    }

    /**
     * Receives connection status changes and resend offers from the shared Connection and turns
     * them into login, reconnect or give-up steps.
     */
    private class ServiceConnectionListener implements BaseConnection.ConnectionListener, Connection.RequestListener {
        private ServiceConnectionListener() {
        }

        public void onConnectionStatusUpdated(BaseConnection connection) {
            // The open and ready flags are read on the calling thread at event time, not later
            // when the queued Runnable runs.
            final boolean isOpen = connection.isOpen();
            final boolean isReady = connection.isReady();
            MainService.this.performCallback(new Runnable() {
                public void run() {
                    if (isOpen) {
                        if (isReady) {
                            // A ready connection ends any run of reconnect attempts, then logs in
                            // with no caller callback.
                            MainService.this.m_reconnectionCount = 0;
                            ServiceAccountHandler accountHandler = MainService.this.getServiceAccountHandler();
                            accountHandler.loginAccount((AccountHandler.AccountHandlerLoginCallback)null);
                        }
                    } else {
                        // Any close stops the time observer; login restarts it after a successful
                        // reconnect.
                        MainService.this.stopTimeObserver();
                        // Closes caused by disconnectService or by an earlier give-up are ignored
                        // because m_stop is true then.
                        if (!MainService.this.m_stop) {
                            if (MainService.this.isNetworkAvailable()) {
                                long time = System.currentTimeMillis();
                                // Example: first close at time 1000 gives count 0, so
                                // m_reconnectionTime becomes 1000; since 61000 is not below 1000
                                // it reconnects and count becomes 1. A later close at 62000 gives
                                // 61000 below 62000, so it gives up with status 2.
                                if (MainService.this.m_reconnectionCount == 0)
                                    MainService.this.m_reconnectionTime = time;
                                // Give up reconnecting after one minute since the first attempt.
                                if (MainService.this.m_reconnectionTime + ReconnectionTimeMillis < time) {
                                    // Giving up sets m_stop, resets the attempt counters and
                                    // cancels any pending request so it is not sent after a later
                                    // login.
                                    MainService.this.m_stop = true;
                                    MainService.this.m_reconnectionTime = 0L;
                                    MainService.this.m_reconnectionCount = 0;
                                    MainService.this.getServiceStatusHandler().informNewStatus(2);
                                    if (MainService.this.m_lastRequest != null) {
                                        MainService.this.m_lastRequest.cancel();
                                        MainService.this.m_lastRequest = null;
                                    }
                                } else {
                                    Log.d("KORVAL", "OTHER CLOSE/OPEN");
                                    ++MainService.this.m_reconnectionCount;
                                    // Marks this as an automatic reconnect, so the next successful
                                    // login resumes update observation if the earlier load had
                                    // completed.
                                    MainService.this.m_reconnect = true;
                                    // Closing first makes sure the reopen starts from a clean
                                    // connection.
                                    MainService.this.getConnection().close();
                                    MainService.this.getConnection().open();
                                    MainService.this.getServiceStatusHandler().informNewStatus(3);
                                }
                            } else {
                                // With no network it stops at once with status 1 instead of
                                // retrying, and clears the same state as the timeout branch.
                                MainService.this.m_stop = true;
                                MainService.this.m_reconnectionTime = 0L;
                                MainService.this.m_reconnectionCount = 0;
                                MainService.this.getServiceStatusHandler().informNewStatus(1);
                                if (MainService.this.m_lastRequest != null) {
                                    MainService.this.m_lastRequest.cancel();
                                    MainService.this.m_lastRequest = null;
                                }
                            }
                        }

                    }
                }
            });
        }

        /**
         * The first offer stores the request and connects so it can be sent after login; a second
         * offer while one is stored cancels the stored request and drops it instead of queueing
         * the new one.
         */
        public void onCanResendRequest(final Request request) {
            MainService.this.performCallback(new Runnable() {
                public void run() {
                    if (MainService.this.m_lastRequest == null) {
                        MainService.this.m_lastRequest = request;
                        MainService.this.connectService();
                    } else {
                        MainService.this.m_lastRequest.cancel();
                        MainService.this.m_lastRequest = null;
                    }
                }
            });
        }
    }

    /**
     * Wraps a caller's login callback: the caller is told first, then the service updates status
     * and, on success, starts or resumes loading data.
     */
    private class ServiceAccountHandlerLoginCallback implements AccountHandler.AccountHandlerLoginCallback  {
        private AccountHandler.AccountHandlerLoginCallback im_innerCallback;

        public ServiceAccountHandlerLoginCallback(AccountHandler.AccountHandlerLoginCallback anInnerCallback) {
            im_innerCallback = anInnerCallback;
        }
        public void didCompleteRequest(int status , String serverMessage) {
            if(im_innerCallback != null) {
                im_innerCallback.didCompleteRequest(status, serverMessage);
            }
            // On success the platform and time offset are pushed to the server, the clock observer
            // starts, and status 6 is reported before any data loads.
            if(status == StatusSuccess)
            {
                MainService.this.getServiceAccountHandler().updatePlatform(null);
                MainService.this.getServiceAccountHandler().updateTimeOffset(null);

                MainService.this.startTimeObserver();
                MainService.this.getServiceStatusHandler().informNewStatus(6);

                // Only an automatic reconnect after a completed load skips the reload; a first
                // login, a manual connect or an interrupted load wipes local data and loads
                // everything again.
                if(MainService.this.m_reconnect && MainService.this.m_complete)
                    MainService.this.getServiceUpdatesHandler().startObservingServerUpdates();
                else {

                    // m_complete is cleared before the chain starts, so an interruption part way
                    // through forces a full reload on the next login.
                    MainService.this.m_complete = false;
                    MainService.this.resetData();

                    startTime = new Date().getTime();
                    ServiceAccountHandler accountHandler = MainService.this.getServiceAccountHandler();
                    // Each step starts only if the one before it succeeded: account, then
                    // trackers, then geofences, then notifications; any failure stops the chain
                    // silently and leaves m_complete false.
                    accountHandler.loadAccount(new AccountHandler.AccountHandlerCallback() {
                        public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                            if (success) {
                                ServiceTrackerHandler trackerHandler = MainService.this.getServiceTrackerHandler();
                                trackerHandler.loadTrackersFromServer(new TrackerHandler.TrackerHandlerCallback() {
                                    public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                                        if (success) {
                                            ServiceGeofenceHandler geofenceHandler = MainService.this.getServiceGeofenceHandler();
                                            geofenceHandler.loadGeofencesFromServer(new GeofenceHandler.GeofenceHandlerCallback() {
                                                public void didCompleteRequest(boolean success, String text, String serverMessage) {
                                                    if (success) {
                                                        ServiceNotificationHandler notificationHandler = MainService.this.getServiceNotificationHandler();
                                                        notificationHandler.loadNotificationsFromServer(new NotificationHandler.NotificationHandlerCallback() {
                                                            public void didCompleteRequest(boolean success, String text, String serverMessage) {
                                                                if (success) {
                                                                    // Observation starts only after all four loads
                                                                    // succeed, so server updates apply to complete local
                                                                    // data.
                                                                    MainService.this.m_complete = true;
                                                                    m_application.analyticsTime(startTime , "Loading" , "Time to load account,tracker and geofence" , "");
                                                                    MainService.this.getServiceUpdatesHandler().startObservingServerUpdates();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }, false);
                }
                // Cleared on either success path, so the next reconnect must set it again.
                MainService.this.m_reconnect = false;
            }
            else if(status != StatusNeedEmailPassword && status != StatusFailedToken) {
                // A rejected email or password on a starter account with a stored server token
                // still reports status 6; a starter account without a token reloads the account;
                // any other account reports status 4.
                if(status == StatusFailedEmailPassword) {
                    ServiceAccountHandler accountHandler = MainService.this.getServiceAccountHandler();
                    AccountSettings settings = accountHandler.getAccountSettings();
                    if(settings.isStarterAccount()) {
                        // The token must be non-null and non-empty to count as present.
                        if(settings.getServerToken() != null && settings.getServerToken().length() != 0) {
                            MainService.this.getServiceStatusHandler().informNewStatus(6);
                        } else {
                            accountHandler.loadAccount(null);
                        }
                    } else {
                        MainService.this.getServiceStatusHandler().informNewStatus(4);
                    }
                } else {
                    // Any failure other than the three handled statuses reports status 2.
                    MainService.this.getServiceStatusHandler().informNewStatus(2);
                }
            } else {
                // When credentials are needed or the token failed, the observer stops and both
                // reload flags are cleared, so the next success does a full reload.
                MainService.this.stopTimeObserver();
                MainService.this.m_reconnect = false;
                MainService.this.m_complete = false;
                // Status 4 is reported for a failed token, or when no request is waiting;
                // otherwise the pending request is sent and stays stored.
                if(status == StatusFailedToken || MainService.this.m_lastRequest == null)
                    MainService.this.getServiceStatusHandler().informNewStatus(4);
                if(MainService.this.m_lastRequest != null)
                    MainService.this.m_lastRequest.send();
            }
        }
    }
    /**
     * Wraps a caller's logout callback; on success the clock observer and update observation stop
     * and status 4 is reported before the caller is told.
     */
    private class ServiceAccountHandlerLogoutCallback implements AccountHandler.AccountHandlerCallback {
        private AccountHandler.AccountHandlerCallback im_innerCallback;

        public ServiceAccountHandlerLogoutCallback(AccountHandler.AccountHandlerCallback anInnerCallback) {
            this.im_innerCallback = anInnerCallback;
        }

        public void didCompleteRequest(boolean success , String errorMessage , String serverMessage) {
            if(success) {
                MainService.this.stopTimeObserver();
                MainService.this.getServiceUpdatesHandler().stopObservingServerUpdates();
                MainService.this.getServiceStatusHandler().informNewStatus(4);
            }

            if(this.im_innerCallback != null)
                this.im_innerCallback.didCompleteRequest(success , errorMessage , serverMessage);
        }
    }

    /**
     * Forwards each server update to the tracker and notification handlers, keeps the local
     * tracker list in step with tracking and sharing notifications, and plays an alert sound.
     */
    private class InnerServiceUpdatesHandler extends ServiceUpdatesHandler {
        public InnerServiceUpdatesHandler(DaoSession dbSource, Connection connection) {
            super(dbSource, connection);
        }

        /**
         * Called after the load chain or an automatic reconnect; it builds a fresh callback each
         * time and then sends any request that was waiting for the connection.
         */
        public void startObservingServerUpdates() {
            ServiceUpdatesHandler.ServiceUpdatesHandlerCallback callback = new ServiceUpdatesHandler.ServiceUpdatesHandlerCallback() {
                // The changed keys are passed on so the tracker handler can refresh only the
                // affected fields.
                public void didUpdateTrackerStatus(Tracker tracker , Set<String> keys) {
                    ServiceTrackerHandler trackerHandler = MainService.this.getServiceTrackerHandler();
                    trackerHandler.informUpdateItemWithID(tracker.getTrackerID(), keys);
                }

                // The notification handler learns of the new item first; the tracker changes and
                // the sound follow.
                public void didAddNotification(final Notification notification) {
                    ServiceNotificationHandler notificationHandler = MainService.this.getServiceNotificationHandler();
                    notificationHandler.informNewItemWithID(notification.getNotificationID());
                    Notification.NotificationType type = notification.getNotificationType();

                    // A tracking notification removes its linked tracker locally when the tracker
                    // can be resolved.
                    if(type == Notification.NotificationType.tracking) {
                        Tracker tracker = notification.queryLogicalTrackerReference();
                        if(tracker != null) {
                            MainService.this.getServiceTrackerHandler().removeTrackerFromPersistence(tracker);
                        }
                    }

                    // Tracking allowed reloads all trackers from the server, but only when the
                    // notification names a tracker.
                    if(type == Notification.NotificationType.tracking_allowed) {
                        String trackerID = notification.getTrackerIDReference();
                        if(trackerID != null) {
                            MainService.this.getServiceTrackerHandler().loadTrackersFromServer((TrackerHandler.TrackerHandlerCallback)null);
                        }
                    } else if(type == Notification.NotificationType.share) {
                        // Stays null if the data is not valid JSON, which sends the notification
                        // down the removal branch below.
                        String shareType = null;

                        try {
                            JSONObject data = new JSONObject(notification.getData());
                            shareType = data.optString("type");
                        } catch (JSONException ignored) {
                            ;
                        }

                        // Example: data {"type":"shared"} loads that one tracker from the server;
                        // any other type, a missing type or unparsable data removes the linked
                        // tracker locally.
                        if("shared".equals(shareType)) {
                            String id = notification.getTrackerIDReference();
                            if(id != null) {
                                MainService.this.getServiceTrackerHandler().loadTrackerFromServer(id, (TrackerHandler.TrackerHandlerCallback)null);
                            }
                        } else {
                            Tracker tracker = notification.queryLogicalTrackerReference();
                            if(tracker != null) {
                                MainService.this.getServiceTrackerHandler().removeTrackerFromPersistence(tracker);
                            }
                        }
                    }

                    // The sound is chosen from the account's alert settings by notification kind.
                    String soundName = InnerServiceUpdatesHandler.this.getSoundName(notification);
                    if(soundName != null) {
                        TraxAudioHelper.play(MainService.this.m_context, soundName);
                    }
                }
            };
            // Hands the callback to the base class, then flushes the request stored by
            // onCanResendRequest.
            this.startObservingServerUpdates(callback);
            if(MainService.this.m_lastRequest != null) {
                MainService.this.m_lastRequest.send();
            }

        }

        /**
         * Battery, speed, GPS signal and geofence notifications use the account's chosen sound for
         * that kind; any other kind uses the sound its NotificationInfo names.
         */
        public String getSoundName(Notification notification) {
            Resources resources = MainService.this.m_context.getResources();
            NotificationInfo info = NotificationInfoFactory.notificationInfoForNotification(resources, notification);
            AccountSettings settings = MainService.this.getServiceAccountHandler().getAccountSettings();
            String soundName;
            if(info instanceof BatteryNotificationInfo) {
                soundName = settings.getBatteryAlertSound();
            }
            else if(info instanceof SpeedNotificationInfo) {
                soundName = settings.getSpeedAlertSound();
            }
            else if(info instanceof GPSNotificationInfo) {
                soundName = settings.getGpsSignalAlertSound();
            }
            else if(info instanceof GeofenceNotificationInfo) {
                soundName = settings.getGeofenceAlertSound();
            }
            else {
                soundName = info.getNotificationSound();
            }

            // A null choice becomes an empty string, so the result is never null.
            if(soundName == null) {
                soundName = "";
            }

            return soundName;
        }
    }
}
