// Stand-in for Google Play services maps (not available under Robolectric): Web-Mercator maths between
// LatLng and screen pixels for a snapshot of the camera (256 px tiles, world = 256 * 2^zoom px).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection
{
    private static final double MAX_LATITUDE = 85.05112878;

    private final double m_targetX;
    private final double m_targetY;
    private final double m_worldSize;
    private final double m_centerX;
    private final double m_centerY;

    Projection(LatLng target, float zoom, double centerX, double centerY)
    {
        m_targetX = x(target.longitude);
        m_targetY = y(target.latitude);
        m_worldSize = 256.0 * Math.pow(2.0, zoom);
        m_centerX = centerX;
        m_centerY = centerY;
    }

    public Point toScreenLocation(LatLng location)
    {
        double dx = x(location.longitude) - m_targetX;
        // The nearest copy of the world is the one shown.
        if (dx > 0.5)
        {
            dx -= 1.0;
        }
        else if (dx < -0.5)
        {
            dx += 1.0;
        }
        double dy = y(location.latitude) - m_targetY;
        return new Point((int) Math.round(m_centerX + dx * m_worldSize), (int) Math.round(m_centerY + dy * m_worldSize));
    }

    public LatLng fromScreenLocation(Point point)
    {
        double wx = m_targetX + (point.x - m_centerX) / m_worldSize;
        double wy = m_targetY + (point.y - m_centerY) / m_worldSize;
        return new LatLng(latitude(wy), wx * 360.0 - 180.0);
    }

    // Longitude to the world's unit x (0 at -180, 1 at 180).
    static double x(double longitude)
    {
        return (longitude + 180.0) / 360.0;
    }

    // Latitude to the world's unit y (0 at the north edge, 1 at the south edge).
    static double y(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitude(double y)
    {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
