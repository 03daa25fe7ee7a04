/*
 * Holds one battery alert rule: a charge fraction, an on/off flag, a display label and the owning
 * tracker's id. It is filled either from database rows through the five-argument constructor and
 * the setters, or from a JSON string. The JSON constructor reads only the level and the flag, then
 * derives the label by rounding the level to a whole percent and matching it against the four
 * LEVEL constants. toJsonString writes back only the level and the flag, so the label, id and
 * tracker id travel only through the database.
 */
package com.pellenex.trax.core.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for dealing with battery alert settings
 */
public class BatteryAlertSettings {

    /**
     * Display labels; the JSON constructor picks one when the rounded level equals the matching
     * LEVEL constant below.
     */
    public static final String LABEL_SHUTDOWN_WARNING = "Shutdown warning";
    public static final String LABEL_CRITICALLY_LOW = "Critically low";
    public static final String LABEL_LOW = "Low";
    public static final String LABEL_HALF_FULL = "Half full";

    /**
     * JSON keys read by the string constructor and written by toJsonString.
     */
    public static final String BATTERY_ALERT_SETTING_LEVEL = "battery_level";
    public static final String BATTERY_ALERT_SETTING_LEVEL_ENABLED = "enabled";
    public static final String BATTERY_ALERT_SETTING_ENABLED = "battery_enabled";


    /*
    {
      "battery_level": 0.00-1.00,
      "enabled": true/false
    }

    battery_level details:
      Half full = 0.50
      Low = 0.25
      Critically low = 0.05
      Shutdown warning = 0.01
    */

    public static final int LEVEL_HALF_FULL = 50;
    /**
     * Whole percents compared with Math.round(level * 100), so a level of 0.25 matches LEVEL_LOW.
     */
    public static final int LEVEL_LOW = 25;
    public static final int LEVEL_CRITICALLY_LOW = 5;
    public static final int LEVEL_SHUTDOWN_WARNING = 1;

    private Long id;
    private Boolean enabled;
    private String label;
    /**
     * Fraction of full charge, 0.00 to 1.00 in the JSON; stored in the VALUE column.
     */
    private Float value;
    /**
     * Row id of the owning tracker; the DAO's tracker query selects on it, and the JSON never
     * carries it.
     */
    private Long trackerId;

    public BatteryAlertSettings() {}

    public BatteryAlertSettings(final Long id) {
        this.id = id;
    }

    public BatteryAlertSettings(final Long id, final Boolean enabled,
                                final String label, final Float value, final Long trackerId) {
        this.id = id;
        this.enabled = enabled;
        this.label = label;
        this.value = value;
        this.trackerId = trackerId;
    }

    public Long getId() { return this.id; }

    public void setId(final Long id) { this.id = id; }

    public Boolean getEnabled() { return this.enabled; }

    public void setEnabled(final Boolean enabled) { this.enabled = enabled; }

    public String getLabel() { return this.label; }

    public void setLabel(final String label) { this.label = label; }

    public Float getValue() { return this.value; }

    public void setValue(final Float value) { this.value = value; }

    public Long getTrackerId() { return this.trackerId; }

    public void setTrackerId(final Long trackerId) { this.trackerId = trackerId; }


    /**
     * Initialize from json string.
     * @param jsonString the json string.
     * @throws JSONException
     */
    public BatteryAlertSettings(final String jsonString) throws JSONException {

        // Text that is not a JSON object makes this throw JSONException out of the constructor.
        final JSONObject jObject = new JSONObject(jsonString);

        // get fields
        this.value = (float)jObject.optDouble(BATTERY_ALERT_SETTING_LEVEL);
        // optDouble gives NaN for a missing or non-numeric level, which is kept as a NaN float;
        // optBoolean gives false for a missing flag.
        this.enabled = jObject.optBoolean(BATTERY_ALERT_SETTING_LEVEL_ENABLED);

        // Example: 0.25 gives 25.0 and rounds to 25 (Low); 0.049 gives 4.9 and rounds to 5
        // (Critically low); NaN rounds to 0 and matches no case.
        final Integer settingsValue = Math.round(this.value * 100);
        // Any other percent, such as 30 or 0, leaves label null.
        switch (settingsValue){
            case LEVEL_HALF_FULL:
                this.label = BatteryAlertSettings.LABEL_HALF_FULL;
                break;
            case LEVEL_LOW:
                this.label = BatteryAlertSettings.LABEL_LOW;
                break;
            case LEVEL_CRITICALLY_LOW:
                this.label = BatteryAlertSettings.LABEL_CRITICALLY_LOW;
                break;
            case LEVEL_SHUTDOWN_WARNING:
                this.label = BatteryAlertSettings.LABEL_SHUTDOWN_WARNING;
                break;
        }
    }

    /**
     * Create a json string of this object.
     * @return the string in json format.
     */
    public String toJsonString() {

        // create the object to return
        final JSONObject jObject = new JSONObject();

        // A null field, or a NaN or infinite level, leaves its key out of the JSON.
        try {
            if (this.value == null || !(this.value.isNaN() || this.value.isInfinite()))
                jObject.put(BATTERY_ALERT_SETTING_LEVEL, this.value);
            jObject.put(BATTERY_ALERT_SETTING_LEVEL_ENABLED, this.enabled);
        } catch (JSONException e) {
            // On failure the error is only logged, and the keys already set are still returned.
            Log.d("com/pellenex/trax", "error creating json string: " + e.getLocalizedMessage());
        }

        return jObject.toString();
    }
}
