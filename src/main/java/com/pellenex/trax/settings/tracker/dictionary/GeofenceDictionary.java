/*
 * Wraps a geofence settings JSON object whose dictionaries array holds geofence alerts;
 * getDictionaries parses each element into a new GeofenceAlert and setDictionaries rebuilds the
 * whole array from each alert's JSON text, so changes to returned alerts are stored only when the
 * list is passed back.
 */
package com.pellenex.trax.settings.tracker.dictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDictionary extends TrackerDataSettings {
	private JSONObject geofenceJSON;
	
	public GeofenceDictionary(String jsonString) {
		try {
			geofenceJSON = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String toString() {
		return geofenceJSON.toString();
	}
	
	@Override
	public String toJSONString() {
		return geofenceJSON.toString();
	}
	
	public List<GeofenceAlert> getDictionaries() {
		List<GeofenceAlert> alerts = null;
		JSONArray jsonArray = getJSONArray(geofenceJSON, "dictionaries");
		// Returns null, not an empty list, when getJSONArray gives null; unparsable elements are
		// skipped.
		if(jsonArray != null) {
			
			alerts = new ArrayList<GeofenceAlert>();
			
			for(int index = 0; index < jsonArray.length(); index++) {
				try {
					JSONObject object = jsonArray.getJSONObject(index);
					GeofenceAlert alert = new GeofenceAlert(object.toString());
					alerts.add(alert);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return alerts;
	}
	
	public void setDictionaries(List<GeofenceAlert> alerts) {
		JSONArray array = new JSONArray();
		
		for(GeofenceAlert geofenceAlert : alerts) {
			try {
				JSONObject object = new JSONObject(geofenceAlert.toJSONString());
				array.put(object);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		// Alerts left out of the list are dropped from the stored array.
		setJSONArray(geofenceJSON, "dictionaries", array);
	}
}
