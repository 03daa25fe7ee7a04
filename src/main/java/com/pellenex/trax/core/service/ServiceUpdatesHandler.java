/*
 * Subscribes to server pushes through the Connection and turns them into stored changes plus
 * callbacks. startObservingServerUpdates builds three listeners. One only logs whether the
 * subscription succeeded. One copies a tracker status payload onto the stored Tracker and reports
 * which fields changed. One builds a Notification, looks up the tracker and geofence it needs,
 * drops it if a required one is not stored, and saves it. Payload work is wrapped in Runnables
 * handed to performCallback. A tracking_allowed notification also requests tracker status, and the
 * reply is fed back into the tracker listener, so all of these share the DaoSession and Connection
 * given to the constructor.
 */
package com.pellenex.trax.core.service;

import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.connection.Connection;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceDao;
import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.core.data.model.NotificationDao;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.model.TrackerDao;
import com.pellenex.trax.core.data.util.DiffUtil;
import com.pellenex.trax.core.tools.Profiler;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server update handling is run through performCallback.
 * Make sure to access UI stuff on main UI thread later on.
 */
class ServiceUpdatesHandler extends BaseServiceHandler {
    /**
     * Database session used for every lookup, update and insert made by the listeners and the
     * private queries.
     */
    private DaoSession m_dbSource;
    /**
     * Used to subscribe, to unsubscribe and to request tracker status after a tracking_allowed
     * notification.
     */
    private Connection m_connection;

    /**
     * Receives the results of processed pushes; both methods are called from inside the Runnables
     * passed to performCallback.
     */
    public interface ServiceUpdatesHandlerCallback {
        /**
         * differences is the set handed to every DiffUtil.evalDiff call for this update, tagged
         * with names such as "latitude", "battery_left" and "is_pending".
         */
        void didUpdateTrackerStatus(Tracker tracker, Set<String> differences);
        /**
         * Called only for notifications that passed the tracker and geofence checks and were
         * written to the database.
         */
        void didAddNotification(Notification notification);
    }

//MARK: - Lifecycle

    public ServiceUpdatesHandler(DaoSession dbSource, Connection connection) {
        this.m_dbSource = dbSource;
        this.m_connection = connection;
    }

//MARK: - Observability

