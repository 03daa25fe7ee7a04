// Stand-in for Google Play services maps (not available under Robolectric): a polyline kept in its map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
    private final List<LatLng> m_points;
    private final int m_color;

    public Polyline(PolylineOptions options)
    {
        m_points = new ArrayList<LatLng>(options.m_points);
        m_color = options.m_color;
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<LatLng>(m_points);
    }

    public int getColor()
    {
        return m_color;
    }
}
