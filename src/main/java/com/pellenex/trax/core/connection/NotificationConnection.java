/*
 * Declares the calls for fetching, marking read and clearing notifications; each takes a JSON
 * request and reports its outcome through a connection response callback.
 */
package com.pellenex.trax.core.connection;

import org.json.JSONObject;

public interface NotificationConnection {
    void requestNotifications(JSONObject request, BaseConnection.ConnectionResponseCallback callback);
    void requestReadNotifications(JSONObject request, BaseConnection.ConnectionResponseCallback callback);
    void requestClearNotifications(JSONObject request, BaseConnection.ConnectionResponseCallback callback);
}
