/*
 * Declares the tracker operations a connection offers: listing, adding and checking trackers,
 * fetching history or full data, pinging, removal, subscription checks and updates. Every call
 * takes a JSON object describing the request and returns nothing, handing its result to the given
 * response callback instead.
 */
package com.pellenex.trax.core.connection;

import org.json.JSONObject;

public interface TrackerConnnection {

    void requestAllTrackers(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestAddPhoneTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestAddTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestCheckTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestTrackerHistory(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestFullTrackerData(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestPingTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestRemoveTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestSubscriptionCheckForTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);

    void requestUpdateTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
}
