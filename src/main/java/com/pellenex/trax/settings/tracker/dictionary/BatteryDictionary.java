/*
 * Wraps a battery settings JSON object whose dictionaries array holds battery alerts.
 * getDictionaries parses each array element into a new BatteryAlert, and setDictionaries rebuilds
 * the array by reparsing each alert's JSON text, so returned alerts are copies: edits reach the
 * stored JSON only after the list is passed back to setDictionaries. toString renders the alerts
 * as a readable dump.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDictionary extends TrackerDataSettings {
	JSONObject batteryJSON;
	JSONArray dictionariesJSONArray;
	
	public BatteryDictionary(String jsonString) {
		try {
			batteryJSON = new JSONObject(jsonString);
			dictionariesJSONArray = getJSONArray(batteryJSON, "dictionaries");
		} catch (JSONException e) {
			e.printStackTrace();
			// Keeps batteryJSON set after a parse error, so later calls work on an empty settings
			// object.
			batteryJSON = new JSONObject();
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(">>> Battery Dictionary\n");
		buffer.append(">> Battery Alerts: \n");
		List<BatteryAlert> alerts = getDictionaries();
		if(alerts == null) {
			alerts = new ArrayList<BatteryAlert>();
		}
		for(BatteryAlert alert : alerts) {
			buffer.append(" ****\n ");
			buffer.append("Key: ").append(alert.getKey()).append("\n");
			buffer.append("Label: ").append(alert.getLabel()).append("\n");
			buffer.append("Description: ").append(alert.getValue()).append("\n");
			buffer.append("Enabled: ").append(alert.isEnabled()).append("\n");
		}
		return buffer.toString();
	}
	
	@Override
	public String toJSONString() {
		return batteryJSON.toString();
	}
	
	public void setDictionaries(List<BatteryAlert> dictionaries) {
		// A null list leaves the stored array untouched; an empty list replaces it with an empty
		// array.
		if(dictionaries != null) {
			JSONArray array = new JSONArray();
			for (BatteryAlert batteryAlert : dictionaries) {
				try {
					JSONObject object = new JSONObject(batteryAlert.toJSONString());
					array.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			setJSONArray(batteryJSON, "dictionaries", array);
		}
	}
	public List<BatteryAlert> getDictionaries() {
		List<BatteryAlert> dictionaries = null;
		JSONArray array = getJSONArray(batteryJSON, "dictionaries");
		// Returns null, not an empty list, when getJSONArray yields null; elements that fail to
		// parse are skipped.
		if(array != null) {
			dictionaries = new ArrayList<BatteryAlert>();
			for(int index = 0; index < array.length(); index++) {
				try {
					BatteryAlert batteryAlert = new BatteryAlert(array.getJSONObject(index).toString());
					dictionaries.add(batteryAlert);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return dictionaries;
	}
	public String getDescription() {
		return getString(batteryJSON, "descr");
	}
	
}
