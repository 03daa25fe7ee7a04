package com.pellenex.trax.core.handler;

import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.tracker.PointOfInterest;
import com.pellenex.trax.core.handler.callback.BooleanHandlerCallback;
import com.pellenex.trax.core.handler.callback.GenericHandlerCallback;

import java.util.List;
import java.util.Set;

//
// The TrackerHandler provides access to the Tracker data.
// A Tracker model object is returned for use in the Client.
//
public interface TrackerHandler {

    //
    // =================================================================================================================
    // TrackerHandlerCallback
    //
    // General callback for all TrackerHandler methods. Indicates 'status' of call.
    //
    // Leveraging BooleanHandlerCallback
    //
    // =================================================================================================================
    //

    interface TrackerHandlerCallback extends BooleanHandlerCallback {
    }

    //
    // =================================================================================================================
    // TrackerListObserver
    //
    // Interface to which all UI classes  must implement
    // if they wish to be able to be notified of Tracker
    // information changes by the COS
    // =================================================================================================================
    //

    public interface TrackerListObserver {

        void willLoadTrackers();

        void didLoadTrackers(List<Tracker> trackerList);

        /**
         * Observers get the whole updated tracker together with the names of the modified keys.
         */
        void didUpdateTracker(Tracker newTracker, Set<String> modifiedKeys);

        void didAddTracker(Tracker newTracker);

        void willRemoveTracker(Tracker oldTracker);
    }

    /**
     * History comes back as a list of PointOfInterest, each holding a position, a timestamp and a
     * duration.
     */
    interface TrackerHistoryRequestCallback extends GenericHandlerCallback<java.util.List<PointOfInterest>> {
    }

    /**
     * Tracker ids are Strings, unlike the Long ids of geofences, notifications and sharees.
     */
    Tracker existingTracker(String trackerId);

    /**
     * Both loaders take an existing Tracker to fill in rather than returning a new one.
     */
    void loadTrackerHistoryIntoTracker(Tracker tracker, TrackerHistoryRequestCallback callback);

    void loadSettingsIntoTracker(Tracker tracker, TrackerHandlerCallback callback);

    void registerTracker(Tracker connectedTracker, String phoneNumber, TrackerHandlerCallback callback);

    /**
     * verifyTracker and verifySubscription take the same model and serial number pair.
     */
    void verifyTracker(String trackerModel, String SerialNumber, TrackerHandlerCallback callback);

    void verifySubscription(String trackerModel, String SerialNumber, TrackerHandlerCallback callback);

    void addPhoneTracker(String phoneNumber, String message, final Tracker connectedTracker, final TrackerHandlerCallback callback);

    void updateTracker(Tracker newTrackerSettings, TrackerHandlerCallback callback);

    void removeTracker(Tracker oldTracker, TrackerHandlerCallback callback);

    void registerListObserver(TrackerListObserver trackerListener);

    void unregisterListObserver(TrackerListObserver trackerListener);
}
