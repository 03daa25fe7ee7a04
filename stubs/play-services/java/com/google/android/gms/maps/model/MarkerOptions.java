// Stand-in for Google Play services maps (not available under Robolectric): marker settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng m_position;
    BitmapDescriptor m_icon;
    String m_title;
    float m_alpha = 1.0f;
    boolean m_visible = true;

    public MarkerOptions position(LatLng position)
    {
        m_position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        m_icon = icon;
        return this;
    }

    /**
     * u and v are dropped, so no anchor is kept for the marker.
     */
    public MarkerOptions anchor(float u, float v)
    {
        return this;
    }

    public MarkerOptions title(String title)
    {
        m_title = title;
        return this;
    }

    public MarkerOptions alpha(float alpha)
    {
        m_alpha = alpha;
        return this;
    }

    public MarkerOptions visible(boolean visible)
    {
        m_visible = visible;
        return this;
    }
}
