/*
 * Holds miscellaneous alert settings linked to a Tracker as a greenDAO entity: six settings, an id
 * and a tracker foreign key, with the Tracker itself resolved lazily through the attached session.
 * The JSON constructor and toJsonString convert the six settings to and from a flat object keyed
 * by the constants below; the id and the tracker link are not part of the JSON. delete, update and
 * refresh go through the DAO set by __setDaoSession and throw until a non-null session has been
 * given.
 */
package com.pellenex.trax.core.data.model;

import android.util.Log;

import org.greenrobot.greendao.DaoException;
import org.json.JSONException;
import org.json.JSONObject;

public class MiscAlertSettings {


    /**
     * JSON keys shared by the parsing constructor and toJsonString; changing one changes the
     * format on both sides.
     */
    public static final String MISC_ALERT_SETTING_REFRESH_INTERVAL = "refresh_interval";
    public static final String MISC_ALERT_SETTING_REAL_TIME_ENABLED = "realtime_enabled";
    public static final String MISC_ALERT_SETTING_GPS_ENABLED = "gps_enabled";
    public static final String MISC_ALERT_SETTING_BATTERY_ENABLED = "battery_enabled";
    public static final String MISC_ALERT_SETTING_GEOFENCE_ENABLED = "geofence_enabled";
    public static final String MISC_ALERT_SETTING_SPEED_ENABLED = "speed_enabled";

    private Long id;

    private Boolean batteryAlertsEnabled;

    private Boolean geofenceAlertsEnabled;

    private Boolean gpsSignalAlertEnabled;

    private Boolean realTimeTrackingEnabled;

    /**
     * When built from JSON, a missing or non-numeric refresh interval arrives here as NaN, not
     * null.
     */
    private Float realTimeTrackingRefreshRate;

    private Boolean speedAlertsEnabled;

    /**
     * Foreign key that getTracker loads from; setTracker keeps it in step with tracker.
     */
    private Long trackerFK;

    private Tracker tracker;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MiscAlertSettingsDao myDao;

    /**
     * Key the cached tracker was loaded for; getTracker reloads whenever it differs from
     * trackerFK.
     */
    private transient Long tracker__resolvedKey;

    public MiscAlertSettings() {
    }

    /**
     * optBoolean yields false for a missing or non-boolean key, so absent settings become false
     * rather than null; id and trackerFK stay null, and malformed text throws JSONException.
     */
    public MiscAlertSettings(String jsonString) throws JSONException {
        JSONObject jObject = new JSONObject(jsonString);
        this.setBatteryAlertsEnabled(jObject.optBoolean(MISC_ALERT_SETTING_BATTERY_ENABLED));
        this.setGeofenceAlertsEnabled(jObject.optBoolean(MISC_ALERT_SETTING_GEOFENCE_ENABLED));
        this.setGpsSignalAlertEnabled(jObject.optBoolean(MISC_ALERT_SETTING_GPS_ENABLED));
        this.setRealTimeTrackingEnabled(jObject.optBoolean(MISC_ALERT_SETTING_REAL_TIME_ENABLED));
        // optDouble gives NaN for a missing key, and the float cast keeps NaN; other values round
        // to the nearest float, for example 0.1.
        this.setRealTimeTrackingRefreshRate((float)jObject.optDouble(MISC_ALERT_SETTING_REFRESH_INTERVAL));
        this.setSpeedAlertsEnabled(jObject.optBoolean(MISC_ALERT_SETTING_SPEED_ENABLED));


    }

    public String toJsonString() {
        JSONObject jObject = new JSONObject();
        try {
            // Android's JSONObject removes the key when the value is null, so null settings are
            // absent from the output and parse back as false.
            jObject.put(MISC_ALERT_SETTING_BATTERY_ENABLED, this.batteryAlertsEnabled);
            jObject.put(MISC_ALERT_SETTING_GEOFENCE_ENABLED, this.geofenceAlertsEnabled);
            jObject.put(MISC_ALERT_SETTING_GPS_ENABLED, this.gpsSignalAlertEnabled);
            jObject.put(MISC_ALERT_SETTING_REAL_TIME_ENABLED, this.realTimeTrackingEnabled);
            // A NaN or infinite rate is left out, as put would reject it; reading it back gives NaN.
            if (this.realTimeTrackingRefreshRate == null || !(this.realTimeTrackingRefreshRate.isNaN() || this.realTimeTrackingRefreshRate.isInfinite()))
                jObject.put(MISC_ALERT_SETTING_REFRESH_INTERVAL, this.realTimeTrackingRefreshRate);
            jObject.put(MISC_ALERT_SETTING_SPEED_ENABLED, this.speedAlertsEnabled);
        } catch (JSONException e) {
            // On a JSONException the keys put so far are kept, and that partial object is still
            // returned.
            Log.d("com/pellenex/trax", "error creating json string: " + e.getLocalizedMessage());
        }

        return jObject.toString();
    }

