/*
 * Supplies the map view and a GoogleMap delivered later through an observable, which
 * MainMapFragment subscribes to.
 */
package com.pellenex.trax.main.map;

import com.google.android.gms.maps.GoogleMap;
import com.pellenex.trax.foundation.views.TraxMapView;

import io.reactivex.Observable;

public interface MainMapSource
{
    TraxMapView getMapView();
    Observable<GoogleMap> getGoogleMapAsync();
}
