// Stand-in for Google Play services maps (not available under Robolectric): holds a copy of a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    private final Bitmap m_bitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        m_bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return m_bitmap;
    }
}
