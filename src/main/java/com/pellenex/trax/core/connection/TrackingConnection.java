/*
 * Declares the sharing and permission calls a connection offers: sharing a tracker and verifying
 * the share, granting, revoking, cancelling or denying permission, and listing shared devices and
 * a tracker's subscribers. Each call takes a JSON request and delivers its result through the
 * given callback.
 */
package com.pellenex.trax.core.connection;

import org.json.JSONObject;

public interface TrackingConnection {

    void requestShareTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestVerifyShareTracker(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestGrantPermission(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestMySharedDevices(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestTrackerSubscribers(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestRevokePermission(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestCancelPermission(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestDevicesSharedWithMe(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
    void requestDenyPermission(JSONObject jsObj, BaseConnection.ConnectionResponseCallback cb);
}