    public void startObservingServerUpdates(final ServiceUpdatesHandlerCallback callback) {
        //define callbacks
        BaseConnection.ConnectionResponseCallback responseCallback = new BaseConnection.ConnectionResponseCallback() {
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object data) {
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    Profiler.log("Successfully started observing server updates.");
                } else {
                    Profiler.log("Failed to start observing server updates.");
                }
            }
        };
        // Declared final so the notification listener can reuse it to process the reply to its own
        // tracker status request.
        final Connection.TrackerUpdateCallback trackerUpdateCallback = new Connection.TrackerUpdateCallback() {
            public void onTrackerUpdate(BaseConnection.ConnectionMessageStatus status, Object data) {
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    // Pushes with any status other than OK are ignored without logging.
                    performCallback(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject statusData = (JSONObject)data;
                            // optString gives an empty string when tracker_id is missing; when no
                            // stored tracker matches, nothing is written and no callback fires.
                            Tracker tracker = existingTracker(statusData.optString("tracker_id"));
                            if (tracker != null) {
                                Set<String> changesSet = new HashSet<String>();
                                // optDouble yields NaN for a missing key, so an absent field
                                // passes NaN as the new value to evalDiff.
                                tracker.setLatitude(DiffUtil.evalDiff(tracker.getLatitude(), (float)statusData.optDouble("latitude"), "latitude", changesSet));
                                tracker.setLongitude(DiffUtil.evalDiff(tracker.getLongitude(), (float)statusData.optDouble("longitude"), "longitude", changesSet));
                                tracker.setSpeed(DiffUtil.evalDiff(tracker.getSpeed(), (float)statusData.optDouble("speed"), "speed", changesSet));
                                tracker.setBatteryLevel(DiffUtil.evalDiff(tracker.getBatteryLevel(), (float)statusData.optDouble("battery_level"), "battery_level", changesSet));
                                tracker.setBatteryLifeRemaining(DiffUtil.evalDiff(tracker.getBatteryLifeRemaining(), (float)statusData.optDouble("battery_left"), "battery_left", changesSet));
                                // Pending is always set to false, so any processed status clears
                                // the pending flag.
                                tracker.setPending(DiffUtil.evalDiff(tracker.getPending(), false, "is_pending", changesSet));
                                tracker.setRadius(DiffUtil.evalDiff(tracker.getRadius(), (float) statusData.optDouble("radius"), "radius", changesSet));
                                // The server value is in seconds and is scaled to milliseconds,
                                // for example 1500 becomes 1500000; a missing key gives 0.
                                long lastUpdated = statusData.optLong("last_updated", 0) * 1000;
                                tracker.setLocationLastUpdated(DiffUtil.evalDiff(tracker.getLocationLastUpdated(), lastUpdated, "last_updated", changesSet));
                                // Only checked when the key is present, so a payload without
                                // gps_signal keeps the stored value; any nonzero value means
                                // available.
                                if (statusData.has("gps_signal")) {
                                    tracker.setIsGPSAvailable(DiffUtil.evalDiff(tracker.getIsGPSAvailable(), statusData.optInt("gps_signal", 0) != 0, "gps_signal", changesSet));
                                }
                                // The row is written before the callback, so listeners see the
                                // stored state.
                                m_dbSource.update(tracker);
                                if (callback != null) {
                                    callback.didUpdateTrackerStatus(tracker, changesSet);
                                }
                            }
                        }
                    });
                }
            }
        };
        final Connection.NotificationUpdateCallback notifUpdateCallback = new Connection.NotificationUpdateCallback() {
            public void onNotificationUpdate(BaseConnection.ConnectionMessageStatus status, Object data) {
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    performCallback(new Runnable() {
                        @Override
                        public void run() {
                            //check if new notification needs tracker
                            Notification notif = null;
                            JSONObject notifData = (JSONObject)data;
                            try {
                                // A JSONException thrown while building the notification is caught
                                // below and drops it.
                                notif = new Notification(notifData);

                                Notification.NotificationType notifType = notif.getNotificationType();
                                String trackerID = notifData.optString("tracker_id");
                                boolean trackerIDIgnorable = true;
                                Tracker tracker = null;
                                // These four types need a stored tracker; for any other type
                                // tracker stays null and the tracker check passes.
                                if (Notification.NotificationType.battery.equals(notifType) ||
                                    Notification.NotificationType.speed.equals(notifType) ||
                                    Notification.NotificationType.geofence.equals(notifType) ||
                                    Notification.NotificationType.gps.equals(notifType)) {
                                    trackerIDIgnorable = false;
                                    // The lookup uses only the top-level tracker_id, so the
                                    // fallback below does not affect which tracker these types
                                    // get.
                                    tracker = existingTracker(trackerID);
                                }
                                JSONObject notifItemData = notifData.optJSONObject("data");
                                // A missing data object reads as an empty one.
                                if (notifItemData == null) {
                                    notifItemData = new JSONObject();
                                }
                                // Fallback order is the top-level tracker_id, then
                                // data.tracker_id, then data.cached_tracker_id; the literal string
                                // "null" counts as absent.
                                if (trackerID == null || trackerID.length() == 0 || trackerID.contentEquals("null")) {
                                    trackerID = notifItemData.optString("tracker_id");
                                    if (trackerID.length() == 0) {
                                        trackerID = notifItemData.optString("cached_tracker_id");
                                    }
                                }
                                // Only geofence notifications need a stored geofence; optLong
                                // gives 0 for a missing geofence_id, and that id is then looked
                                // up.
                                boolean overlayIgnorable = true;
                                Geofence overlay = null;
                                if (Notification.NotificationType.geofence.equals(notifType)) {
                                    overlayIgnorable = false;
                                    Long overlayID = notifItemData.optLong("geofence_id");
                                    overlay = existingGeofence(overlayID);
                                }
                                // For example, a battery notification for a tracker not in the
                                // database fails here, is not stored and triggers no callback.
                                if ((trackerIDIgnorable || tracker != null) && (overlayIgnorable || overlay != null)) {
                                    //update undecided notifications that came before the new notification
                                    if (trackerID != null && (Notification.NotificationType.tracking.equals(notifType) ||
                                            Notification.NotificationType.tracking_allowed.equals(notifType) ||
                                            Notification.NotificationType.share.equals(notifType))) {
                                        // Older tracking_allowed and share notifications for the
                                        // same tracker id lose their tracker reference, as done by
                                        // detachTrackShareNotifications.
                                        detachTrackShareNotifications(trackerID, notif.getTimestamp());
                                    }

                                    //if user accepted tracking, then also request tracker status
                                    if (Notification.NotificationType.tracking_allowed.equals(notifType)) {
                                        JSONObject reqData = new JSONObject();
                                        try {
                                            reqData.put("tracker_id", trackerID);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        final String fTrackerID = trackerID;
                                        // The reply is tagged with the tracker id before it is
                                        // passed on, so the tracker listener can find the tracker;
                                        // any exception from tagging is swallowed.
                                        m_connection.requestTrackerStatus(reqData, new BaseConnection.ConnectionResponseCallback() {
                                            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object data) {
                                                try {
                                                    ((JSONObject)data).putOpt("tracker_id", fTrackerID);
                                                } catch (Exception e) {
                                                }
                                                // The reply status is passed through unchanged, so a
                                                // failed request is ignored by the OK check in the
                                                // tracker listener.
                                                trackerUpdateCallback.onTrackerUpdate(status, data);
                                            }
                                        });
                                    }

                                    // tracker and overlay stay null for types that do not need
                                    // them, while the resolved tracker id is still stored as a
                                    // reference.
                                    notif.setTracker(tracker);
                                    notif.setGeofence(overlay);
                                    notif.setTrackerIDReference(trackerID);
                                    // A row with the same key is overwritten instead of added
                                    // again.
                                    m_dbSource.insertOrReplace(notif);
                                } else {
                                    //required tracker or geofence is not known, drop the notification
                                    notif = null;
                                }
                            } catch (JSONException e) {
                                notif = null;
                            }

                            // Dropped or unparseable notifications end here as null and are not
                            // reported.
                            if (notif != null && callback != null) {
                                callback.didAddNotification(notif);
                            }
                        }
                    });
                }
            }
        };

        //start observing
        m_connection.startObserving(responseCallback, trackerUpdateCallback, notifUpdateCallback);
    }

    /**
     * Ends the subscription started by startObservingServerUpdates; success or failure is only
     * logged.
     */
    public void stopObservingServerUpdates() {
        //define callback
        BaseConnection.ConnectionResponseCallback responseCallback = new BaseConnection.ConnectionResponseCallback() {
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object data) {
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    Profiler.log("Successfully stopped observing server updates.");
                } else {
                    Profiler.log("Failed to stop observing server updates.");
                }
            }
        };

        //stop observing
        m_connection.stopObserving(responseCallback);
    }

