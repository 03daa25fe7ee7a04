// Stand-in for Google Play services maps (not available under Robolectric): a circle (radius in metres) kept
// in its map's list; remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Copies centre, radius and colours from its options; visibility starts true, not read from them,
 * and remove() only drops it from the owner list.
 */
public final class Circle
{
    private final List<Circle> m_owner;
    private LatLng m_center;
    private double m_radius;
    private int m_strokeColor;
    private int m_fillColor;
    private boolean m_visible = true;

    public Circle(CircleOptions options, List<Circle> owner)
    {
        m_owner = owner;
        m_center = options.m_center;
        m_radius = options.m_radius;
        m_strokeColor = options.m_strokeColor;
        m_fillColor = options.m_fillColor;
    }

    public LatLng getCenter()
    {
        return m_center;
    }

    public void setCenter(LatLng center)
    {
        m_center = center;
    }

    public double getRadius()
    {
        return m_radius;
    }

    public void setRadius(double radius)
    {
        m_radius = radius;
    }

    public int getStrokeColor()
    {
        return m_strokeColor;
    }

    public void setStrokeColor(int color)
    {
        m_strokeColor = color;
    }

    public int getFillColor()
    {
        return m_fillColor;
    }

    public void setFillColor(int color)
    {
        m_fillColor = color;
    }

    public boolean isVisible()
    {
        return m_visible;
    }

    public void setVisible(boolean visible)
    {
        m_visible = visible;
    }

    public void remove()
    {
        m_owner.remove(this);
    }
}
