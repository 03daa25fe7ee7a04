/*
 * Turns each typed request method into a named backend call and adds a deferral layer over
 * BaseConnection's send. A request with oneTime false made while the socket is not ready is not
 * sent. Instead, a Request holding a resend action and a cancel action goes to the
 * RequestListener, which decides later. The resend action sends with oneTime true, so it never
 * defers again. startObserving and stopObserving keep the id of the observer subscription in
 * m_observerRequestID, and the resend action also fills it in for a deferred observer_start.
 */
package com.pellenex.trax.core.connection;

import android.util.Log;

import com.pellenex.trax.core.connection.request.Request;

import org.json.JSONObject;

public class Connection extends BaseConnection implements TrackerConnnection, AccountConnection, GeofenceConnection, GeofenceScheduleConnection, NotificationConnection, TrackingConnection
{
    /**
     * When none has been set, getRequestListener creates one that ignores every request.
     */
    private RequestListener m_requestListener;

    /**
     * Id of the current observer_start request. It is null when not observing and while that
     * request is still deferred.
     */
    private String m_observerRequestID;

    public void startObserving(final ConnectionResponseCallback response, final TrackerUpdateCallback tracker, final NotificationUpdateCallback notification)
    {
        ConnectionUpdateCallback update = new ConnectionUpdateCallback()
        {
            @Override
            public void onUpdate(ConnectionMessageStatus status, String method, Object data)
            {
                // Pushed messages are split by method name: trackers_get_status goes to the
                // tracker callback, and every other method goes to the notification callback. When
                // the matching callback is null, that update is dropped.
                if(method.equals("trackers_get_status")) {
                    if (tracker != null) tracker.onTrackerUpdate(status, data);
                }
                else{
                    if (notification != null) notification.onNotificationUpdate(status, data);
                }
            }
        };

        // observe sends through this class's send with oneTime false. When not ready, the request
        // is deferred and the id here is null; the revive stores the id once it is sent.
        m_observerRequestID = observe("observer_start", null, response, update);
    }

    /**
     * Does nothing when no id is stored, which includes the time while observer_start is still
     * deferred. The id is cleared right after unObserve, whatever happens to the observer_end
     * request.
     */
    public void stopObserving(ConnectionResponseCallback response)
    {
        if(m_observerRequestID != null)
        {
            unObserve(m_observerRequestID, "observer_end", null, response);
            m_observerRequestID = null;
        }
    }

    /**
     * This is not an interface override. It sends with oneTime false, so it is deferred while
     * disconnected.
     */
    public void requestTrackerStatus(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_get_status", requestData, cb);
    }

