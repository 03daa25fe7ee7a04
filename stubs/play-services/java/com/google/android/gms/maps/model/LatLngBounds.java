// Stand-in for Google Play services maps (not available under Robolectric): a latitude/longitude rectangle.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        // There is no check that south lies below north here. Play services throws in that case.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point)
    {
        boolean lngInside = southwest.longitude <= northeast.longitude
                ? point.longitude >= southwest.longitude && point.longitude <= northeast.longitude
                : point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
        return lngInside && point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
    }

    public static final class Builder
    {
        private double m_south = Double.POSITIVE_INFINITY;
        private double m_north = Double.NEGATIVE_INFINITY;
        private double m_west = Double.POSITIVE_INFINITY;
        private double m_east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point)
        {
            m_south = Math.min(m_south, point.latitude);
            m_north = Math.max(m_north, point.latitude);
            // Uses plain min and max, so the bounds never cross the 180th meridian. Play services
            // takes the narrower span instead.
            m_west = Math.min(m_west, point.longitude);
            m_east = Math.max(m_east, point.longitude);
            return this;
        }

        public LatLngBounds build()
        {
            if (m_south > m_north)
            {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(m_south, m_west), new LatLng(m_north, m_east));
        }
    }
}
