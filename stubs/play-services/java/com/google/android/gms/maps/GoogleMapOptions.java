// Stand-in for Google Play services maps (not available under Robolectric): map view options; the plain map
// has no controls or gestures for them to change.
package com.google.android.gms.maps;

public final class GoogleMapOptions
{
    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop)
    {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled)
    {
        return this;
    }
}
