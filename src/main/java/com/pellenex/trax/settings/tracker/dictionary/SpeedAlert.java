/*
 * Holds one speed alert as a JSON object with key, label, enabled and speed, all read and written
 * through inherited helpers; toJSONString hands the current text to SpeedDictionary when it
 * rebuilds its array.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedAlert extends TrackerDataSettings {

	JSONObject speedAlert;
	
	public SpeedAlert() {
		speedAlert = new JSONObject();
	}

	public SpeedAlert(String jsonString) {
		try {
			speedAlert = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public String toJSONString() {
		return speedAlert.toString();
	}
	
	public String getKey() {
		return getString(speedAlert, "key");
	}
	
	public void setKey(String key) {
		setString(speedAlert, "key", key);
	}
	
	public String getLabel() {
		return getString(speedAlert, "label");
	}
	
	public void setLabel(String label) {
		setString(speedAlert, "label", label);
	}
	
	public boolean isEnabled() {
		return getBoolean(speedAlert, "enabled");
	}
	
	public void setEnable(boolean enable) {
		setBoolean(speedAlert, "enabled", enable);
	}
	
	/**
	 * The speed is stored under the JSON key value, not speed.
	 */
	public double getSpeed() {
		return getDouble(speedAlert, "value");
	}
	
	public void setSpeed(double speed) {
		setDouble(speedAlert, "value", speed);
	}

}
