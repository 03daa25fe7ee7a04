package com.pellenex.trax.core.handler;

import android.location.Location;

public interface MapUserHandler {

    //
    // =================================================================================================================
    // BaseMapUserObserver
    //
    // Common base of all observers of device movement events.
    // =================================================================================================================
    //

    interface BaseMapUserObserver {

    }

    //
    // =================================================================================================================
    // MapUserDirectionObserver
    //
    // Notified of device direction events.
    //
    // =================================================================================================================
    //

    interface MapUserDirectionObserver extends BaseMapUserObserver {

        /**
         * The bearing arrives as a float array, not a single value; this interface does not fix
         * the array's length or layout.
         */
        void didChangeDirection(float bearing []);
    }

    //
    // =================================================================================================================
    // MapUserLocationObserver
    //
    // Notified of device location events.
    //
    // This is the most passive Observer; it only listens to location events.
    // =================================================================================================================
    //

    interface MapUserLocationObserver extends BaseMapUserObserver  {

        void didChangeLocation(Location newLocation);
    }

    //
    // =================================================================================================================
    // MapUserObserver
    //
    // Notified of both device direction and location events.
    // =================================================================================================================
    //

    //
    // MapUserObserver, without the 'needsGPSLocation' condition.
    //
    interface MapUserObserver extends MapUserDirectionObserver, MapUserLocationObserver {

    }

    //
    // =================================================================================================================
    // MapUserControlledLocationObserver
    //
    // Location observer that states whether it needs GPS locations.
    // =================================================================================================================
    //

    interface MapUserControlledLocationObserver extends MapUserLocationObserver {

        //
        // Whether this observer needs GPS locations.
        //
        boolean needsGPSLocation();
    }

    /**
     * Lets callers read a Location directly instead of waiting for didChangeLocation.
     */
    Location getLocation();

    /**
     * Takes the empty base type, so one call accepts direction, location, combined and controlled
     * observers. The base declares no methods, so the handler has to check the subtype before
     * calling back.
     */
    void registerObserver(BaseMapUserObserver observer);

    /**
     * Pass the same instance that was registered.
     */
    void unregisterObserver(BaseMapUserObserver observer);

}
