/*
 * Stores a tracker's settings (name, id, color, photo, settings preset id) and its list of presets
 * in one JSON object, and serializes that object back to a string. Presets live in a JSON array;
 * they are handed out as TrackerPreset copies and written back through updateTrackerPreset or
 * rebuilt wholesale by initPresets. The static helpers wrap org.json reads and writes for this
 * class and TrackerPreset. They print any JSONException instead of throwing it and return false, 0
 * or null when a key is missing or unreadable.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the basic getters and setters for the tracker data settings,
 * backed by a JSON object.
 */
public class TrackerDataSettings {
    /**
     * Value that identifies a preset inside the presets array. updateTrackerPreset and
     * getTrackerPreset compare it exactly, while JSONArrayContains ignores case.
     */
    protected static final String KEY = "key";
    protected static final String KEY_LABEL = "label";

    protected static final String KEY_DESCR = "descr";
    protected static final String KEY_SUB_DESCR = "sub_descr";
    protected static final String KEY_ID = "id";
    protected static final String NEW_LINE = "\n";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_PRESET_ID = "preset_id";
    protected static final String KEY_DATA_TYPE = "data_type";
    protected static final String KEY_COLOR = "color";
    protected static final String KEY_PHOTO = "photo";
    /**
     * Per-preset flag that updateTrackerPreset sets to false on every entry except the one being
     * replaced.
     */
    protected static final String KEY_ENABLED = "enabled";
    public static final String KEY_SPEED_ALERT_ENABLED = "speedAlertEnabled";
    public static final String KEY_GEOFENCE_ALERT_ENABLED = "geofenceAlertEnabled";
    public static final String KEY_BATTERY_ALERT_ENABLED = "batteryAlertEnabled";
    public static final String KEY_GPS_ALERT_ENABLED = "gpsSignalEnabled";
    public static final String KEY_REAL_TIME_TRACKING_ENABLED = "realTimeTrackingEnabled";
    public static final String KEY_REFRESH_INTERVAL = "refreshInterval";
    public static final String KEY_POSITION_REPORTING_ENABLED = "positionReportingEnabled";


    // preset to tracker tags
    protected static final String KEY_SETTINGS_PRESET_ID = "settingsPresetId";
    /**
     * Name of the array of preset objects kept inside m_dataObject.
     */
    protected static final String KEY_TRACKER_PRESETS = "trackers";

    // battery alert tags
    protected static final String KEY_BATTERY_ALERTS = "batteryAlerts";
    protected static final String KEY_BATTERY_HALF_FULL = "halfFull";
    protected static final String KEY_BATTERY_LOW = "low";
    protected static final String KEY_BATTERY_CRIT_LOW = "criticallyLow";
    protected static final String KEY_BATTERY_SHUTDOWN_WARNING = "shutdownWarning";

    // speed alert tags
    protected static final String KEY_SPEED_ALERTS = "speedAlerts";
    protected static final String KEY_SPEED_ALERT_EXCEEDS_LIMIT = "exceedsSpeedLimit";
    protected static final String KEY_SPEED_ALERT_BELOW_LIMIT = "belowSpeedLimit";

    // geofence data
    protected static final String KEY_GEOFENCE_ALERTS = "geofenceAlert";
    protected static final String KEY_GEOFENCE_ID = "geofenceId";
    protected static final String KEY_GEOFENCE_NOTIFY_ENTRY = "notifyEntry";
    protected static final String KEY_GEOFENCE_NOTIFY_EXIT = "notifyExit";
    protected static final String KEY_GEOFENCE_NOTIFY_ENTRY_SOUND = "notifyEntrySound";
    protected static final String KEY_GEOFENCE_NOTIFY_EXIT_SOUND = "notifyExitSound";

    // values
    protected static final String KEY_VALUE = "value";
    protected static final String KEY_TITLE = "title";

    protected static final String KEY_DICTIONARIES = "dictionaries";

    /**
     * Single backing store for every tracker-level getter and setter; toJSONString serializes it
     * as is.
     */
    private JSONObject m_dataObject = null;

    public TrackerDataSettings() {
        m_dataObject = new JSONObject();
    }

    /**
     * Inits tracker data from a json string
     *
     * @param data rep of tracker data
     */
    public TrackerDataSettings(String data) throws JSONException {
        // Unlike the helpers below, a parse failure here propagates to the caller instead of being
        // printed.
        m_dataObject = new JSONObject(data);
    }

