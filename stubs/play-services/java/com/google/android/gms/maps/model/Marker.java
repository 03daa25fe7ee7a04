// Stand-in for Google Play services maps (not available under Robolectric): a marker kept in its map's list;
// remove() takes it out of that list.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Copies position, icon, title, alpha and visibility from its options; rotation starts at 0, and
 * the title and icon cannot change afterwards.
 */
public final class Marker
{
    private final List<Marker> m_owner;
    private LatLng m_position;
    private final BitmapDescriptor m_icon;
    private final String m_title;
    private float m_alpha;
    private boolean m_visible;
    private float m_rotation;

    public Marker(MarkerOptions options, List<Marker> owner)
    {
        m_owner = owner;
        m_position = options.m_position;
        m_icon = options.m_icon;
        m_title = options.m_title;
        m_alpha = options.m_alpha;
        m_visible = options.m_visible;
    }

    public String getTitle()
    {
        return m_title;
    }

    public BitmapDescriptor getIcon()
    {
        return m_icon;
    }

    public LatLng getPosition()
    {
        return m_position;
    }

    public void setPosition(LatLng position)
    {
        m_position = position;
    }

    public boolean isVisible()
    {
        return m_visible;
    }

    public void setVisible(boolean visible)
    {
        m_visible = visible;
    }

    public float getAlpha()
    {
        return m_alpha;
    }

    public void setAlpha(float alpha)
    {
        m_alpha = alpha;
    }

    public float getRotation()
    {
        return m_rotation;
    }

    public void setRotation(float rotation)
    {
        m_rotation = rotation;
    }

    public void remove()
    {
        m_owner.remove(this);
    }
}
