// Stand-in for Google Play services maps (not available under Robolectric): a camera change, applied by
// GoogleMap: a new target and/or zoom, or bounds to fit (with a given size or the map's own).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
    final LatLng m_target;
    final float m_zoom;
    final LatLngBounds m_bounds;
    final int m_width;
    final int m_height;
    final int m_padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding)
    {
        m_target = target;
        m_zoom = zoom;
        m_bounds = bounds;
        m_width = width;
        m_height = height;
        m_padding = padding;
    }
}