//MARK: - Notifications

    private void detachTrackShareNotifications(String trackerID, Date timeStamp) {
        //find older tracking_allowed and share notifications and detach from tracker id
        StringBuilder bldr = new StringBuilder();
        // Raw SQL condition whose two placeholders are bound below to the tracker id and the
        // cutoff time in milliseconds; tracking notifications do not match, only tracking_allowed
        // and share do.
        bldr.append(NotificationDao.Properties.Type.columnName).append(" IN ('tracking_allowed', 'share') AND ");
        bldr.append(NotificationDao.Properties.TrackerIDReference.columnName).append(" = ? AND ");
        bldr.append(NotificationDao.Properties.Timestamp.columnName).append(" < ?");
        DaoSession session = m_dbSource;
        // Rows must be strictly older than the new notification's timestamp, so a notification
        // with the same timestamp is left attached.
        Query<Notification> query = session.queryBuilder(Notification.class).where(new WhereCondition.StringCondition(bldr.toString(), trackerID, timeStamp.getTime())).build().forCurrentThread();

        List<Notification> list = query.list();
        for (Notification notif : list) {
            boolean saveNotif = false;

            //correct all references from data like tracker_id and cached_tracker_id
            String dataStr = notif.getData();
            try {
                JSONObject notifData = new JSONObject(dataStr);

                //skip share notifications that are not of type "shared"
                Notification.NotificationType type = notif.getNotificationType();
                // A share notification is left untouched unless its data has type "shared".
                if (Notification.NotificationType.share.equals(type)) {
                    if (!"shared".contentEquals(notifData.optString("type"))) {
                        continue;
                    }
                }

                // Set before the removals, so the row is saved even when neither key is present;
                // invalid JSON throws first and leaves the row unchanged.
                saveNotif = true;
                if (notifData.has("tracker_id")) {
                    notifData.remove("tracker_id");
                }
                if (notifData.has("cached_tracker_id")) {
                    notifData.remove("cached_tracker_id");
                }
                dataStr = notifData.toString();
            } catch (JSONException e) {
            }

            if (saveNotif) {
                //save replacements
                notif.setData(dataStr);
                // Clearing the reference means later queries for this tracker id no longer match
                // the row.
                notif.setTrackerIDReference(null);
                session.update(notif);
            }
        }
    }

//MARK: - Persistence Queries

    private Tracker existingTracker(String trackerID) {
        DaoSession session = m_dbSource;
        // Returns null when no tracker has this id.
        Query<Tracker> query = session.queryBuilder(Tracker.class).where(TrackerDao.Properties.TrackerID.eq(trackerID)).build().forCurrentThread();
        Tracker tracker = query.unique();
        return tracker;
    }

    private Geofence existingGeofence(Long geofenceID) {
        DaoSession session = m_dbSource;
        // Returns null when no geofence has this id.
        Query<Geofence> query = session.queryBuilder(Geofence.class).where(GeofenceDao.Properties.GeofenceID.eq(geofenceID)).build().forCurrentThread();
        Geofence overlay = query.unique();
        return overlay;
    }
}
