/*
 * Holds one preset's settings in its own JSON object: alert flags, refresh interval, key, label,
 * name, an enabled flag, and nested battery and speed alert dictionaries. Both constructors copy
 * their input, so a preset read from TrackerDataSettings can be edited freely and is saved only
 * through updateTrackerPreset, which reparses toJSONString. The static helpers inherited from the
 * base class supply defaults for missing keys.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerPreset extends TrackerDataSettings {
    /**
     * Separate from the base class's m_dataObject, which the implicit super() call creates and
     * which the overridden methods here never touch.
     */
    JSONObject presetJSON = null;

    /**
     * When the string does not parse, the exception is printed and presetJSON stays null.
     */
    public TrackerPreset(String jsonString) {
        try {
            presetJSON = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TrackerPreset(JSONObject jsonObject) {
        try {
            // Round-tripping through a string makes an independent copy, so edits to this preset
            // do not alter the array element it came from.
            presetJSON = new JSONObject(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setId(String id) {
        setString(presetJSON, KEY_ID, id);
    }

    public String getId() {
        return getString(presetJSON, KEY_ID);
    }

    /**
     * Sets a boolean under any caller-chosen key, for example one of the public alert key
     * constants.
     */
    public void setEnabled(String key, boolean enable) {
        setBoolean(presetJSON, key, enable);
    }

    public boolean isEnabled(String key) {
        return getBoolean(presetJSON, key);
    }

    public boolean isBatteryAlertEnabled() {
        return getBoolean(presetJSON, KEY_BATTERY_ALERT_ENABLED);
    }

    public void setEnableBatteryAlert(boolean enable) {
        setBoolean(presetJSON, KEY_BATTERY_ALERT_ENABLED, enable);
    }

    public boolean isSpeedAlertEnabled() {
        return getBoolean(presetJSON, KEY_SPEED_ALERT_ENABLED);
    }

    public void setEnableSpeedAlert(boolean enable) {
        setBoolean(presetJSON, KEY_SPEED_ALERT_ENABLED, enable);
    }

    public void setEnableGeofenceAlert(boolean enable) {
        setBoolean(presetJSON, KEY_GEOFENCE_ALERT_ENABLED, enable);
    }

    public boolean isGPSAlertEnabled() {
        return getBoolean(presetJSON, KEY_GPS_ALERT_ENABLED);
    }

    public void setEnableGPSAlert(boolean enable) {
        setBoolean(presetJSON, KEY_GPS_ALERT_ENABLED, enable);
    }

    public boolean isRealTimeTrackingEnabled() {
        return getBoolean(presetJSON, KEY_REAL_TIME_TRACKING_ENABLED);
    }

    public void setEnableRealTimeTracking(boolean enable) {
        setBoolean(presetJSON, KEY_REAL_TIME_TRACKING_ENABLED, enable);
    }

    /**
     * Stored as a double; getRefreshInterval returns 0 when it was never set.
     */
    public void setRefreshInterval(double interval) {
        setDouble(presetJSON, KEY_REFRESH_INTERVAL, interval);
    }

    public double getRefreshInterval() {
        return getDouble(presetJSON, KEY_REFRESH_INTERVAL);
    }

    /**
     * Returns a dictionary built from a copy of the nested battery object, or null when the preset
     * has none.
     */
    public BatteryDictionary getBatteryAlerts() {
        JSONObject jsonObject = getJSONObject(presetJSON, KEY_BATTERY_ALERTS);
        BatteryDictionary batteryDictionary = null;

        if (jsonObject != null) {
            batteryDictionary = new BatteryDictionary(jsonObject.toString());
        }

        return batteryDictionary;
    }

    /**
     * Stores a parsed copy of the dictionary's JSON, so later edits to the dictionary are not
     * reflected. If parsing fails, the previous value stays.
     */
    public void setBatteryAlerts(BatteryDictionary dictionary) {
        try {
            JSONObject jsonObject = new JSONObject(dictionary.toJSONString());
            setJSONObject(presetJSON, KEY_BATTERY_ALERTS, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SpeedDictionary getSpeedAlerts() {
        JSONObject jsonObject = getJSONObject(presetJSON, KEY_SPEED_ALERTS);
        SpeedDictionary speedDictionary = null;

        if (jsonObject != null) {
            speedDictionary = new SpeedDictionary(jsonObject.toString());
        }

        return speedDictionary;
    }

    public void setSpeedAlerts(SpeedDictionary speedDictionary) {
        try {
            JSONObject jsonObject = new JSONObject(speedDictionary.toJSONString());
            setJSONObject(presetJSON, KEY_SPEED_ALERTS, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Battery: ").append(isBatteryAlertEnabled()).append(NEW_LINE);
        buffer.append("Speed: ").append(isSpeedAlertEnabled()).append(NEW_LINE);
        buffer.append("GPS: ").append(isGPSAlertEnabled()).append(NEW_LINE);
        buffer.append("Real time tracking: ").append(isRealTimeTrackingEnabled()).append(NEW_LINE);
        buffer.append("Refresh interval: ").append(getRefreshInterval());

        return buffer.toString();
    }

    /**
     * Overridden so serialization and reparsing use this preset's data rather than the base
     * object.
     */
    @Override
    public String toJSONString() {
        return presetJSON.toString();
    }

    /**
     * Returns the live backing object, so changes to it change this preset directly.
     */
    public JSONObject getJSONObject() {
        return presetJSON;
    }

    /**
     * The key updateTrackerPreset and getTrackerPreset match on; initPresets sets it to the
     * preset's position.
     */
    public String getKey() {
        return getString(presetJSON, KEY);
    }

    public void setKey(String key) {
        setString(presetJSON, KEY, key);
    }

    public void setLabel(String label) {
        setString(presetJSON, KEY_LABEL, label);
    }

    public String getLabel() {
        return getString(presetJSON, KEY_LABEL);
    }

    /**
     * Overridden to read from presetJSON; the matching writer is setPresetName, because the
     * inherited setName writes to the base object.
     */
    @Override
    public String getName() {
        return getString(presetJSON, KEY_NAME);
    }

    public void setPresetName(String name) {
        setString(presetJSON, KEY_NAME, name);
    }

    /**
     * Returns false when the flag is missing. updateTrackerPreset clears it on every preset except
     * the one it replaces.
     */
    public boolean isEnabled() {
        return getBoolean(presetJSON, KEY_ENABLED);
    }

    public void setEnabled(boolean enabled) {
        setBoolean(presetJSON, KEY_ENABLED, enabled);
    }

}
