/*
 * Holds a tracker's state as a greenDAO entity and converts it to and from the server's JSON form.
 * The JSON constructor reads identity, status and device fields, then applyTrackerSettings fills
 * the speed and battery alert lists and a parsed MiscAlertSettings; toJsonObject writes most of
 * these back, with the status and settings sections each optional. Related geofence schedules,
 * alert lists, notifications and the misc settings row load lazily through the DaoSession given to
 * __setDaoSession. A lazy getter that has to query, and delete, update or refresh, throws
 * DaoException while no session is attached. Timestamps are held in milliseconds but exchanged in
 * JSON as whole seconds.
 */
package com.pellenex.trax.core.data.model;

import android.util.Base64;
import android.util.Log;

import com.pellenex.trax.utils.WTSUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {

    /**
     * Primary key; each to-many getter passes it to its query to select the rows that belong to
     * this tracker.
     */
    private Long id;
    private float latitude;
    private float longitude;
    private float speed;
    private float batteryLevel;
    private float radius;
    private String type;
    private String trackerID;
    private String name;
    private float batteryLifeRemaining;
    /**
     * Milliseconds, converted by the JSON constructor from a seconds value.
     */
    private long locationLastUpdated;
    private boolean isGPSAvailable;
    private boolean pending;
    private boolean shared;
    private String state;
    /**
     * Milliseconds; toJsonObject divides by 1000 to send seconds again.
     */
    private long dateRequested;
    /**
     * Filled from JSON with optInt, so a missing key gives 0 rather than null.
     */
    private Integer capabilities;
    private Integer expiresInDays;
    private String firmwareVersion;
    private byte[] photo;
    private String colorString;
    /**
     * Device-only settings: the JSON constructor leaves these null for trackers whose type is
     * phone.
     */
    private Integer updateFrequency;
    private Integer timeToSleep;
    private Integer timeOuts;
    private Integer bandSelection;
    private Boolean buffering;
    private String settingsPresetsID;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient TrackerDao myDao;

    /**
     * The foreign key, the key the cached object was last resolved for, and the cached object work
     * together: getMiscAlertSettings trusts the cache only while the first two are equal.
     */
    private Long miscAlertSettingsFK;
    private transient Long miscAlertSettings__resolvedKey;
    private MiscAlertSettings miscAlertSettings = null;


    /**
     * Lazy to-many caches where null means not loaded yet. applyTrackerSettings and the setters
     * can fill the alert lists directly, and a filled list is returned without any query.
     */
    private List<TrackerGeofenceSchedule> trackerGeofenceSchedules;

    private List<BatteryAlertSettings> batteryAlertSettings;

    private List<SpeedAlertSettings> speedAlertSettings;

    private List<Notification> notifications;
    /**
     * Misc settings parsed from JSON, kept apart from the related row; toJsonObject falls back to
     * it when no related row is available.
     */
    private MiscAlertSettings tempMiscAlertSettings;

    public Tracker() {
    }

    public Tracker(Long id) {
        this.id = id;
    }

    /**
     * Sets every column field but no relation cache, so related objects and lists load on first
     * access.
     */
    public Tracker(Long id, float batteryLevel, float batteryLifeRemaining, float latitude, float longitude, float radius, String colorString, String name, Integer updateFrequency, Integer timeToSleep, Integer timeOuts, Integer bandSelection, Boolean buffering, byte[] photo, String settingsPresetsID, float speed, String trackerID, boolean pending, boolean shared, long dateRequested, String type, long locationLastUpdated, boolean isGPSAvailable, String firmwareVersion, String state, Integer capabilities, Integer expiresInDays, Long miscAlertSettingsFK) {
        this.id = id;
        this.batteryLevel = batteryLevel;
        this.batteryLifeRemaining = batteryLifeRemaining;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.colorString = colorString;
        this.name = name;

        this.updateFrequency = updateFrequency;
        this.timeToSleep = timeToSleep;
        this.timeOuts = timeOuts;
        this.bandSelection = bandSelection;
        this.buffering = buffering;
        this.photo = photo;
        this.settingsPresetsID = settingsPresetsID;

        this.speed = speed;
        this.trackerID = trackerID;
        this.pending = pending;
        this.shared = shared;
        this.dateRequested = dateRequested;
        this.type = type;
        this.locationLastUpdated = locationLastUpdated;
        this.isGPSAvailable = isGPSAvailable;
        this.firmwareVersion = firmwareVersion;
        this.state = state;
        this.capabilities = capabilities;
        this.expiresInDays = expiresInDays;
        this.miscAlertSettingsFK = miscAlertSettingsFK;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public float getBatteryLifeRemaining() {
        return batteryLifeRemaining;
    }

    public void setBatteryLifeRemaining(float batteryLifeRemaining) {
        this.batteryLifeRemaining = batteryLifeRemaining;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUpdateFrequency() {
        return updateFrequency;
    }

    public void setUpdateFrequency(Integer updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    public Integer getTimeToSleep() {
        return timeToSleep;
    }

    public void setTimeToSleep(Integer timeToSleep) {
        this.timeToSleep = timeToSleep;
    }

    public Integer getTimeOuts() {
        return timeOuts;
    }

    public void setTimeOuts(Integer timeOuts) {
        this.timeOuts = timeOuts;
    }

    public Integer getBandSelection() {
        return bandSelection;
    }

    public void setBandSelection(Integer bandSelection) {
        this.bandSelection = bandSelection;
    }

    public Boolean getBuffering() {
        return buffering;
    }

    public void setBuffering(Boolean buffering) {
        this.buffering = buffering;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getSettingsPresetsID() {
        return settingsPresetsID;
    }

    public void setSettingsPresetsID(String settingsPresetsID) {
        this.settingsPresetsID = settingsPresetsID;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getTrackerID() {
        return trackerID;
    }

    public void setTrackerID(String trackerID) {
        this.trackerID = trackerID;
    }

    public boolean getPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean getShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public long getDateRequested() {
        return dateRequested;
    }

    public void setDateRequested(long dateRequested) {
        this.dateRequested = dateRequested;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLocationLastUpdated() {
        return locationLastUpdated;
    }

    public void setLocationLastUpdated(long locationLastUpdated) {
        this.locationLastUpdated = locationLastUpdated;
    }

    public boolean getIsGPSAvailable() {
        return isGPSAvailable;
    }

    public void setIsGPSAvailable(boolean isGPSAvailable) {
        this.isGPSAvailable = isGPSAvailable;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Integer capabilities) {
        this.capabilities = capabilities;
    }

    public Integer getExpiresInDays() {
        return expiresInDays;
    }

    public void setExpiresInDays(Integer expiresInDays) {
        this.expiresInDays = expiresInDays;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public MiscAlertSettings getMiscAlertSettings() {
        // The cache is reused only if it was resolved for the current key: with resolved key 5 and
        // the key later changed to 7, this goes back to the database.
        Long __key = this.miscAlertSettingsFK;
        if (miscAlertSettings__resolvedKey == null
                || !miscAlertSettings__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MiscAlertSettingsDao targetDao = daoSession.getMiscAlertSettingsDao();
            // The load happens outside the lock; the object and the key it belongs to are then
            // stored together inside it.
            MiscAlertSettings miscAlertSettingsNew = targetDao.load(__key);
            synchronized (this) {
                miscAlertSettings = miscAlertSettingsNew;
                miscAlertSettings__resolvedKey = __key;
            }
        }
        return miscAlertSettings;
    }

    public void setMiscAlertSettings(MiscAlertSettings miscAlertSettings) {
        synchronized (this) {
            this.miscAlertSettings = miscAlertSettings;
            // The key comes from the object's id, so an object with no id yet leaves both keys
            // null, and the next get calls load with a null key instead of returning the object
            // set here.
            miscAlertSettingsFK = miscAlertSettings == null ? null : miscAlertSettings.getId();
            miscAlertSettings__resolvedKey = miscAlertSettingsFK;
        }
    }

    public Long getMiscAlertSettingsFK() {
        return miscAlertSettingsFK;
    }

    public void setMiscAlertSettingsFK(Long miscAlertSettingsFK) {
        // Only the key changes; the cached object stays until the next getMiscAlertSettings sees
        // the mismatch and reloads.
        this.miscAlertSettingsFK = miscAlertSettingsFK;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<TrackerGeofenceSchedule> getTrackerGeofenceSchedules() {
        if (trackerGeofenceSchedules == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TrackerGeofenceScheduleDao targetDao = daoSession.getTrackerGeofenceScheduleDao();
            List<TrackerGeofenceSchedule> trackerGeofenceSchedulesNew = targetDao._queryTracker_TrackerGeofenceSchedules(id);
            // The query ran outside the lock and the field is checked again here, so when two
            // threads race the first stored list wins and the other result is dropped.
            synchronized (this) {
                if (trackerGeofenceSchedules == null) {
                    trackerGeofenceSchedules = trackerGeofenceSchedulesNew;
                }
            }
        }
        return trackerGeofenceSchedules;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetTrackerGeofenceSchedules() {
        // Only clears the cache; lists already returned to callers keep their contents.
        trackerGeofenceSchedules = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<BatteryAlertSettings> getBatteryAlertSettings() {
        if (batteryAlertSettings == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BatteryAlertSettingsDao targetDao = daoSession.getBatteryAlertSettingsDao();
            // Same pattern as the schedules; a list set by applyTrackerSettings or
            // setBatteryAlertSettings is returned without running this query.
            List<BatteryAlertSettings> batteryAlertSettingsNew = targetDao._queryTracker_BatteryAlertSettings(id);
            synchronized (this) {
                if (batteryAlertSettings == null) {
                    batteryAlertSettings = batteryAlertSettingsNew;
                }
            }
        }
        return batteryAlertSettings;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetBatteryAlertSettings() {
        batteryAlertSettings = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<SpeedAlertSettings> getSpeedAlertSettings() {
        if (speedAlertSettings == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SpeedAlertSettingsDao targetDao = daoSession.getSpeedAlertSettingsDao();
            // Same pattern; a list set by applyTrackerSettings or setSpeedAlertSettings skips this
            // query.
            List<SpeedAlertSettings> speedAlertSettingsNew = targetDao._queryTracker_SpeedAlertSettings(id);
            synchronized (this) {
                if (speedAlertSettings == null) {
                    speedAlertSettings = speedAlertSettingsNew;
                }
            }
        }
        return speedAlertSettings;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSpeedAlertSettings() {
        speedAlertSettings = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Notification> getNotifications() {
        if (notifications == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NotificationDao targetDao = daoSession.getNotificationDao();
            // Same lazy pattern; nothing here fills this list, so a detached tracker always throws
            // on first access.
            List<Notification> notificationsNew = targetDao._queryTracker_Notifications(id);
            synchronized (this) {
                if (notifications == null) {
                    notifications = notificationsNew;
                }
            }
        }
        return notifications;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetNotifications() {
        notifications = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession, so a tracker built from JSON fails here until it
        // is attached.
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

    /**
     * Builds a tracker from its JSON representation.
     */
    public Tracker(JSONObject jObject) throws JSONException {
        // optDouble gives NaN for a missing or non-numeric value and the float cast keeps it;
        // toJsonObject later leaves such status values out.
        latitude = (float) jObject.optDouble(TRACKER_LATITUDE);
        longitude = (float) jObject.optDouble(TRACKER_LONGITUDE);

        speed = (float) jObject.optDouble(TRACKER_SPEED);
        batteryLevel = (float) jObject.optDouble(TRACKER_BATTERYLEVEL);
        radius = (float) jObject.optDouble(TRACKER_RADIUS);
        //Missing or zero radius falls back to the default
        if (Float.isNaN(radius) || radius == 0)
            radius = 15f;
        batteryLifeRemaining = (float) jObject.optDouble(TRACKER_BATTERYLEFT);
        // Flags arrive as integers: any non-zero value is true, and a missing key reads as 0, so
        // false.
        pending = jObject.optInt(TRACKER_PENDING) != 0;
        shared = jObject.optInt(TRACKER_SHARED) != 0;
        // The cast applies before the multiplication, so fractional seconds are dropped first:
        // 1500.9 becomes 1500, then 1500000 ms.
        locationLastUpdated = (long) jObject.optDouble(TrackerLocationLastUpdated, 0) * 1000;
        isGPSAvailable = jObject.optInt(TrackerIsGPSAvailable, 0) != 0;
        // optString returns an empty string for a missing key, so these text fields are empty
        // rather than null.
        trackerID = jObject.optString(TRACKER_ID);
        name = jObject.optString(TRACKER_NAME);
        state = jObject.optString(STATE);
        capabilities = jObject.optInt(CAPABILITIES);
        expiresInDays = jObject.optInt(EXPIRES_IN_DAYS);
        dateRequested = (long) jObject.optDouble(TRACKER_DATE_REQUESTED, 0) * 1000;
        type = jObject.optString(TrackerType);

        // getPhotoFromJson returns null for an empty value, so a tracker without a photo keeps
        // photo null.
        String tempPhoto = jObject.optString(TRACKER_PHOTO);
        if (tempPhoto != null) {
            photo = getPhotoFromJson(tempPhoto);
        }

        //Preset Picker Specifics
        colorString = jObject.optString(TRACKER_COLOR);
        // An empty colour, including a missing key, falls back to the fixed default.
        if (colorString.length() == 0)
            colorString = "#FF9326";

        // type is a string here because optString never returns null, so any value other than
        // phone, even an empty one, takes this branch.
        if (!type.equals(TrackerTypePhone)) {
            //Most settings aren't applicable to a phone
            buffering = jObject.optBoolean(BUFFERING);
            updateFrequency = jObject.optInt(UPDATE_FREQUENCY);
            // Unlike the optional reads above, getInt throws JSONException for a missing or
            // non-numeric key, which aborts the whole constructor.
            timeOuts = jObject.getInt(TIME_OUTS);
            timeToSleep = jObject.getInt(TIME_TO_SLEEP);
        }

        firmwareVersion = jObject.optString(TrackerFirmware);

        // Runs last and absorbs its own JSON errors, so missing settings never abort parsing; it
        // also sets capabilities again from the same key.
        applyTrackerSettings(jObject);
    }

    /**
     * A value starting with http: or https:, matched case-sensitively, is fetched with
     * downloadImageWithHttp; anything else is decoded as Base64. An IllegalArgumentException,
     * which Base64.decode raises for malformed input, is logged and the method returns null.
     */
    public byte[] getPhotoFromJson(String photoJsonValue) {
        byte[] b = null;
        if (photoJsonValue == null || photoJsonValue.isEmpty()) return b;
        try {
            if (photoJsonValue.startsWith("http:") || photoJsonValue.startsWith("https:"))
                b = downloadImageWithHttp(photoJsonValue);
            else
                b = decodeBase64Image(photoJsonValue);
        } catch (IllegalArgumentException ex) {
            Log.d("TrackerPhoto", "Failed with image" + ex.getMessage());
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Protected, so a subclass can replace the download or the decoding step.
     */
    protected byte[] downloadImageWithHttp(String url) {
        return WTSUtils.downloadImage(url);
    }

    protected byte[] decodeBase64Image(String base64) {
        return Base64.decode(base64.getBytes(), Base64.DEFAULT);
    }

    public void applyTrackerSettings(JSONObject jObject) throws JSONException {
        try {
            // A missing settings object throws here, and the catch at the end leaves everything
            // unchanged.
            JSONObject sObject = jObject.getJSONObject(TRACKER_SETTINGS);
            settingsPresetsID = sObject.optString(TRACKER_PRESET_ID);

            // When the array is present the cached list is replaced, even by an empty one, and the
            // getter then returns it without querying.
            JSONArray speedAlerts = sObject.optJSONArray(TRACKER_SETTING_SPEED);
            if (speedAlerts != null) {
                speedAlertSettings = new ArrayList<>();
                for (int cnt = 0; cnt < speedAlerts.length(); cnt++) {
                    JSONObject alert = speedAlerts.getJSONObject(cnt);
                    // A malformed entry is skipped, but a non-object element makes getJSONObject
                    // above throw, which abandons the rest of the settings.
                    try {
                        speedAlertSettings.add(new SpeedAlertSettings(alert.toString()));
                    } catch (JSONException e) {//absorb
                    }
                }
            }
            JSONArray battAlerts = sObject.optJSONArray(TRACKER_SETTING_BATTERY);
            if (battAlerts != null) {
                batteryAlertSettings = new ArrayList<>();
                for (int cnt = 0; cnt < battAlerts.length(); cnt++) {
                    JSONObject alert = battAlerts.getJSONObject(cnt);
                    try {
                        batteryAlertSettings.add(new BatteryAlertSettings(alert.toString()));
                    } catch (JSONException e) {//absorb
                    }
                }
            }

            //Misc Settings
            MiscAlertSettings miscAlert = new MiscAlertSettings();
            // All six keys are required: the first missing one jumps to the catch, so
            // tempMiscAlertSettings is set only when every value is present, while the preset ID
            // and lists already applied stay in place.
            miscAlert.setBatteryAlertsEnabled(sObject.getBoolean("battery_enabled"));
            miscAlert.setGeofenceAlertsEnabled(sObject.getBoolean("geofence_enabled"));
            miscAlert.setGpsSignalAlertEnabled(sObject.getBoolean("gps_enabled"));
            miscAlert.setRealTimeTrackingEnabled(sObject.getBoolean("realtime_enabled"));
            miscAlert.setSpeedAlertsEnabled(sObject.getBoolean("speed_enabled"));
            miscAlert.setRealTimeTrackingRefreshRate((float) sObject.getDouble("refresh_interval"));
            // Same value the constructor already stored; optInt gives 0 when the key is absent.
            setCapabilities(jObject.optInt(CAPABILITIES));

            tempMiscAlertSettings = miscAlert;
        } catch (JSONException e) {
            //absorb the issue, settings missing or incomplete
        }
    }

    /**
     * Includes both status and settings, so the settings rules in the method below apply.
     */
    public JSONObject toJsonObject() throws JSONException {
        return toJsonObject(true, true);
    }

    public JSONObject toJsonObject(boolean addStatus, boolean addSettings) throws JSONException {

        JSONObject jObject = new JSONObject();
        jObject.put(TRACKER_ID, trackerID);
        jObject.put(TRACKER_NAME, name);
        // Integer division back to seconds: 1500999 ms becomes 1500.
        jObject.put(TRACKER_DATE_REQUESTED, dateRequested / 1000);

        //This part is Tracker device specific
        jObject.put(BUFFERING, buffering);
        // Android's JSONObject.put with a null value removes the key, so for phone trackers, whose
        // device fields stay null, these keys are left out.
        jObject.put(TIME_OUTS, timeOuts);
        jObject.put(TIME_TO_SLEEP, timeToSleep);
        jObject.put(UPDATE_FREQUENCY, updateFrequency);

        //Fixed band values
        ArrayList<Integer> bands = new ArrayList<>();
        // The bandSelection field is not consulted; every tracker sends these same two values.
        bands.add(850);
        bands.add(900);
        jObject.put(BAND_SELECTION, new JSONArray(bands));

        try {
            // If encoding throws, an empty photo string is sent so the rest of the object is still
            // built.
            jObject.put(TRACKER_PHOTO, Base64.encodeToString(photo, Base64.DEFAULT));
        } catch (Exception ex) {
            jObject.put(TRACKER_PHOTO, "");
        }
        jObject.put(TRACKER_COLOR, colorString);

        if (addStatus) {
            // JSONObject.put rejects NaN with JSONException. A tracker parsed from JSON without
            // latitude, longitude, speed or battery values holds NaN here, so those keys are
            // omitted.
            if (!Float.isNaN(latitude)) jObject.put(TRACKER_LATITUDE, latitude);
            if (!Float.isNaN(longitude)) jObject.put(TRACKER_LONGITUDE, longitude);
            if (!Float.isNaN(speed)) jObject.put(TRACKER_SPEED, speed);
            if (!Float.isNaN(batteryLevel)) jObject.put(TRACKER_BATTERYLEVEL, batteryLevel);
            if (!Float.isNaN(batteryLifeRemaining)) jObject.put(TRACKER_BATTERYLEFT, batteryLifeRemaining);
            // Written as 1 or 0, matching how the constructor reads them.
            jObject.put(TRACKER_PENDING, pending ? 1 : 0);
            jObject.put(TRACKER_SHARED, shared ? 1 : 0);
        }

        if (addSettings) {
            JSONObject sObject = new JSONObject();


            // On a detached tracker this getter throws DaoException unless the list was already
            // set, so serializing a detached tracker with settings needs both alert lists filled
            // first by applyTrackerSettings or the setters.
            List<SpeedAlertSettings> speedAlerts = getSpeedAlertSettings();
            if (speedAlerts != null) {
                JSONArray speedJsonArray = new JSONArray();
                for (SpeedAlertSettings speedAlert : speedAlerts) {
                    speedJsonArray.put(new JSONObject(speedAlert.toJsonString()));
                }
                sObject.put(TRACKER_SETTING_SPEED, speedJsonArray);
            }

            List<BatteryAlertSettings> battAlerts = getBatteryAlertSettings();
            if (battAlerts != null) {
                JSONArray battJsonArray = new JSONArray();
                for (BatteryAlertSettings battAlert : battAlerts) {
                    battJsonArray.put(new JSONObject(battAlert.toJsonString()));
                }
                sObject.put(TRACKER_SETTING_BATTERY, battJsonArray);
            }


            // The relation is consulted only with a session attached, since getMiscAlertSettings
            // would otherwise throw; a detached tracker, or one with no related row, uses the
            // settings parsed from JSON, and with neither the misc keys are left out.
            MiscAlertSettings miscAlert = null;
            if (daoSession != null)
                miscAlert = getMiscAlertSettings();
            if (miscAlert == null)//fall back to the settings parsed from JSON
                miscAlert = getTempMiscAlertSettings();
            if (miscAlert != null) {
                sObject.put("battery_enabled", miscAlert.getBatteryAlertsEnabled());
                // The stored geofence flag is not read; the key always goes out as true.
                sObject.put("geofence_enabled", true);//default value to true
                sObject.put("gps_enabled", miscAlert.getGpsSignalAlertEnabled());
                sObject.put("realtime_enabled", miscAlert.getRealTimeTrackingEnabled());
                sObject.put("speed_enabled", miscAlert.getSpeedAlertsEnabled());
                sObject.put("refresh_interval", miscAlert.getRealTimeTrackingRefreshRate());
            }
            // A null preset ID leaves this key out, as put with null removes it.
            sObject.put(TRACKER_PRESET_ID, settingsPresetsID);
            // capabilities goes at the top level, not inside the settings object, and only when
            // addSettings is true.
            jObject.put(CAPABILITIES, capabilities);
            jObject.put(TRACKER_SETTINGS, sObject);
        }

        return jObject;
    }

    public MiscAlertSettings getTempMiscAlertSettings() {
        return tempMiscAlertSettings;
    }

    /**
     * Lets misc settings be supplied for serialization without an attached session.
     */
    public void setTempMiscAlertSettings(MiscAlertSettings tempMiscAlertSettings) {
        this.tempMiscAlertSettings = tempMiscAlertSettings;
    }


    public void setBatteryAlertSettings(List<BatteryAlertSettings> batteryAlertSettings) {
        // Replaces the lazy cache directly; nothing is persisted, and the getter then returns this
        // list without querying.
        this.batteryAlertSettings = batteryAlertSettings;
    }


    public void setSpeedAlertSettings(List<SpeedAlertSettings> speedAlertSettings) {
        // Same as the battery setter: the list becomes the cache and is not written to the
        // database.
        this.speedAlertSettings = speedAlertSettings;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, and persistence calls and lazy
        // getters that must query then throw DaoException.
        myDao = daoSession != null ? daoSession.getTrackerDao() : null;
    }


    /**
     * JSON keys shared by the parsing constructor, applyTrackerSettings and toJsonObject.
     */
    public static final String BAND_SELECTION = "bands";
    public static final String BUFFERING = "buffering";
    public static final String TIME_OUTS = "time_out";
    public static final String TIME_TO_SLEEP = "time_to_sleep";
    public static final String UPDATE_FREQUENCY = "update_frequency";

    //Preset Picker
    public static final String TRACKER_PRESET_ID = "preset_id";

    public static final String TRACKER_LATITUDE = "latitude";
    public static final String TRACKER_LONGITUDE = "longitude";

    public static final String TRACKER_SPEED = "speed";
    public static final String TRACKER_BATTERYLEVEL = "battery_level";
    public static final String TRACKER_RADIUS = "radius";
    public static final String TRACKER_COLOR = "pin_color";
    public static final String TRACKER_NAME = "name";

    public static final String TRACKER_BATTERYLEFT = "battery_left";
    public static final String TRACKER_PENDING = "is_pending";
    public static final String TRACKER_SHARED = "is_shared";
    public static final String TRACKER_ID = "tracker_id";
    public static final String STATE = "state";
    public static final String CAPABILITIES = "capabilities";
    public static final String EXPIRES_IN_DAYS = "expires_in_days";

    public static final String TRACKER_DATE_REQUESTED = "date_requested";
    public static final String TRACKER_HISTORY_DATE = "date_created";
    public static final String TRACKER_HISTORY_DURATION = "duration";

    public static final String TrackerType = "type";
    public static final String TRACKER_PHOTO = "photo";
    public static final String TrackerIsGPSAvailable = "gps_signal";
    public static final String TrackerLocationLastUpdated = "last_updated";
    public static final String TrackerFirmware = "firmware";

    public static final String TrackerTypeDevice = "device";
    public static final String TrackerTypePhone = "phone";

    //Tracker Settings
    public static final String TRACKER_SETTINGS = "settings";
    /**
     * Same text as TRACKER_SPEED without a clash, since this one is read inside the settings
     * object and the other at the top level.
     */
    public static final String TRACKER_SETTING_SPEED = "speed";
    public static final String TRACKER_SETTING_BATTERY = "battery";
    public static final String TRACKER_SETTING_GEOFENCE = "geofence";
    public static final String TRACKER_SETTING_MISC = "misc";

}
