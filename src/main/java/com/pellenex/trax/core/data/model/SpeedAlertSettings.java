/*
 * Holds a tracker's speed alert settings, an enabled flag, a label and a numeric limit, and
 * converts them to and from a JSON string with the keys enabled, speed_limit and label. The JSON
 * form carries neither the id nor the tracker id, so a parsed instance leaves both null, and a
 * string that is not a JSON object throws JSONException before any field is set.
 */
package com.pellenex.trax.core.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedAlertSettings {

	public static final String SPEED_LIMIT_ENABLED = "enabled";
	public static final String SPEED_LIMIT_VALUE = "speed_limit";
	public static final String SPEED_LIMIT_LABEL = "label";

    private Long id;
    private Boolean enabled;
    private String label;
    private Float value;
    private Long trackerId;

    public SpeedAlertSettings() {
    }

    public SpeedAlertSettings(Long id) {
        this.id = id;
    }

    public SpeedAlertSettings(Long id, Boolean enabled, String label, Float value, Long trackerId) {
        this.id = id;
        this.enabled = enabled;
        this.label = label;
        this.value = value;
        this.trackerId = trackerId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public Long getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    // KEEP METHODS - put your custom methods here
	public SpeedAlertSettings(String jsonString) throws JSONException 
	{
    	//build the Java.JSON.Object
		JSONObject jObject = new JSONObject(jsonString);
		//parse and fill method variable
		this.enabled = jObject.optBoolean(SPEED_LIMIT_ENABLED);
		// A missing or non-numeric speed_limit gives NaN, which toJsonString later leaves out; a
		// missing enabled gives false and a missing label an empty string.
		this.value = (float) jObject.optDouble(SPEED_LIMIT_VALUE);
		this.label = jObject.optString(SPEED_LIMIT_LABEL);
	}

	public String toJsonString()
	{
		JSONObject jObject = new JSONObject();
		try
		{
			// A null field removes its key instead of writing null. A NaN or infinite value is
			// left out, as put would reject it.
			jObject.put(SPEED_LIMIT_ENABLED, this.enabled);
			if (this.value == null || !(this.value.isNaN() || this.value.isInfinite()))
				jObject.put(SPEED_LIMIT_VALUE, this.value);
			jObject.put(SPEED_LIMIT_LABEL, this.label);
		} catch (JSONException e)
		{
			// A failed put is only logged, and the keys added before it still appear in the
			// returned string.
			Log.d("com/pellenex/trax", "error creating json string: " + e.getLocalizedMessage());
		}
		return jObject.toString();
	}



	// KEEP METHODS END

}