    public MiscAlertSettings(Long id) {
        this.id = id;
    }

    public MiscAlertSettings(Long id, Boolean batteryAlertsEnabled,
            Boolean geofenceAlertsEnabled, Boolean gpsSignalAlertEnabled,
            Boolean realTimeTrackingEnabled, Float realTimeTrackingRefreshRate,
            Boolean speedAlertsEnabled, Long trackerFK) {
        this.id = id;
        this.batteryAlertsEnabled = batteryAlertsEnabled;
        this.geofenceAlertsEnabled = geofenceAlertsEnabled;
        this.gpsSignalAlertEnabled = gpsSignalAlertEnabled;
        this.realTimeTrackingEnabled = realTimeTrackingEnabled;
        this.realTimeTrackingRefreshRate = realTimeTrackingRefreshRate;
        this.speedAlertsEnabled = speedAlertsEnabled;
        this.trackerFK = trackerFK;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getBatteryAlertsEnabled() {
        return this.batteryAlertsEnabled;
    }

    public void setBatteryAlertsEnabled(Boolean batteryAlertsEnabled) {
        this.batteryAlertsEnabled = batteryAlertsEnabled;
    }

    public Boolean getGeofenceAlertsEnabled() {
        return this.geofenceAlertsEnabled;
    }

    public void setGeofenceAlertsEnabled(Boolean geofenceAlertsEnabled) {
        this.geofenceAlertsEnabled = geofenceAlertsEnabled;
    }

    public Boolean getGpsSignalAlertEnabled() {
        return this.gpsSignalAlertEnabled;
    }

    public void setGpsSignalAlertEnabled(Boolean gpsSignalAlertEnabled) {
        this.gpsSignalAlertEnabled = gpsSignalAlertEnabled;
    }

    public Boolean getRealTimeTrackingEnabled() {
        return this.realTimeTrackingEnabled;
    }

    public void setRealTimeTrackingEnabled(Boolean realTimeTrackingEnabled) {
        this.realTimeTrackingEnabled = realTimeTrackingEnabled;
    }

    public Float getRealTimeTrackingRefreshRate() {
        return this.realTimeTrackingRefreshRate;
    }

    public void setRealTimeTrackingRefreshRate(Float realTimeTrackingRefreshRate) {
        this.realTimeTrackingRefreshRate = realTimeTrackingRefreshRate;
    }

    public Boolean getSpeedAlertsEnabled() {
        return this.speedAlertsEnabled;
    }

    public void setSpeedAlertsEnabled(Boolean speedAlertsEnabled) {
        this.speedAlertsEnabled = speedAlertsEnabled;
    }

    public Long getTrackerFK() {
        return this.trackerFK;
    }

    public void setTrackerFK(Long trackerFK) {
        this.trackerFK = trackerFK;
    }

    /** To-one relationship, resolved on first access. */
    public Tracker getTracker() {
        // The cached tracker is reused only while trackerFK equals the key it was loaded for; for
        // example, after setTrackerFK(7) on an entity whose tracker was loaded for key 5, the next
        // call reloads.
        Long __key = this.trackerFK;
        if (tracker__resolvedKey == null
                || !tracker__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // Resolving needs a session; a detached entity that has not resolved yet throws even
            // when trackerFK is null.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TrackerDao targetDao = daoSession.getTrackerDao();
            // The load runs outside the lock; only the two cache fields are updated together under
            // it.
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
            // Setting the resolved key along with the foreign key makes the given tracker current,
            // so getTracker returns it without a load; a null tracker clears the foreign key.
            trackerFK = tracker == null ? null : tracker.getId();
            tracker__resolvedKey = trackerFK;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession with a non-null session.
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

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh throw again.
        myDao = daoSession != null ? daoSession.getMiscAlertSettingsDao() : null;
    }


}
