/*
 * Contract for tracker sharing: loading TrackSharee and TrackSharer lists, loading and answering
 * track requests, and creating, verifying and cancelling shares of a tracker. Every operation is
 * asynchronous and answers through a callback, except existingTrackSharee, which returns a
 * TrackSharee directly. Loads deliver whole lists through GenericHandlerCallback typed on that
 * list. Grant, deny, revoke, verify and cancel report only success or failure through
 * BooleanHandlerCallback subtypes. requestShareMyTracker alone yields a single Long.
 */
package com.pellenex.trax.core.handler;

import com.pellenex.trax.core.data.model.TrackRequest;
import com.pellenex.trax.core.data.model.TrackSharee;
import com.pellenex.trax.core.data.model.TrackSharer;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.callback.BooleanHandlerCallback;
import com.pellenex.trax.core.handler.callback.GenericHandlerCallback;

import java.util.List;

//
// The TrackingHandler provides access to tracker sharing
// (sharees, sharers) and track request data.
//
public interface TrackingHandler {

    //
    // =================================================================================================================
    // TrackShareeCallback
    //
    // General callback for all Tracker Sharee methods.
    //
    // =================================================================================================================
    //

    interface TrackShareeCallback extends GenericHandlerCallback<List<TrackSharee>> {
    }

    //
    // =================================================================================================================
    // TrackSharerCallback
    //
    // General callback for all Tracker Sharer methods.
    //
    // =================================================================================================================
    //

    interface TrackSharerCallback extends GenericHandlerCallback<List<TrackSharer>> {
    }

    //
    // =================================================================================================================
    // TrackRequestCallBack
    //
    // General callback for all Track Request methods.
    //
    // =================================================================================================================
    //

    interface TrackRequestCallBack extends GenericHandlerCallback<List<TrackRequest>> {
    }

    //
    // =================================================================================================================
    // TrackingPermissionCallBack
    //
    // General callback for all Tracker Permission methods.
    //
    // =================================================================================================================
    //

    interface TrackingPermissionCallBack extends BooleanHandlerCallback {
    }

    //
    // =================================================================================================================
    // AddTrackShareeCallback
    //
    // Callback for requestShareMyTracker.
    //
    // =================================================================================================================
    //

    interface AddTrackShareeCallback extends GenericHandlerCallback<Long> {
    }

    //
    // =================================================================================================================
    // ShareTrackerCallback
    //
    // General callback for the share tracker methods. Indicates 'status' of call.
    //
    // Leveraging BooleanHandlerCallback
    //
    // =================================================================================================================
    //

    interface ShareTrackerCallback extends BooleanHandlerCallback {
    }

    /**
     * Delivers every TrackSharee as one list through the generic callback rather than through a
     * list observer.
     */
    void loadTrackSharee(final TrackShareeCallback trackerShareeCallback);

    /**
     * Same pattern as loadTrackSharee, but typed on a list of TrackSharer.
     */
    void loadTrackSharer(TrackSharerCallback trackSharerCallback);

    /**
     * Revoke, grant and deny each act on one TrackRequest and share the boolean permission
     * callback type, so a caller cannot tell them apart from the callback alone.
     */
    void revokeTrackingPermission(TrackRequest trackRequest, TrackingPermissionCallBack trackingPermissionCallBack);

    /**
     * Loads the TrackRequest records as a list; these are the objects that grant, deny and revoke
     * take.
     */
    void loadTrackRequest(TrackRequestCallBack trackRequestCallBack);

    void grantTrackingPermission(TrackRequest trackRequest, TrackingPermissionCallBack trackingPermissionCallBack);

    void denyTrackingPermission(TrackRequest trackRequest, TrackingPermissionCallBack trackingPermissionCallBack);

    /**
     * Shares the tracker with the account named by loginID, passing timeStamp as a long; the
     * callback yields one Long rather than a list.
     */
    void requestShareMyTracker(Tracker tracker, String loginID, long timeStamp, AddTrackShareeCallback trackShareeCallback);

    /**
     * The share id is a String here, whereas requestShareMyTracker's callback delivers a Long, so
     * callers must convert between the two.
     */
    void verifyShareMyTracker(String verifyCode, String shareId, ShareTrackerCallback callback);

    /**
     * Identifies the share by its TrackSharee object, not by id, and answers only success or
     * failure.
     */
    void cancelMyShareTracker(final TrackSharee trackSharee, final ShareTrackerCallback callback);

    /**
     * Synchronous lookup by boxed Long id; the only method here that returns a result instead of
     * answering through a callback.
     */
    TrackSharee existingTrackSharee(Long trackShareeId);
}
