/*
 * Callback contract with one no-argument notification method, didProducePlane.
 */
package com.pellenex.trax.main.map.geofence;

public interface GeofenceDrawingListener {
    void didProducePlane();
}
