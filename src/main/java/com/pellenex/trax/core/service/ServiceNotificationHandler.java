package com.pellenex.trax.core.service;

import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.connection.NotificationConnection;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceDao;
import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.core.data.model.NotificationDao;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.model.TrackerDao;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.data.notification.NotificationInfoFactory;
import com.pellenex.trax.core.handler.NotificationHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServiceNotificationHandler
        extends BaseServiceHandler
        implements NotificationHandler {

    private DaoSession m_dbSource;
    private NotificationConnection m_connection;
    private Set<NotificationListObserver> m_listObservers;
    private boolean m_hasLoaded = false;

    public ServiceNotificationHandler(DaoSession dbSource, NotificationConnection connection) {
        m_dbSource = dbSource;
        m_connection = connection;
        m_listObservers = new HashSet<>();
    }

    @Override
    public void close() {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_listObservers.clear();
            }
        });
        super.close();
    }

    public boolean hasLoaded() {
        return m_hasLoaded;
    }

    public void loadNotificationsFromServer(NotificationHandlerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, Object data) {
                final boolean success = BaseConnection.ConnectionMessageStatus.OK.equals(status);
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            DaoSession daoSession = m_dbSource;
                            daoSession.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    JSONArray notifDataList = (JSONArray)data;
                                    // Rows are handled from the last array element to the first.
                                    // Order matters: detaching only touches rows already stored
                                    // with an earlier timestamp, so a row stored later in this
                                    // loop with an older timestamp keeps its tracker reference.
                                    int i = notifDataList.length() - 1;
                                    for (; i >= 0; i--) {
                                        try {
                                            JSONObject notifData = notifDataList.getJSONObject(i);
                                            Notification notif = new Notification(notifData);
                                            Notification.NotificationType type = notif.getNotificationType();

                                            String trackerID = notifData.optString("tracker_id");

                                            Tracker tracker = null;
                                            boolean ignoreTracker = true;
                                            // Battery, speed, geofence and gps notifications need
                                            // a stored tracker matching the top-level tracker_id;
                                            // if none is found, the notification is dropped.
                                            if (type == Notification.NotificationType.battery
                                                    || type == Notification.NotificationType.speed
                                                    || type == Notification.NotificationType.geofence
                                                    || type == Notification.NotificationType.gps) {
                                                ignoreTracker = false;
                                                tracker = existingTracker(trackerID);
                                            }

                                            JSONObject itemData = notifData.optJSONObject("data");
                                            // A missing data object reads as an empty one.
                                            if (itemData == null) {
                                                itemData = new JSONObject();
                                            }
                                            // The tracker lookup above has already used the
                                            // top-level id. This fallback only feeds the stored
                                            // reference and the detach step. The literal text
                                            // "null" counts as absent, as does the empty string
                                            // optString returns for a missing key.
                                            if (trackerID == null
                                                    || trackerID.length() == 0
                                                    || trackerID.contentEquals("null")) {
                                                trackerID = itemData.optString("tracker_id");
                                                if (trackerID == null || trackerID.length() == 0) {
                                                    trackerID = itemData.optString("cached_tracker_id");
                                                }
                                            }

                                            Geofence geofence = null;
                                            boolean ignoreGeofence = true;
                                            if (type == Notification.NotificationType.geofence) {
                                                ignoreGeofence = false;
                                                // optLong gives 0 for a missing geofence_id, so the
                                                // lookup runs with 0.
                                                Long geofenceID = itemData.optLong("geofence_id");
                                                geofence = existingGeofence(geofenceID);
                                            }

                                            // Items that fail the tracker or geofence requirement
                                            // are skipped silently rather than stored without the
                                            // link.
                                            if ((ignoreTracker || tracker != null)
                                                    && (ignoreGeofence || geofence != null)) {
                                                // remove tracker references from older track and share notifications
                                                if (trackerID != null
                                                        && (type == Notification.NotificationType.tracking
                                                        || type == Notification.NotificationType.tracking_allowed
                                                        || type == Notification.NotificationType.share)) {
                                                    // The "tracking" type triggers detaching, but
                                                    // detachTrackShareNotifications only clears
                                                    // tracking_allowed and share rows.
                                                    detachTrackShareNotifications(trackerID, notif.getTimestamp());
                                                }

                                                notif.setTracker(tracker);
                                                notif.setGeofence(geofence);
                                                notif.setTrackerIDReference(trackerID);

                                                // Replaces any stored row with the same key, so
                                                // loading again updates rows rather than adding
                                                // copies.
                                                daoSession.insertOrReplace(notif);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            // The flag is set only after the transaction. informInitialLoad then
                            // sends the full list to every observer.
                            m_hasLoaded = true;
                            informInitialLoad(null);
                        }
                        // Runs on failure too, with success false; local data is untouched in that
                        // case.
                        if (callback != null) {
                            callback.didCompleteRequest(success, null, null);
                        }
                    }
                });
            }
        };
        m_connection.requestNotifications(new JSONObject(), response);
    }

    @Override
    public NotificationInfo existingNotification(Long notifID) {
        NotificationInfo notification = null;
        Query<Notification> query = m_dbSource.queryBuilder(Notification.class)
                .where(NotificationDao.Properties.NotificationID.eq(notifID))
                .build()
                .forCurrentThread();
        List<Notification> list = query.list();
        if (list.size() > 0) {
            // Uses only the first matching row. Returns null when no row has this id.
            notification = NotificationInfoFactory.notificationInfoForNotification(getResources(), list.get(0));
        }
        return notification;
    }

    @Override
    public void updateNotificationToReadStatus(List<Long> notifIDs, NotificationHandlerCallback callback) {
        // An empty or null list reports success without touching the database or the server.
        if (notifIDs == null || notifIDs.size() == 0) {
            if (callback != null) {
                callback.didCompleteRequest(true, null, null);
            }
            return;
        }

        // Only rows still unread are rewritten. The server request below still carries every
        // requested id.
        Query<Notification> query = m_dbSource.queryBuilder(Notification.class)
                .where(NotificationDao.Properties.NotificationID.in(notifIDs),
                        NotificationDao.Properties.ReadStatus.eq(false))
                .build()
                .forCurrentThread();
        final List<Notification> notifs = query.list();
        if (notifs != null && notifs.size() > 0) {
            DaoSession daoSession = m_dbSource;
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    for (Notification notif : notifs) {
                        notif.setReadStatus(true);
                        daoSession.update(notif);
                    }
                }
            });
        }

        // update unread status
        informUpdatedUnreadStatusCount(null);

        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, Object data) {
                final boolean success = BaseConnection.ConnectionMessageStatus.OK.equals(status);
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.didCompleteRequest(success, null, null);
                        }
                    }
                });
            }
        };

        try {
            JSONObject updateData = new JSONObject();
            updateData.put("notification_id", new JSONArray(notifIDs));
            m_connection.requestReadNotifications(updateData, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateAllTrackRequestNotificationsToReadStatus(NotificationHandlerCallback callback) {
        Query<Notification> query = m_dbSource.queryBuilder(Notification.class)
                .where(NotificationDao.Properties.Type.eq(Notification.NotificationType.track_request),
                        NotificationDao.Properties.ReadStatus.eq(false))
                .build()
                .forCurrentThread();
        List<Notification> notifs = query.list();
        List<Long> notifIDs = new ArrayList<>(notifs.size());
        for (Notification notif : notifs) {
            notifIDs.add(notif.getNotificationID());
        }
        // Goes through the general path, so an empty result completes at once with success.
        updateNotificationToReadStatus(notifIDs, callback);
    }

    @Override
    public void updateAllTrackingNotificationsToReadStatus(NotificationHandlerCallback callback) {
        Query<Notification> query = m_dbSource.queryBuilder(Notification.class)
                .where(NotificationDao.Properties.ReadStatus.eq(false))
                .build()
                .forCurrentThread();
        List<Notification> notifs = query.list();
        List<Long> notifIDs = new ArrayList<>(notifs.size());
        for (Notification notif : notifs) {
            // Everything unread except track_request, which is the one kind this excludes.
            if (notif.getNotificationType() != Notification.NotificationType.track_request) {
                notifIDs.add(notif.getNotificationID());
            }
        }
        updateNotificationToReadStatus(notifIDs, callback);
    }

    public void registerListObserver(final NotificationListObserver listObserver) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_listObservers.add(listObserver);
                // Sends the current state only to the new observer, so it does not wait for the
                // next load.
                informInitialLoad(listObserver);
            }
        });
    }

    public void unregisterListObserver(final NotificationListObserver listObserver) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_listObservers.remove(listObserver);
            }
        });
    }

    public void informWillLoad() {
        // Observers receive willLoadNotifications until a later load sets the flag again.
        m_hasLoaded = false;
        informInitialLoad(null);
    }

    private void informInitialLoad(final NotificationListObserver listObserver) {
        // Read now, not inside the runnable, so the callback reports the state at call time even
        // if the flag changes before it runs.
        final boolean hasLoaded = m_hasLoaded;

        performCallback(new Runnable() {
            @Override
            public void run() {
                Set<NotificationListObserver> listObservers = m_listObservers;
                // A given observer narrows delivery to that observer alone. Null means all
                // registered observers.
                if (listObserver != null) {
                    listObservers = new HashSet<>();
                    listObservers.add(listObserver);
                }

                if (listObservers.size() > 0) {
                    if (hasLoaded) {
                        QueryBuilder<Notification> query = m_dbSource.queryBuilder(Notification.class)
                                .orderAsc(NotificationDao.Properties.Timestamp);
                        List<Notification> notifs = query.build().forCurrentThread().list();
                        List<NotificationInfo> notifInfos = new ArrayList<>();
                        for (Notification notif : notifs) {
                            NotificationInfo notifInfo = NotificationInfoFactory.notificationInfoForNotification(getResources(), notif);
                            notifInfos.add(notifInfo);
                        }
                        for (NotificationListObserver listObserver : listObservers) {
                            listObserver.didLoadNotifications(notifInfos);
                        }
                    } else {
                        for (NotificationListObserver listObserver : listObservers) {
                            listObserver.willLoadNotifications();
                        }
                    }
                }
            }
        });

        // Follows the list with unread counts for the same target, either one observer or all of
        // them.
        informUpdatedUnreadStatusCount(listObserver);
    }

    public void informNewItemWithID(final Long notifID) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                NotificationInfo notif = existingNotification(notifID);
                if (notif == null) {
                    return;
                }

                Set<NotificationListObserver> listObservers = m_listObservers;
                for (NotificationListObserver listObserver : listObservers) {
                    listObserver.didAddNotification(notif);
                }

                // Counts change only when the new item is unread.
                if (notif.getReadStatus() == false) {
                    informUpdatedUnreadStatusCount(null);
                }
            }
        });
    }

    public void informWillRemoveItemWithID(final Long notifID) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                NotificationInfo notif = existingNotification(notifID);
                if (notif != null) {
                    Set<NotificationListObserver> listObservers = m_listObservers;
                    for (NotificationListObserver listObserver : listObservers) {
                        listObserver.willRemoveNotification(notif);
                    }

                    if (notif.getReadStatus() == false) {
                        informUpdatedUnreadStatusCount(null);
                    }
                }
            }
        });
    }

    private void informUpdatedUnreadStatusCount(final NotificationListObserver listObserver) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                Set<NotificationListObserver> listObservers = m_listObservers;
                if (listObserver != null) {
                    listObservers = new HashSet<>();
                    listObservers.add(listObserver);
                }

                int infoNotifs = 0;
                int actionNotifs = 0;
                // get db count
                QueryBuilder<Notification> builder = m_dbSource.queryBuilder(Notification.class);
                // Loads every row and counts in memory. track_request counts as an action and
                // every other type as info. For example, unread geofence, battery and
                // track_request rows give (2, 1).
                List<Notification> notifs = builder.list();
                for (Notification notif : notifs) {
                    if (notif.getReadStatus() == false) {
                        if (notif.getNotificationType() != Notification.NotificationType.track_request) {
                            infoNotifs++;
                        } else {
                            actionNotifs++;
                        }
                    }
                }

                for (NotificationListObserver listObserver : listObservers) {
                    // Only observers that also implement NotificationCountObserver receive counts.
                    if (listObserver instanceof NotificationCountObserver) {
                        ((NotificationCountObserver)listObserver)
                                .didUpdateNotificationUnreadCount(infoNotifs, actionNotifs);
                    }
                }
            }
        });
    }

    // internal

    private void detachTrackShareNotifications(String trackerID, Date timeStamp) {
        // remove tracker references from previous track and share notifications
        String where = String.format("%s IN ('tracking_allowed', 'share') AND %s = ? AND %s < ?",
                NotificationDao.Properties.Type.columnName,
                NotificationDao.Properties.TrackerIDReference.columnName,
                NotificationDao.Properties.Timestamp.columnName);

        // Matches tracking_allowed and share rows for this tracker whose timestamp is strictly
        // earlier, compared as epoch milliseconds.
        DaoSession session = m_dbSource;
        Query<Notification> query = session.queryBuilder(Notification.class)
                .where(new WhereCondition.StringCondition(where, trackerID, timeStamp.getTime()))
                .build()
                .forCurrentThread();
        List<Notification> notifs = query.list();
        for (Notification notif : notifs) {
            boolean shouldUpdate = false;
            String data = notif.getData();

            try {
                JSONObject object = new JSONObject(data);
                // Share rows are cleared only when their data type is "shared". Tracking_allowed
                // rows are always cleared.
                if (notif.getNotificationType() != Notification.NotificationType.share
                        || "shared".contentEquals(object.optString("type"))) {
                    if (object.has("tracker_id")) {
                        object.remove("tracker_id");
                    }
                    if (object.has("cached_tracker_id")) {
                        object.remove("cached_tracker_id");
                    }
                    data = object.toString();
                    shouldUpdate = true;
                }
            } catch (JSONException e) {
                // no json, do nothing
            }

            // Rows whose data is not JSON keep both their data and their tracker reference.
            if (shouldUpdate) {
                notif.setData(data);
                notif.setTrackerIDReference(null);
                session.update(notif);
            }
        }
    }

    private Tracker existingTracker(String trackerID) {
        Query<Tracker> query = m_dbSource.queryBuilder(Tracker.class)
                .where(TrackerDao.Properties.TrackerID.eq(trackerID))
                .build()
                .forCurrentThread();
        // Returns null when no tracker has this id; a notification of a tracker-bound type is then
        // skipped.
        return query.unique();
    }

    private Geofence existingGeofence(Long geofenceID) {
        Query<Geofence> query = m_dbSource.queryBuilder(Geofence.class)
                .where(GeofenceDao.Properties.GeofenceID.eq(geofenceID))
                .build()
                .forCurrentThread();
        return query.unique();
    }
}
