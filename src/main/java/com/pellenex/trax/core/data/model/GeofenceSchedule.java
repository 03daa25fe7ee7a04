/*
 * Persistent greenDAO entity for one geofence schedule: alert switches and sounds, a monitoring
 * window, an all-trackers switch and a weekly day bitmask, linked by geofenceFK to a Geofence and
 * by join rows to trackers. Relations load lazily through the DaoSession given by __setDaoSession,
 * so the relation getters and delete/update/refresh throw DaoException until that call. The weekly
 * bitmask is turned into and out of sets of Calendar day constants through DayOfWeekFlagMap.
 * Trackers come from a database query while attached and from the list given to setTrackers while
 * detached.
 */
package com.pellenex.trax.core.data.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.WhereCondition;

public class GeofenceSchedule {

    /**
     * One bit per day, Saturday lowest and Sunday highest, so all seven flags OR together to 127.
     */
    public final static int DayOfWeekFlagFriday = 2;
    public final static int DayOfWeekFlagMonday = 32;
    public final static int DayOfWeekFlagSaturday = 1;
    public final static int DayOfWeekFlagSunday = 64;
    public final static int DayOfWeekFlagThursday = 4;
    public final static int DayOfWeekFlagTuesday = 16;
    public final static int DayOfWeekFlagWednesday = 8;

    /**
     * Keys are the Calendar day constants 1 to 7 plus 0; both conversion loops read keys 0 through
     * 7 and unbox the result, so each of those eight keys must stay present.
     */
    private final static SparseArray<Integer> DayOfWeekFlagMap;
    static {
        DayOfWeekFlagMap = new SparseArray<>();
        // Index 0 is not a day and maps to no flag
        DayOfWeekFlagMap.put(0, 0);
        DayOfWeekFlagMap.put(Calendar.SUNDAY, GeofenceSchedule.DayOfWeekFlagSunday);
        DayOfWeekFlagMap.put(Calendar.MONDAY, GeofenceSchedule.DayOfWeekFlagMonday);
        DayOfWeekFlagMap.put(Calendar.TUESDAY, GeofenceSchedule.DayOfWeekFlagTuesday);
        DayOfWeekFlagMap.put(Calendar.WEDNESDAY, GeofenceSchedule.DayOfWeekFlagWednesday);
        DayOfWeekFlagMap.put(Calendar.THURSDAY, GeofenceSchedule.DayOfWeekFlagThursday);
        DayOfWeekFlagMap.put(Calendar.FRIDAY, GeofenceSchedule.DayOfWeekFlagFriday);
        DayOfWeekFlagMap.put(Calendar.SATURDAY, GeofenceSchedule.DayOfWeekFlagSaturday);
    }

    private Long id;
    private String scheduleID;
    private Boolean enabled;
    private Boolean entryAlertEnabled;
    private String entrySound;
    private Boolean exitAlertEnabled;
    private String exitSound;
    private Boolean allDay;
    private Integer monitoringEnd;
    private Integer monitoringStart;
    private Boolean allTrackers;
    /**
     * Bitmask of DayOfWeekFlag values; getWeeklyScheduleSet treats null as 0, meaning no days.
     */
    private Integer weeklySchedule;
    private Long geofenceFK;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GeofenceScheduleDao myDao;

    private Geofence geofence;
    /**
     * The geofenceFK value the cached geofence was loaded for; getGeofence compares it with the
     * current key to decide whether to reload.
     */
    private transient Long geofence__resolvedKey;

    private List<TrackerGeofenceSchedule> trackerGeofenceSchedules;
    /**
     * Holds the list given to setTrackers; getTrackers returns it only while no DaoSession is
     * attached.
     */
    private List<Tracker> temporaryTrackers;

    public GeofenceSchedule() {
    }

    public GeofenceSchedule(Long id) {
        this.id = id;
    }

