/*
 * Holds one geofence alert as a JSON object: key, geofence id, label, the master enabled flag, and
 * entry and exit notification flags with their sounds. The entry and exit setters keep the master
 * flag in step with the two notification flags, so it turns on when either is enabled and off only
 * once both are off.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceAlert extends TrackerDataSettings {
	private JSONObject geofenceAlertJSON;
	
	public GeofenceAlert() {
		geofenceAlertJSON = new JSONObject();
	}
	public GeofenceAlert(String jsonString) {
		try {
			geofenceAlertJSON = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return geofenceAlertJSON.toString();
	}
	
	@Override
	public String toJSONString() {
		return geofenceAlertJSON.toString();
	}
	public String getKey() {
		return getString(geofenceAlertJSON, "key");
	}
	public void setKey(String key) {
		setString(geofenceAlertJSON, "key", key);
	}
	public double getGeofenceId() {
		return getDouble(geofenceAlertJSON, "geofenceId");
	}
	public void setGeofenceId(double id) {
		setDouble(geofenceAlertJSON, "geofenceId", id);
	}
	public String getLabel() {
		return getString(geofenceAlertJSON, "label");
	}
	public void setLabel(String label) {
		setString(geofenceAlertJSON, "label", label);
	}
	public boolean isEnabled() {
		return getBoolean(geofenceAlertJSON, "enabled");
	}
	public void setEnable(boolean enable) {
		setBoolean(geofenceAlertJSON, "enabled", enable);
	}
	public boolean isNotifyEntryAlertEnabled() {
		return getBoolean(geofenceAlertJSON, "notifyEntry");
	}
	/**
	 * Writes the same enabled key as setEnable; kept private for the automatic updates made by the
	 * notification setters.
	 */
	private void setAutoEnabled(boolean enable) {
		setBoolean(geofenceAlertJSON, "enabled", enable);
	}
	public void setEnableNotifyEntryAlert(boolean enable) {

		if(enable) {
			setAutoEnabled(true);
		} else if(!enable && !isNotifyExitAlertEnabled()){
			setAutoEnabled(false);
		}
		setBoolean(geofenceAlertJSON, "notifyEntry", enable);
	}
	public String getNotifyEntrySound() {
		return getString(geofenceAlertJSON, "notifyEntrySound");
	}
	public void setNotifyEntrySound(String entrySound) {
		 setString(geofenceAlertJSON, "notifyEntrySound", entrySound);
	}
	public boolean isNotifyExitAlertEnabled() {
		return getBoolean(geofenceAlertJSON, "notifyExit");
	}
	public void setEnableNotifyExitAlert(boolean enable) {
		if(enable) {
			setAutoEnabled(true);
		} else if(!enable && !isNotifyEntryAlertEnabled()) {
			setAutoEnabled(false);
		}
		setBoolean(geofenceAlertJSON, "notifyExit", enable);
	}
	public String getNotifyExitSound() {
		return getString(geofenceAlertJSON, "notifyExitSound");
	}
	public void setNotifyExitSound(String exitSound) {
		setString(geofenceAlertJSON, "notifyExitSound", exitSound);
	}
	
}
