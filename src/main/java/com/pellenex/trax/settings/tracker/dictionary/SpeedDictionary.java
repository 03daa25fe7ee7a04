/*
 * Wraps a speed settings JSON object whose dictionaries array holds speed alerts; getSpeedAlerts
 * parses each element into a fresh SpeedAlert, setSpeedAlerts replaces the array with one rebuilt
 * from each alert's JSON text, and toString lists them for inspection.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedDictionary extends TrackerDataSettings {
	JSONObject speedJSON;
	
	public SpeedDictionary(String jsonString) {
		try {
			speedJSON = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			// An empty object replaces a malformed input, so speedJSON is set even after a parse
			// error.
			speedJSON = new JSONObject();
		}
	}	
	
	@Override
	public String toJSONString() {
		return speedJSON.toString();
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(">>> Speed\n");
		List<SpeedAlert> alerts = getSpeedAlerts();
		// With no alerts array the dump is just the heading.
		if(alerts == null) {
			return buffer.toString();
		}
		for(SpeedAlert alert : alerts) {
			buffer.append(" *****\n");
			buffer.append("Key: ").append(alert.getKey()).append("\n");
			buffer.append("Label: ").append(alert.getLabel()).append("\n");
			buffer.append("Enabled: ").append(alert.isEnabled()).append("\n");
			buffer.append("Speed: ").append(alert.getSpeed());
		}
		return buffer.toString();
	}
	
	public List<SpeedAlert> getSpeedAlerts() {
		List<SpeedAlert> speedAlerts = null;
		JSONArray array = getJSONArray(speedJSON, "dictionaries");
		// Null, not an empty list, comes back when getJSONArray yields null; unparsable entries
		// are skipped.
		if(array != null) {
			speedAlerts = new ArrayList<SpeedAlert>();
			for (int index = 0; index < array.length(); index++) {
				try {
					JSONObject jsonObject = array.getJSONObject(index);
					SpeedAlert speedAlert = new SpeedAlert(jsonObject.toString());
					speedAlerts.add(speedAlert);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		return speedAlerts;
	}
	
	public void setSpeedAlerts(List<SpeedAlert> speedAlerts) {
		JSONArray array = new JSONArray();
		for(SpeedAlert speedAlert : speedAlerts) {
			try {
				// Each alert is reparsed so the stored array holds its own JSONObject rather than
				// the alert's.
				JSONObject alert = new JSONObject(speedAlert.toJSONString());
				array.put(alert);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		setJSONArray(speedJSON, "dictionaries", array);
	}

}
