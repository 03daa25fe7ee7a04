// Stand-in for Google Play services maps (not available under Robolectric): map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
