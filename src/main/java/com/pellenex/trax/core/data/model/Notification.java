/*
 * Holds one notification row for greenDAO and can also be built from a JSON object, taking its
 * data, id, read flag, type and a timestamp in seconds. Once __setDaoSession has attached it to a
 * session, getTracker and getGeofence load the related rows by their foreign keys and cache them
 * until the key changes, and delete, update and refresh forward to the notification DAO.
 * queryLogicalTrackerReference finds a tracker by a string identifier instead of the numeric key,
 * reusing one built query. These lookups throw DaoException when they need the session and the
 * entity is detached.
 */
package com.pellenex.trax.core.data.model;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

	/**
	 * Keys of the JSON payload; the JSON constructor reads the data, notification_id, read, type
	 * and time keys.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String NOTIFICATION_DATA = "data";
	public static final String NOTIFICATION_ISREAD = "read";
	public static final String NOTIFICATION_TYPE = "type";
	public static final String NOTIFICATION_TIMESTAMP = "time";
	public static final String NOTIFICATION_TRACKER_ID = "tracker_id";
	public static final String NOTIFICATION_CACHED_TRACKER_ID = "cached_tracker_id";
	public static final String NOTIFICATION_GEOFENCE_ID = "geofence_id";
	
    private Long id;
    private Long notificationID;
    private String data;
    private Boolean readStatus;
    private java.util.Date timestamp;
    private String type;
    
    /**
     * String identifier of a tracker, matched against the Tracker TrackerID column by
     * queryLogicalTrackerReference; it is independent of the numeric trackerFK.
     */
    private String trackerIDReference;
    
    private Long trackerFK;
    private Long geofenceFK;
    private transient NotificationDao myDao;
    private Tracker tracker;
    /**
     * Key the cached tracker was loaded for; getTracker reloads whenever it differs from
     * trackerFK.
     */
    private transient Long tracker__resolvedKey;

    private Geofence geofence;
    private transient Long geofence__resolvedKey;
    
    /**
     * Built on first use by queryLogicalTrackerReference and reused afterwards with a fresh
     * parameter value.
     */
    private Query trackerQuery;

    public Notification() {
    }

    public Notification(Long id) {
        this.id = id;
    }

    public Notification(Long id, Long notificationID, String data, Boolean readStatus, java.util.Date timestamp, String type, String trackerIDReference, Long trackerFK, Long geofenceFK) {
        this.id = id;
        this.notificationID = notificationID;
        this.data = data;
        this.readStatus = readStatus;
        this.timestamp = timestamp;
        this.type = type;
        this.trackerIDReference = trackerIDReference;
        this.trackerFK = trackerFK;
        this.geofenceFK = geofenceFK;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(Long notificationID) {
        this.notificationID = notificationID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Boolean getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Boolean readStatus) {
        this.readStatus = readStatus;
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getTrackerIDReference() {
		return trackerIDReference;
	}

	public void setTrackerIDReference(String trackerIDReference) {
		this.trackerIDReference = trackerIDReference;
	}

    public Long getTrackerFK() {
        return trackerFK;
    }

    public void setTrackerFK(Long trackerFK) {
        this.trackerFK = trackerFK;
    }

    public Long getGeofenceFK() {
        return geofenceFK;
    }

    public void setGeofenceFK(Long geofenceFK) {
        this.geofenceFK = geofenceFK;
    }

    /** To-one relationship, resolved on first access. */
    public Tracker getTracker() {
        Long __key = this.trackerFK;
        // A changed trackerFK, or a resolved key that is still null, forces a load; when trackerFK
        // is null the resolved key stays null, so every call runs the lookup again.
        if (tracker__resolvedKey == null || !tracker__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TrackerDao targetDao = daoSession.getTrackerDao();
            Tracker trackerNew = targetDao.load(__key);
            // The cached object and its key are written together under the lock so another thread
            // cannot see one updated without the other.
            synchronized (this) {
                tracker = trackerNew;
            	tracker__resolvedKey = __key;
            }
        }
        return tracker;
    }

    public void setTracker(Tracker tracker) {
        synchronized (this) {
            this.tracker = tracker;
            // Setting the object also sets the foreign key and marks it resolved, so a following
            // getTracker returns this object without loading; passing null clears the key.
            trackerFK = tracker == null ? null : tracker.getId();
            tracker__resolvedKey = trackerFK;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Geofence getGeofence() {
        Long __key = this.geofenceFK;
        // Same caching as getTracker, keyed by geofenceFK and geofence__resolvedKey.
        if (geofence__resolvedKey == null || !geofence__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GeofenceDao targetDao = daoSession.getGeofenceDao();
            Geofence geofenceNew = targetDao.load(__key);
            synchronized (this) {
                geofence = geofenceNew;
                geofence__resolvedKey = __key;
            }
        }
        return geofence;
    }

    public void setGeofence(Geofence geofence) {
        synchronized (this) {
            this.geofence = geofence;
            geofenceFK = geofence == null ? null : geofence.getId();
            geofence__resolvedKey = geofenceFK;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, update and refresh need the DAO set by __setDaoSession and throw DaoException
        // otherwise.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public Notification(JSONObject json) throws JSONException
	{
		// Missing keys do not throw: data and type become empty strings, the id 0 and the read
		// flag false, while id, both foreign keys and trackerIDReference stay null. The time value
		// is multiplied by 1000 into milliseconds, so 90 gives a Date 90000 ms after the epoch and
		// a missing time gives the epoch itself.
		this.data = json.optString(NOTIFICATION_DATA);
		this.notificationID = json.optLong(NOTIFICATION_ID);
		this.readStatus = json.optBoolean(NOTIFICATION_ISREAD);
		this.type = json.optString(NOTIFICATION_TYPE);
		// the timestamp is sent in seconds
		this.timestamp = new Date(json.optLong(NOTIFICATION_TIMESTAMP, 0) * 1000);
	}
	
	public NotificationType getNotificationType()
	{
		NotificationType nType;
		try
		{
			// valueOf matches the lowercase constant names exactly, so "speed" gives speed, while
			// "Speed", an unknown type or a null type ends in the catch and yields null.
			nType = NotificationType.valueOf(type);
		} catch (Exception ex)
		{
			nType = null;
		}
		return nType;
	}

	/**
	 * Returns the logical join tracker for given trackerIDReference from field 'trackerIDReference' (to-one).
	 */
	public Tracker queryLogicalTrackerReference()
	{
		// The session check comes first, so a detached entity throws even when it has no
		// trackerIDReference.
		final DaoSession session = this.daoSession;
		if (session == null)
		{
			throw new DaoException("Entity is detached from DAO context");
		}
		String trackerIDVal = getTrackerIDReference();
		Tracker tracker = null;
		// Without a reference no query runs and null is returned.
		if (trackerIDVal != null)
		{
			synchronized (this)
			{
				if (trackerQuery == null)
				{
					QueryBuilder<Tracker> queryBuilder = session.queryBuilder(Tracker.class);
					queryBuilder.where(TrackerDao.Properties.TrackerID.eq(trackerIDVal));
					trackerQuery = queryBuilder.build();
				}
				// forCurrentThread gives a query instance for the calling thread, and resetting
				// parameter 0 replaces the value fixed when the query was first built, so the
				// cached query follows later changes to trackerIDReference.
				Query<Tracker> query = trackerQuery.forCurrentThread();
				query.setParameter(0, trackerIDVal);
				List<Tracker> trackerList = query.list();
				if (trackerList != null && trackerList.size() > 0)
				{
					// Several trackers with the same identifier are not an error; the first in the
					// list is returned.
					tracker = trackerList.get(0);
				}
			}
		}
		return tracker;
	}

	/**
	 * getNotificationType maps the type string to these constants by exact name, so their
	 * lowercase spelling must match the incoming type strings.
	 */
	public enum NotificationType
	{
		battery, speed, geofence, gps, track_request, tracking_allowed, tracking, share
	}
	// KEEP METHODS END

	/** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: both the session and the DAO are cleared, and the
        // methods that need them then throw DaoException.
        myDao = daoSession != null ? daoSession.getNotificationDao() : null;
    }

    private transient DaoSession daoSession;

}