    /**
     * Converts the tracker settings into readable string
     *
     * @return Readable settings
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Name: ").append(getName()).append(NEW_LINE);
        buffer.append("Tracker ID: ").append(getTrackerId()).append(NEW_LINE);
        buffer.append("Color: ").append(getColor()).append(NEW_LINE);
        buffer.append(">>> Presets").append(NEW_LINE);
        // getTrackerPresets returns null when no presets array is stored, so the section then
        // stays empty under its header.
        List<TrackerPreset> presets = getTrackerPresets();
        if (presets != null) {
            for (TrackerPreset preset : presets) {
                buffer.append("   **********").append(NEW_LINE);
                buffer.append("Key: ").append(preset.getKey()).append(NEW_LINE);
                buffer.append("Label: ").append(preset.getLabel()).append(NEW_LINE);
                buffer.append("Battery: ").append(preset.isBatteryAlertEnabled()).append(NEW_LINE);
                buffer.append("Speed: ").append(preset.isSpeedAlertEnabled()).append(NEW_LINE);
                buffer.append("GPS: ").append(preset.isGPSAlertEnabled()).append(NEW_LINE);
                buffer.append("Real time tracking: ").append(preset.isRealTimeTrackingEnabled()).append(NEW_LINE);
                buffer.append("Refresh interval: ").append(preset.getRefreshInterval()).append(NEW_LINE);
            }
        }

        return buffer.toString();
    }

    public String toJSONString() {
        return m_dataObject.toString();
    }

    public void setName(String name) {
        setString(m_dataObject, KEY_NAME, name);
    }

    public String getName() {
        return getString(m_dataObject, KEY_NAME);
    }

    public void setTrackerId(String id) {
        setString(m_dataObject, KEY_ID, id);
    }

    public String getTrackerId() {
        return getString(m_dataObject, KEY_ID);
    }

    /**
     * Stored as a JSON number; getColor returns 0 when no color has been set.
     */
    public void setColor(int color) {
        setInt(m_dataObject, KEY_COLOR, color);
    }

    public int getColor() {
        return getInt(m_dataObject, KEY_COLOR);
    }


    public void setSettingsPresetID(String id) {
        setString(m_dataObject, KEY_SETTINGS_PRESET_ID, id);
    }

    public String getSettingsPresetID() {
        return getString(m_dataObject, KEY_SETTINGS_PRESET_ID);
    }


    public String getPhoto() {
        return getString(m_dataObject, KEY_PHOTO);
    }

    public void setPhoto(String filePath) {
        setString(m_dataObject, KEY_PHOTO, filePath);
    }

