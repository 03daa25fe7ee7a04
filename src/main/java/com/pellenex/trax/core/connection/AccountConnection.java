/*
 * Declares the account operations a connection must offer: registration, temporary registration,
 * login and logout, account and settings reads and writes, password change and reset, platform and
 * time-offset updates, and phone-number linking. Each method takes a JSON request body and a
 * callback that later receives a status and the reply content; Connection implements every one by
 * sending a single named backend method.
 */
package com.pellenex.trax.core.connection;

import org.json.JSONObject;

public interface AccountConnection
{
    void requestUpdateAccount(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestAccountDetails(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    /**
     * Connection inverts the reconnect flag into its oneTime argument. True lets the request wait
     * for a resend decision while disconnected. False sends at once or fails with NOT_CONNECTED.
     */
    void requestAccountDetails(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb, boolean reconnect);
    void requestCreateAccount(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestUpdateSettings(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestSettingDetails(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestChangePassword(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestResetPassword(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestLoginAccount(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestLoginAccount(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb, boolean reconnect);
    void requestLogoutAccount(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestUpdatePlatform(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestUpdateTimeOffset(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestIntegratePhoneNumber(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestVerifyPhoneNumber(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestCreateTemporaryAccount(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
}
