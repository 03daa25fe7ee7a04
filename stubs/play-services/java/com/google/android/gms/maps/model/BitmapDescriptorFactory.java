// Stand-in for Google Play services maps (not available under Robolectric): copies the bitmap, because the
// callers recycle theirs right after.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
    public static BitmapDescriptor fromBitmap(Bitmap image)
    {
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }
}