    @Override
    public void requestCheckTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_available", requestData, cb);
    }

    @Override
    public void requestAddTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_add_full", requestData, cb);
    }

    @Override
    public void requestUpdateTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        Log.v("ConnectionDebug","UPDATING TRACKER: " + requestData);
        send("trackers_update_full", requestData, cb);
    }

    @Override
    public void requestRemoveTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_remove", requestData, cb);
    }

    @Override
    public void requestPingTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_ping_tracker", requestData, cb);
    }

    @Override
    public void requestSubscriptionCheckForTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        Log.d("ConnectionDebug","Subscription required");
        send("subscription_required", requestData, cb);
    }

    @Override
    public void requestAllTrackers(JSONObject requestData, ConnectionResponseCallback cb)
    {
        Log.d("ConnectionDebug","RequestAllTrackers");
        // oneTime true: the request is sent at once, or answered with NOT_CONNECTED when the
        // socket is not ready, and is never deferred.
        send("trackers_get_for_account", requestData, cb, true);
    }

    @Override
    public void requestFullTrackerData(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_get_full", requestData, cb);
    }

    @Override
    public void requestTrackerHistory(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("trackers_get_points_of_interest", requestData, cb);
    }

    @Override
    public void requestAddPhoneTracker(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_add_phone_tracker", requestData, cb);
    }

    @Override
    public void requestCreateAccount(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_register", requestData, cb);
    }

    @Override
    public void requestUpdateAccount(JSONObject requestData, ConnectionResponseCallback cb) {
        send("accounts_update", requestData, cb);
    }

    @Override
    public void requestAccountDetails(JSONObject requestData, ConnectionResponseCallback cb)
    {
        // Delegates with reconnect false, which becomes oneTime true, so this plain form is never
        // deferred.
        requestAccountDetails(requestData, cb, false);
    }

    @Override
    public void requestAccountDetails(JSONObject requestData, ConnectionResponseCallback cb, boolean reconnect) {
        // The flag is inverted. reconnect true gives oneTime false, so the call may be deferred
        // and resent. reconnect false sends now or fails with NOT_CONNECTED.
        send("accounts_get_account", requestData, cb, !reconnect);
    }

    @Override
    public void requestUpdateSettings(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_update_settings", requestData, cb);
    }

    @Override
    public void requestSettingDetails(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_get_settings", requestData, cb);
    }

    @Override
    public void requestChangePassword(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_change_password", requestData, cb);
    }

    @Override
    public void requestResetPassword(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_reset_password", requestData, cb);
    }

    @Override
    public void requestLoginAccount(JSONObject requestData, ConnectionResponseCallback cb) {
        requestLoginAccount(requestData, cb, false);
    }

    @Override
    public void requestLoginAccount(JSONObject requestData, ConnectionResponseCallback cb, boolean reconnect) {
        // Same inversion as in requestAccountDetails.
        send("accounts_login", requestData, cb, !reconnect);
    }

    @Override
    public void requestLogoutAccount(JSONObject requestData, ConnectionResponseCallback cb) {
        send("accounts_logout", requestData, cb);
    }

    @Override
    public void requestUpdatePlatform(JSONObject requestData, ConnectionResponseCallback cb)
    {
        // Platform and time-offset updates pass oneTime true, so they are never deferred.
        send("accounts_set_platform", requestData, cb, true);
    }

    @Override
    public void requestUpdateTimeOffset(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("accounts_update_time_offset", requestData, cb, true);
    }

    @Override
    public void requestIntegratePhoneNumber(JSONObject requestData, ConnectionResponseCallback cb) {
        send("accounts_integrate_phone_number", requestData, cb);
    }

    @Override
    public void requestVerifyPhoneNumber(JSONObject requestData, ConnectionResponseCallback cb) {
        send("accounts_verify_phone_number", requestData, cb);
    }

    @Override
    public void requestCreateTemporaryAccount(JSONObject requestData, ConnectionResponseCallback cb) {
        // Uses the same backend method as requestCreateAccount; only the request body can differ.
        send("accounts_register", requestData, cb);
    }

    @Override
    public void requestCreateGeofence(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("geofences_create", requestData, cb);
    }

    @Override
    public void requestUpdateGeofence(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("geofences_update", requestData, cb);
    }

    @Override
    public void requestDeleteGeofence(JSONObject requestData, ConnectionResponseCallback cb) {
        send("geofences_delete", requestData, cb);
    }

    @Override
    public void requestGetGeofence(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("geofences_get_for_account", requestData, cb, true);
    }

    @Override
    public void requestSingleGeofence(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("geofences_get", requestData, cb);
    }

    @Override
    public void requestGetSchedules(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("geofences_get_schedules", requestData, cb);
    }

    @Override
    public void requestUpdateSchedules(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("geofences_update_schedules", requestData, cb);
    }

    @Override
    public void requestNotifications(JSONObject requestData, ConnectionResponseCallback cb)
    {
        // Notification reads, marking and clearing all pass oneTime true, so they fail immediately
        // when disconnected.
        send("notifications_get_for_account", requestData, cb,true);
    }

    @Override
    public void requestReadNotifications(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("notifications_read", requestData, cb,true);
    }

    @Override
    public void requestClearNotifications(JSONObject requestData, ConnectionResponseCallback cb)
    {
        send("notifications_clear_for_account", requestData, cb,true);
    }

    @Override
    public void requestTrackerSubscribers(JSONObject requestData, ConnectionResponseCallback cb) {
        send("accounts_get_phone_tracker_subscribers", requestData, cb, true);
    }

    @Override
    public void requestMySharedDevices(JSONObject requestData, ConnectionResponseCallback cb) {
        send("trackers_get_shared", requestData, cb, true);
    }

    @Override
    public void requestDevicesSharedWithMe(JSONObject requestData, ConnectionResponseCallback cb) {
        send("trackers_get_shared_for_account", requestData, cb, true);
    }

    @Override
    public void requestGrantPermission(JSONObject json, ConnectionResponseCallback cb) {
        send("accounts_approve_phone_tracker", json, cb);
    }

    @Override
    public void requestDenyPermission(JSONObject json, ConnectionResponseCallback cb) {
        send("accounts_reject_phone_tracker", json, cb);
    }

    @Override
    public void requestRevokePermission(JSONObject json, ConnectionResponseCallback cb) {
        send("accounts_revoke_phone_tracker", json, cb);
    }

    @Override
    public void requestShareTracker(JSONObject jsonObject, ConnectionResponseCallback cb) {
        send("trackers_share_tracker", jsonObject, cb);
    }

    @Override
    public void requestVerifyShareTracker(JSONObject jsonObject, ConnectionResponseCallback response)
    {
        // Checking whether a tracker can be shared is never deferred, while sharing and revoking
        // go through the deferral path.
        send("trackers_can_share_tracker", jsonObject, response, true);
    }

    @Override
    public void requestCancelPermission(JSONObject jsonObject, ConnectionResponseCallback cb)
    {
        send("trackers_revoke_shared", jsonObject, cb);
    }

    @Override
    public String send(String methodName, Object requestData, ConnectionResponseCallback cb)
    {
        // Because this overrides BaseConnection.send, base-class calls such as unObserve's stop
        // message also pass through the deferral check.
        return send(methodName, requestData, cb, false);
    }

    /**
     * Returns null when the request is deferred, otherwise the id from BaseConnection.send.
     * Example: with the socket down, requestCreateGeofence sends nothing and the listener gets a
     * Request, while requestNotifications goes straight to the base send and its callback gets
     * NOT_CONNECTED at once.
     */
    public String send(final String methodName, final Object requestData, final ConnectionResponseCallback cb, final boolean oneTime) {
        String requestID = null;

        if (!oneTime && !isReady())
        {
            // Not connected: let the listener decide whether to resend or cancel the request
            Runnable revive = new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("ConnectionDebug","Send normal");
                    // oneTime true forces a real send attempt. If the socket is still not ready,
                    // the callback gets NOT_CONNECTED instead of another deferral.
                    String revivedID = send(methodName, requestData, cb, true);
                    // A deferred observer_start only gets its id here, and that id is what later
                    // lets stopObserving end it.
                    if ("observer_start".equals(methodName)) m_observerRequestID = revivedID;
                }
            };

            Runnable cancel = new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("ConnectionDebug","Not connected");
                    // Only the cancel action reports to the callback. Until the listener runs one
                    // of the two actions, the caller hears nothing.
                    cb.onResponseReceived(ConnectionMessageStatus.NOT_CONNECTED, null);
                }
            };

            // The default listener does nothing with the Request, so without setRequestListener a
            // deferred request is neither sent nor answered.
            getRequestListener().onCanResendRequest(new Request(revive, cancel));
        }
        else
        {
            Log.d("ConnectionDebug","OneTime");
            requestID = super.send(methodName, requestData, cb);
        }

        return requestID;
    }

    protected RequestListener getRequestListener()
    {
        // The no-op listener is created on first use, so callers never get null.
        if(m_requestListener == null)
        {
            m_requestListener = new RequestListener() {
                @Override
                public void onCanResendRequest(Request request) {

                }
            };
        }
        return m_requestListener;
    }

    /**
     * Passing null brings back the no-op default at the next deferral.
     */
    public void setRequestListener(RequestListener listener)
    {
        m_requestListener = listener;
    }

    /**
     * Receives pushed observer messages other than trackers_get_status, as routed by
     * startObserving.
     */
    public interface NotificationUpdateCallback
    {
        void onNotificationUpdate(ConnectionMessageStatus status, Object data);
    }

    /**
     * Receives pushed trackers_get_status messages from the observer subscription.
     */
    public interface TrackerUpdateCallback
    {
        void onTrackerUpdate(ConnectionMessageStatus status, Object data);
    }

    /**
     * Receives each deferred send, built from a resend action and a cancel action. The caller's
     * callback is answered only once one of these runs.
     */
    public interface RequestListener
    {
        void onCanResendRequest(Request request);
    }
}
