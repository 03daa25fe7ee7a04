/*
 * Represents one row linking a tracker to a geofence schedule, holding its own id and two foreign
 * keys. Each to-one getter loads the referenced entity through the session and caches it together
 * with the key it was loaded for; it reloads when the foreign key no longer matches that key. The
 * setters change the object, the foreign key and the cached key together. __setDaoSession must run
 * with a non-null session before the relation getters, delete, update or refresh are used;
 * otherwise those methods throw DaoException.
 */
package com.pellenex.trax.core.data.model;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "TRACKER_GEOFENCE_SCHEDULE".
 */
public class TrackerGeofenceSchedule {

    private Long id;
    private Long trackerFK;
    private Long geofenceScheduleFK;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TrackerGeofenceScheduleDao myDao;

    /**
     * Cached related object; tracker__resolvedKey records which trackerFK it was loaded for, and
     * null means not yet resolved.
     */
    private Tracker tracker;
    private transient Long tracker__resolvedKey;

    private GeofenceSchedule geofenceSchedule;
    private transient Long geofenceSchedule__resolvedKey;

    public TrackerGeofenceSchedule() {
    }

    public TrackerGeofenceSchedule(Long id) {
        this.id = id;
    }

    public TrackerGeofenceSchedule(Long id, Long trackerFK, Long geofenceScheduleFK) {
        this.id = id;
        this.trackerFK = trackerFK;
        this.geofenceScheduleFK = geofenceScheduleFK;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTrackerFK() {
        return trackerFK;
    }

    public void setTrackerFK(Long trackerFK) {
        this.trackerFK = trackerFK;
    }

    public Long getGeofenceScheduleFK() {
        return geofenceScheduleFK;
    }

    public void setGeofenceScheduleFK(Long geofenceScheduleFK) {
        this.geofenceScheduleFK = geofenceScheduleFK;
    }

    /** To-one relationship, resolved on first access. */
    public Tracker getTracker() {
        Long __key = this.trackerFK;
        // The getter reloads when nothing is resolved or the foreign key has changed. For example,
        // if FK 5 was resolved and then setTrackerFK(7) is called, the next call loads tracker 7.
        // A null key never counts as resolved, so it is looked up on every call.
        if (tracker__resolvedKey == null || !tracker__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TrackerDao targetDao = daoSession.getTrackerDao();
            // The load runs outside the lock; only the assignment of the object and its key is
            // synchronized, so the two change together.
            Tracker trackerNew = targetDao.load(__key);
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
            // The foreign key is taken from the tracker's current id, so a tracker not yet
            // inserted (null id) leaves trackerFK null.
            trackerFK = tracker == null ? null : tracker.getId();
            // Marking the key as resolved stops the getter from reloading over the object just
            // set.
            tracker__resolvedKey = trackerFK;
        }
    }

    /** To-one relationship, resolved on first access. */
    public GeofenceSchedule getGeofenceSchedule() {
        Long __key = this.geofenceScheduleFK;
        // Same resolve-and-cache rule as getTracker, keyed on geofenceScheduleFK.
        if (geofenceSchedule__resolvedKey == null || !geofenceSchedule__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GeofenceScheduleDao targetDao = daoSession.getGeofenceScheduleDao();
            GeofenceSchedule geofenceScheduleNew = targetDao.load(__key);
            synchronized (this) {
                geofenceSchedule = geofenceScheduleNew;
            	geofenceSchedule__resolvedKey = __key;
            }
        }
        return geofenceSchedule;
    }

    public void setGeofenceSchedule(GeofenceSchedule geofenceSchedule) {
        synchronized (this) {
            this.geofenceSchedule = geofenceSchedule;
            // A schedule with a null id, or a null argument, leaves geofenceScheduleFK null.
            geofenceScheduleFK = geofenceSchedule == null ? null : geofenceSchedule.getId();
            geofenceSchedule__resolvedKey = geofenceScheduleFK;
        }
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
    * Entity must attached to an entity context.
    */
    public void delete() {
        // myDao is set only by __setDaoSession, so each of these operations needs an attached
        // session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
    * Entity must attached to an entity context.
    */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
    * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
    * Entity must attached to an entity context.
    */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears both the session and the DAO, which detaches the entity.
        myDao = daoSession != null ? daoSession.getTrackerGeofenceScheduleDao() : null;
    }

}
