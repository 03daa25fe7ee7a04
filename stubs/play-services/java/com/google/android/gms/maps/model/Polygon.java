// Stand-in for Google Play services maps (not available under Robolectric): a polygon kept in its map's list;
// remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a polygon's points, copied on the way in and out, plus its colours; visibility starts
 * true, not read from the options.
 */
public final class Polygon
{
    private final List<Polygon> m_owner;
    private List<LatLng> m_points;
    private int m_strokeColor;
    private int m_fillColor;
    private boolean m_visible = true;

    public Polygon(PolygonOptions options, List<Polygon> owner)
    {
        m_owner = owner;
        m_points = new ArrayList<LatLng>(options.m_points);
        m_strokeColor = options.m_strokeColor;
        m_fillColor = options.m_fillColor;
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<LatLng>(m_points);
    }

    public void setPoints(List<LatLng> points)
    {
        m_points = new ArrayList<LatLng>(points);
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
