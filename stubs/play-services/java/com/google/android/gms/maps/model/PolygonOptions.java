// Stand-in for Google Play services maps (not available under Robolectric): polygon settings.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions
{
    final List<LatLng> m_points = new ArrayList<LatLng>();
    int m_strokeColor = 0xFF000000;
    int m_fillColor;

    public PolygonOptions strokeColor(int color)
    {
        m_strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color)
    {
        m_fillColor = color;
        return this;
    }

    /**
     * The width is dropped, so a Polygon keeps no stroke width.
     */
    public PolygonOptions strokeWidth(float width)
    {
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng point : points)
        {
            m_points.add(point);
        }
        return this;
    }
}