    public GeofenceSchedule(Long id, String scheduleID, Boolean enabled, Boolean entryAlertEnabled, String entrySound, Boolean exitAlertEnabled, String exitSound, Boolean allDay, Integer monitoringEnd, Integer monitoringStart, Boolean allTrackers, Integer weeklySchedule, Long geofenceFK) {
        this.id = id;
        this.scheduleID = scheduleID;
        this.enabled = enabled;
        this.entryAlertEnabled = entryAlertEnabled;
        this.entrySound = entrySound;
        this.exitAlertEnabled = exitAlertEnabled;
        this.exitSound = exitSound;
        this.allDay = allDay;
        this.monitoringEnd = monitoringEnd;
        this.monitoringStart = monitoringStart;
        this.allTrackers = allTrackers;
        this.weeklySchedule = weeklySchedule;
        this.geofenceFK = geofenceFK;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID(String scheduleID) {
        this.scheduleID = scheduleID;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEntryAlertEnabled() {
        return entryAlertEnabled;
    }

    public void setEntryAlertEnabled(Boolean entryAlertEnabled) {
        this.entryAlertEnabled = entryAlertEnabled;
    }

    public String getEntrySound() {
        return entrySound;
    }

    public void setEntrySound(String entrySound) {
        this.entrySound = entrySound;
    }

    public Boolean getExitAlertEnabled() {
        return exitAlertEnabled;
    }

    public void setExitAlertEnabled(Boolean exitAlertEnabled) {
        this.exitAlertEnabled = exitAlertEnabled;
    }

    public String getExitSound() {
        return exitSound;
    }

    public void setExitSound(String exitSound) {
        this.exitSound = exitSound;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public Integer getMonitoringEnd() {
        return monitoringEnd;
    }

    public void setMonitoringEnd(Integer monitoringEnd) {
        this.monitoringEnd = monitoringEnd;
    }

    public Integer getMonitoringStart() {
        return monitoringStart;
    }

    public void setMonitoringStart(Integer monitoringStart) {
        this.monitoringStart = monitoringStart;
    }

    public Boolean getAllTrackers() {
        return allTrackers;
    }

    public void setAllTrackers(Boolean allTrackers) {
        this.allTrackers = allTrackers;
    }

    public Integer getWeeklySchedule() {
        return weeklySchedule;
    }

    public void setWeeklySchedule(Integer weeklySchedule) {
        this.weeklySchedule = weeklySchedule;
    }

    public Long getGeofenceFK() {
        return geofenceFK;
    }

    public void setGeofenceFK(Long geofenceFK) {
        this.geofenceFK = geofenceFK;
    }

    /** To-one relationship, resolved on first access. */
    public Geofence getGeofence() {
        Long __key = this.geofenceFK;
        // Reloads when nothing has been resolved yet or the key changed since; for example,
        // calling setGeofenceFK(5) after key 3 was resolved makes the next call load key 5.
        if (geofence__resolvedKey == null || !geofence__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GeofenceDao targetDao = daoSession.getGeofenceDao();
            Geofence geofenceNew = targetDao.load(__key);
            // The load runs outside the lock; the lock only makes the cached object and its key
            // change together.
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
            // Keeps the foreign key in step with the object and marks it resolved, so the next
            // getGeofence returns this object without a query.
            geofenceFK = geofence == null ? null : geofence.getId();
            geofence__resolvedKey = geofenceFK;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<TrackerGeofenceSchedule> getTrackerGeofenceSchedules() {
        if (trackerGeofenceSchedules == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TrackerGeofenceScheduleDao targetDao = daoSession.getTrackerGeofenceScheduleDao();
            // Loads the join rows whose schedule key equals this entity's id.
            List<TrackerGeofenceSchedule> trackerGeofenceSchedulesNew = targetDao._queryGeofenceSchedule_TrackerGeofenceSchedules(id);
            synchronized (this) {
                // Checked again under the lock so that, if another thread filled the list first,
                // its list is kept and this query result is dropped.
                if(trackerGeofenceSchedules == null) {
                    trackerGeofenceSchedules = trackerGeofenceSchedulesNew;
                }
            }
        }
        return trackerGeofenceSchedules;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTrackerGeofenceSchedules() {
        // Also discards the unsaved join rows that setTrackers put here.
        trackerGeofenceSchedules = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public List<Tracker> getTrackers() {
        // May be null when setTrackers was never called on this detached entity.
        if (daoSession == null)
            return temporaryTrackers;

        List<Tracker> trackers = new ArrayList<>();
        // After setTrackers this returns the join rows it built, so the query below uses the
        // trackers passed in rather than the stored ones.
        List<TrackerGeofenceSchedule> trackerSchedules = getTrackerGeofenceSchedules();
        if (trackerSchedules.size() > 0) {
            // Builds a comma list of tracker keys, e.g. keys 4 and 9 give "4,9,", then the
            // trailing comma is removed; with no join rows no query runs and an empty list is
            // returned.
            StringBuffer values = new StringBuffer();
            for (TrackerGeofenceSchedule trackerSchedule : trackerSchedules) {
                values.append(trackerSchedule.getTrackerFK());
                values.append(",");
            }
            values.deleteCharAt(values.length() - 1);
            TrackerDao trackerDao = daoSession.getTrackerDao();
            // The IN condition is raw SQL on the id column; the rows come back in the database's
            // order, not the join rows' order.
            Query<Tracker> query = trackerDao.queryBuilder().where(new WhereCondition.StringCondition(String.format("`%s` IN (%s)", TrackerDao.Properties.Id.columnName, values))).build().forCurrentThread();
            trackers = query.list();
        }

        return trackers;
    }

    public void setTrackers(List<Tracker> trackers) {

        List<TrackerGeofenceSchedule> trackerSchedules = new ArrayList<>();
        if (trackers != null)
        {
            // Copied so later changes to the caller's list do not change temporaryTrackers.
            trackers = new ArrayList<>(trackers);
            for (Tracker tracker : trackers) {
                TrackerGeofenceSchedule trackerGeofenceSchedule = new TrackerGeofenceSchedule();
                trackerGeofenceSchedule.setTracker(tracker);
                trackerGeofenceSchedule.setGeofenceSchedule(this);
                trackerSchedules.add(trackerGeofenceSchedule);
            }
        }

        temporaryTrackers = trackers;
        // Replaces the cached join rows with new, unsaved ones; nothing is written to the database
        // here.
        trackerGeofenceSchedules = trackerSchedules;
    }

    public Set<Integer> getWeeklyScheduleSet() {
        // Unboxed only when set, so a null weeklySchedule yields an empty set.
        int bitSet = 0;
        if (getWeeklySchedule() != null) {
            bitSet = getWeeklySchedule();
        }
        return GeofenceSchedule.weeklyScheduleBitsToSet(bitSet);
    }

    public void setWeeklyScheduleSet(Set<Integer> value) {
        int bits = GeofenceSchedule.weeklyScheduleSetToBits(value);
        setWeeklySchedule(bits);
    }

    /**
     * Returns Calendar day constants, e.g. 34 (Monday 32 plus Friday 2) gives {Calendar.MONDAY,
     * Calendar.FRIDAY}; index 0 maps to flag 0 so it is never added, and bits outside the seven
     * flags, such as 128, are ignored.
     */
    public final static Set<Integer> weeklyScheduleBitsToSet(int value) {
        Set<Integer> set = new HashSet<>(8);
        for (int i = 0; i < 8; i++) {
            int bit = GeofenceSchedule.DayOfWeekFlagMap.get(i);
            if ((value & bit) != 0) {
                set.add(i);
            }
        }

        return set;
    }

    /**
     * Inverse of weeklyScheduleBitsToSet: for example {Calendar.SUNDAY, Calendar.SATURDAY} gives
     * 64 | 1 = 65; members outside 0 to 7 are ignored, and a null or empty set gives 0.
     */
    public final static int weeklyScheduleSetToBits(Set<Integer> set) {
        int bitSet = 0;
        if (set != null) {
            for (int i = 0; i < 8; i++) {
                if (set.contains(i)) {
                    bitSet = bitSet | GeofenceSchedule.DayOfWeekFlagMap.get(i);
                }
            }
        }

        return bitSet;
    }

    /**
     * Returns an unsaved schedule with no id and no geofence; enabled is left null.
     */
    public static GeofenceSchedule createDefaultSchedule() {
        GeofenceSchedule schedule = new GeofenceSchedule();
        // Every day of the week: the seven day flags together.
        schedule.setWeeklySchedule(127);
        schedule.setAllDay(true);
        schedule.setEntryAlertEnabled(true);
        schedule.setExitAlertEnabled(true);
        schedule.setMonitoringStart(0);
        // The monitoring window spans 0 to 1439 together with allDay set to true.
        schedule.setMonitoringEnd(1439);
        schedule.setEntrySound("Tri-tone");
        schedule.setExitSound("Tri-tone");
        schedule.setAllTrackers(true);

        return schedule;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, so delete, update and refresh throw again.
        myDao = daoSession != null ? daoSession.getGeofenceScheduleDao() : null;
    }

}