    /**
     * Replaces the stored entry whose key exactly equals the preset's key with a fresh copy of
     * that preset, and turns off the enabled flag on every other entry. If no presets array
     * exists, nothing changes. If no entry matches, the preset is not added, yet all entries still
     * end up disabled.
     */
    public void updateTrackerPreset(TrackerPreset trackerPreset) {
        JSONArray jsonArray = getJSONArray(m_dataObject, KEY_TRACKER_PRESETS);
        if (jsonArray == null) {
            return;
        }
        try {
            JSONArray newJsonArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String key = getString(jsonObject, KEY);
                if (key.equals(trackerPreset.getKey())) {
                    // Reparsing the preset's JSON string stores a separate object, so later
                    // changes to trackerPreset do not reach this tracker until this method is
                    // called again.
                    newJsonArray.put(new JSONObject(trackerPreset.toJSONString()));
                } else {
                    // This mutates the original entry in place. If an exception stops the loop,
                    // entries already visited stay disabled even though the old array is kept.
                    setBoolean(jsonObject, KEY_ENABLED, false);
                    newJsonArray.put(jsonObject);
                }
            }

            // The array is swapped in only after every entry has been visited.
            m_dataObject.put(KEY_TRACKER_PRESETS, newJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a copy of the first preset whose key exactly equals the given key, or null when
     * there is no array or no match. Edits to the returned preset are not saved until passed to
     * updateTrackerPreset.
     */
    public TrackerPreset getTrackerPreset(String key) {
        JSONArray jsonArray = getJSONArray(m_dataObject, KEY_TRACKER_PRESETS);
        if (jsonArray == null) {
            return null;
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (getString(jsonObject, KEY).equals(key)) {
                    return new TrackerPreset(jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the index of the first entry whose key matches ignoring case, or -1. Entries without
     * a key, or that are not objects, are skipped; for example, keys "A","b" searched with "B"
     * give 1.
     */
    public int JSONArrayContains(JSONArray jsonArray, String key) {
        int returnVal = -1;
        for (int cnt = 0; cnt < jsonArray.length(); cnt++) {
            try {
                String keyVal = getString(jsonArray.getJSONObject(cnt), KEY);
                if (keyVal != null && keyVal.equalsIgnoreCase(key)) {
                    returnVal = cnt;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return returnVal;
    }

    /**
     * Returns null, not an empty list, when no presets array is stored. Entries that are not JSON
     * objects are left out, so list positions can differ from array positions.
     */
    public List<TrackerPreset> getTrackerPresets() {
        List<TrackerPreset> listOfPresets = null;
        JSONArray jsonArray = getJSONArray(m_dataObject, KEY_TRACKER_PRESETS);

        if (jsonArray != null) {
            listOfPresets = new ArrayList<TrackerPreset>();
            for (int cnt = 0; cnt < jsonArray.length(); cnt++) {
                try {
                    TrackerPreset preset = new TrackerPreset(jsonArray.getJSONObject(cnt));
                    listOfPresets.add(preset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return listOfPresets;
    }

    /**
     * Builds the presets array from a JSON array template and replaces any presets stored before.
     * Each element's id and key become its zero-based position, so the third template entry gets
     * id and key "2". A null template does nothing.
     */
    public void initPresets(Resources res, String template) {
        if (template != null) {
            try {
                JSONArray array = new JSONArray(template);
                JSONArray presetArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    TrackerPreset presetObj = new TrackerPreset(object.toString());

                    String id = "" + i;
                    presetObj.setId(id);
                    presetObj.setKey(id);

                    // The preset's live JSON object goes into the array; presetObj is local, so
                    // nothing else holds it.
                    presetArray.put(presetObj.getJSONObject());
                }

                // Stored only after every element parses. A malformed template or any non-object
                // element leaves the previous presets untouched.
                m_dataObject.put(KEY_TRACKER_PRESETS, presetArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing key gives false; a value that org.json cannot read as a boolean also leaves the
     * result false after printing the exception.
     */
    public static boolean getBoolean(JSONObject jsonObject, String key) {
        boolean returnVal = false;
        try {
            if (jsonObject.has(key)) {
                returnVal = jsonObject.getBoolean(key);
            } else {
                returnVal = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * All the set helpers overwrite any earlier value under the key and print rather than throw on
     * failure.
     */
    public static void setBoolean(JSONObject jsonObject, String key, boolean bool) {
        try {
            jsonObject.put(key, bool);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setInt(JSONObject jsonObject, String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for a missing key or a value that cannot be read as a number.
     */
    public static double getDouble(JSONObject jsonObject, String key) {
        double returnVal = 0;
        try {
            if (jsonObject.has(key)) {
                returnVal = jsonObject.getDouble(key);
            } else {
                returnVal = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    public static void setDouble(JSONObject jsonObject, String key, double value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for a missing key or an unreadable value, so a stored 0 cannot be told apart from
     * an absent one.
     */
    public static int getInt(JSONObject jsonObject, String key) {
        int returnVal = 0;
        try {
            if (jsonObject.has(key)) {
                returnVal = jsonObject.getInt(key);
            } else {
                returnVal = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    public static void setString(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent, and also when reading fails.
     */
    public static String getString(JSONObject jsonObject, String key) {
        String returnVal = null;
        try {
            if (jsonObject.has(key)) {
                returnVal = jsonObject.getString(key);
            } else {
                returnVal = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * Returns the stored object itself rather than a copy, or null when absent or not an object.
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        JSONObject object = null;
        try {
            if (jsonObject.has(key)) {
                object = jsonObject.getJSONObject(key);
            } else {
                object = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public static void setJSONObject(JSONObject jsonObject, String key, JSONObject value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setJSONArray(JSONObject object, String key, JSONArray array) {
        try {
            object.put(key, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored array itself, so callers that modify it change m_dataObject. Returns null
     * when the key is absent or the value is not an array.
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        JSONArray array = null;
        try {
            if (jsonObject.has(key)) {
                array = jsonObject.getJSONArray(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }
}
