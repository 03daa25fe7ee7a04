/*
 * Mutable data holder for a point of interest's coordinates, marker image, background color,
 * visibility, name and radius, which the AR view reads each frame and uses in its in-range check
 * against location accuracy.
 */
package com.pellenex.trax.main.map.ar;

import android.graphics.Bitmap;

public class ARPointOfInterest {

	private double m_latitude;
	private double m_longitude;
	private Bitmap m_image;
	private int m_backgroundColor;
	private boolean m_isVisible;
    private String m_name;
    private float m_radius;
	
	/**
	 * Fields keep Java defaults: coordinates, color and radius zero, image and name null, not
	 * visible.
	 */
	public ARPointOfInterest() {
		// Empty constructor
	}
	
	/**
	 * Copies every field, but the Bitmap and name references are shared rather than duplicated; a
	 * null argument throws NullPointerException.
	 */
	public ARPointOfInterest(ARPointOfInterest otherPOI) {
		this(otherPOI.m_latitude, otherPOI.m_longitude, otherPOI.m_image, otherPOI.m_backgroundColor, otherPOI.m_isVisible, otherPOI.m_radius, otherPOI.m_name);
	}

    /**
     * Note the parameter order: radius comes before name.
     */
    public ARPointOfInterest(double latitude, double longitude, Bitmap image, int backgroundColor, boolean isVisible, float radius, String name) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_image = image;
        m_backgroundColor = backgroundColor;
        m_isVisible = isVisible;
        m_radius = radius;
        m_name = name;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }
	
	public Bitmap getImage() {
		return m_image;
	}
	
	public void setImage(Bitmap image) {
		m_image = image;
	}
	public int getBackgroundColor() {
		return m_backgroundColor;
	}
	
	public void setBackgroundColor(int backgroundColor) {
		m_backgroundColor = backgroundColor;
	}
	
	public boolean isVisible() {
		return m_isVisible;
	}

    public String getName() {
        return m_name;
    }
	
	public void setVisible(boolean isVisible) {
		m_isVisible = isVisible;
	}

    public void setRadius(float radius) {
        m_radius = radius;
    }
	
	public float getRadius() {
		return m_radius;
	}
}
