// Stand-in for Google Play services maps (not available under Robolectric): polyline settings.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    final List<LatLng> m_points = new ArrayList<LatLng>();
    int m_color = 0xFF000000;

    public PolylineOptions width(float width)
    {
        return this;
    }

    public PolylineOptions color(int color)
    {
        m_color = color;
        return this;
    }

    public PolylineOptions add(LatLng point)
    {
        m_points.add(point);
        return this;
    }
}
