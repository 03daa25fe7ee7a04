// Stand-in for Google Play services maps (not available under Robolectric): circle settings.
package com.google.android.gms.maps.model;

public final class CircleOptions
{
    LatLng m_center;
    double m_radius;
    int m_strokeColor = 0xFF000000;
    int m_fillColor;

    public CircleOptions center(LatLng center)
    {
        m_center = center;
        return this;
    }

    public CircleOptions radius(double radius)
    {
        m_radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color)
    {
        m_strokeColor = color;
        return this;
    }

    /**
     * The width is dropped, so a Circle keeps no stroke width.
     */
    public CircleOptions strokeWidth(float width)
    {
        return this;
    }

    public CircleOptions fillColor(int color)
    {
        m_fillColor = color;
        return this;
    }
}
