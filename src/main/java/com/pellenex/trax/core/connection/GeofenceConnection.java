/*
 * Declares geofence create, update, delete and read operations, each taking a JSON body and a
 * callback. Connection maps them to geofences_* backend methods and sends only the account-wide
 * list read without deferral.
 */
package com.pellenex.trax.core.connection;

import org.json.JSONObject;

public interface GeofenceConnection
{
    void requestCreateGeofence(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestDeleteGeofence(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestUpdateGeofence(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestGetGeofence(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestSingleGeofence(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
}
