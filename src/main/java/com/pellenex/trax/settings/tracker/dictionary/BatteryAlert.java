/*
 * Holds one battery alert as a JSON object whose key, label, value and enabled fields are read and
 * written through inherited helpers; toJSONString returns the object's current text, which is how
 * a BatteryDictionary copies the alert into its array.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryAlert extends TrackerDataSettings {
	JSONObject batteryAlertJSON;
	
	public BatteryAlert() {
		batteryAlertJSON = new JSONObject();
	}
	
	public BatteryAlert(String jsonString) {
		try {
			batteryAlertJSON = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String toJSONString() {
		return batteryAlertJSON.toString();
	}
	public void setKey(String key) {
		setString(batteryAlertJSON, "key", key);
	}
	public String getKey() {
		return getString(batteryAlertJSON, "key");
	}
	public void setLabel(String label) {
		setString(batteryAlertJSON, "label", label);
	}
	public String getLabel() {
		return getString(batteryAlertJSON, "label");
	}
	public void setValue(double value) {
		setDouble(batteryAlertJSON, "value", value);
	}
	public double getValue() {
		return getDouble(batteryAlertJSON, "value");
	}
	public void setEnabled(boolean enable) {
		setBoolean(batteryAlertJSON, "enabled", enable);
	}
	public boolean isEnabled() {
		return getBoolean(batteryAlertJSON, "enabled");
	}
}
