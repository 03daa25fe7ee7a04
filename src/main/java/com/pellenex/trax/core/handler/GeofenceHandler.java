package com.pellenex.trax.core.handler;

import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.handler.callback.BooleanHandlerCallback;

import java.util.List;
import java.util.Set;

//
// The GeofenceHandler manages the Geofences.
//
public interface GeofenceHandler {
    //
    // =================================================================================================================
    // GeofenceHandlerCallback
    //
    // General callback for all GeofenceHandler methods. Indicates 'status' of call.
    //
    // Leveraging BooleanHandlerCallback
    //
    // =================================================================================================================
    //

    interface GeofenceHandlerCallback extends BooleanHandlerCallback {
    }

    //
    // ================================================================================================================
    //  GeofenceListObserver
    //
    //  Notified of Geofence list changes.
    //
    //  Five (5) methods exist, all are required.
    // =================================================================================================================
    //

    public interface GeofenceListObserver {

        //
        // Sent prior to doing a bulk load of all Geofence.
        //
        public void willLoadGeofences();

        //
        // Delivers the loaded List of Geofence.
        //
        public void didLoadGeofences(List<Geofence> geofenceList);

        //
        // Sent when a new Geofence is added to the list.
        //
        public void didAddGeofence(Geofence geofence);

        //
        // Sent prior to removing the Geofence from the list.
        //
        public void willRemoveGeofence(Geofence geofence);

        //
        // Sent when a Geofence is updated, with the modified keys.
        //
        void didUpdateGeofence(Geofence geofence, Set<String> modifiedKeys);
    }

    /**
     * Geofences are looked up by a boxed Long id, while trackers use a String id.
     */
    public Geofence existingGeofence(Long geofenceId);

    /**
     * Takes no id, so this handler exposes at most one dynamic geofence.
     */
    public Geofence existingDynamicGeofence();

    /**
     * Fills the schedule into the Geofence that is passed in; the callback carries only a status.
     */
    void loadScheduleIntoGeofence(Geofence geofence, GeofenceHandlerCallback callback);

    void registerListObserver(GeofenceListObserver listObserver);

    void unregisterListObserver(GeofenceListObserver listObserver);

    void registerGeofence(Geofence geofence, GeofenceHandlerCallback callback);

    void updateGeofence(Geofence geofence, GeofenceHandlerCallback callback);

    void removeGeofence(Geofence geofence, GeofenceHandlerCallback callback);

    /**
     * Lets a caller check whether the bulk load has happened instead of waiting for
     * didLoadGeofences.
     */
    boolean hasLoaded();

    /**
     * Schedules go in as a separate list, not through updateGeofence.
     */
    void updateSchedulesInGeofence(Geofence geofence, List<GeofenceSchedule> schedules, GeofenceHandlerCallback callback);

    /**
     * Takes latitude first, then longitude, the same order as PointOfInterest; there is no
     * geofence argument, which matches existingDynamicGeofence.
     */
    void updateDynamicGeofenceLocation(double latitude, double longitude);
}
