/*
 * Wraps a tracker point of interest for map display: coordinates, time and duration are read from
 * the wrapped point on each call, while callout color and street address live only here, starting
 * as 0 and null.
 */
package com.pellenex.trax.settings.tracker.data;

import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.core.data.tracker.PointOfInterest;

import java.util.Date;

public class PlaceOfInterest {
	private PointOfInterest m_pointOfInterest;
	private int m_calloutColor;
	private String m_streetAddress;
	
	public PlaceOfInterest(PointOfInterest pointOfInterest) {
		m_pointOfInterest = pointOfInterest;
	}
	
	public LatLng getCoordinates() {
		return new LatLng(m_pointOfInterest.getLatitude(), m_pointOfInterest.getLongitude());
	}
	
	public Date getTimeStamp() {
		// Date reads the stored timestamp as milliseconds since the epoch.
		return new Date(m_pointOfInterest.getTimestamp());
	}
	
	public long getDuration() {
		return m_pointOfInterest.getDuration();
	}
	
	public int getCalloutColor() {
		return m_calloutColor;
	}
	
	public String getStreetAddress() {
		return m_streetAddress;
	}
	
	public void setStreetAddress(String a_streetAddress) {
		m_streetAddress = a_streetAddress;
	}
	
	public void setCalloutColor(int a_calloutColor) {
		m_calloutColor = a_calloutColor;
	}

}
