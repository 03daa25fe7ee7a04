/*
 * Keeps the signed-in account's details in one lazily built MutableAccountSettings instance,
 * stores part of it in SharedPreferences, and exchanges changes with the server through
 * AccountConnection. Each server call builds a JSON body and sends it with a
 * ConnectionResponseCallback. That callback passes the reply to performCallback, where the cached
 * settings are updated and stored when needed. Observers are then told which request keys changed,
 * and last the caller's AccountHandlerCallback gets a success flag plus an error text. Only email,
 * token, starter flag, starter days and the location flag reach storage; profile and alert fields
 * live in memory until loadAccount fetches them again. Login either uses credentials, which
 * rebuild the cache, or the stored token, which the server may replace.
 */
package com.pellenex.trax.core.service;

import android.content.SharedPreferences;
import android.util.Base64;

import com.pellenex.trax.R;
import com.pellenex.trax.core.connection.AccountConnection;
import com.pellenex.trax.core.connection.BaseConnection.ConnectionMessageStatus;
import com.pellenex.trax.core.connection.BaseConnection.ConnectionResponseCallback;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.data.util.DiffUtil;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.utils.PhoneUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service account handler is the default implementation of the {@link com.pellenex.trax.core.handler.AccountHandler}
 * interface.
 * <p/>
 * It interacts with the storage system (Shared Preferences) and with the server through the account connection.
 */
public class ServiceAccountHandler extends BaseServiceHandler implements AccountHandler {
    /**
     * Keys for account state in the SharedPreferences given to the constructor. The starter user
     * and password keys are only read in this class: by the token-less login and by the upgrade
     * path.
     */
    private static final String PrefsEmail = "AccountEmail";
    private static final String PrefsToken = "AccountToken";
    private static final String PrefsStarterFlag = "StarterFlag";
    private static final String PrefsStarterUser = "StarterUsername";
    private static final String PrefsStarterPass = "StarterPassword";
    private static final String PrefsStarterDays = "StarterDaysRemaining";
    private static final String PrefsSendAccountLocation = "SendAccountLocation";

    private static final String ResponseContent = "content";

    private static final int DefaultStarterDays = 30;

    public AccountConnection m_connection;
    /**
     * Lazily built cache of the account. It is null until getAccountSettings first runs and again
     * after clearAccountSettings, so reads go through getAccountSettings rather than this field.
     */
    private AccountSettings.MutableAccountSettings m_accountSettings;
    /**
     * Observers told by informAccountUpdates. Adds, removals and the clear in close all happen
     * inside performCallback runnables, the same route the notification loop uses.
     */
    private Set<AccountObserver> m_observers = new HashSet<AccountObserver>();
    private SharedPreferences m_sharedPrefs;

    /**
     * The connection and preferences are kept as given; nothing is read from storage until the
     * first getAccountSettings call.
     */
    public ServiceAccountHandler(AccountConnection connection, SharedPreferences prefs) {
        m_connection = connection;
        m_sharedPrefs = prefs;
    }

    @Override
    public void close() {
        // The observer clear goes through performCallback like registration does, and it is queued
        // before the base handler is closed.
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_observers.clear();
            }
        });

        super.close();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                                                         Public methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public AccountSettings.MutableAccountSettings getAccountSettings() {
        // Built once from storage and then reused, so every caller shares and mutates the same
        // instance. Only the persisted subset is filled here; profile and alert fields stay at
        // their defaults until loadAccount sets them.
        if (m_accountSettings == null) {
            AccountSettings.MutableAccountSettings accountSettings = new AccountSettings.MutableAccountSettings();
            loadSettingsFromPreferences(accountSettings);
            m_accountSettings = accountSettings;
        }

        return m_accountSettings;
    }

    @Override
    public void loadAccount(AccountHandlerCallback callback) {
        loadAccount(callback, true);
    }

    /**
     * The reconnect flag is passed unchanged to requestAccountDetails; the one-argument overload
     * always uses true.
     */
    public void loadAccount(final AccountHandlerCallback callback, boolean reconnect) {
        // Once loadAccount has filled the settings, no request is made; the callback is still
        // handed to performCallbackAfter instead of being called directly.
        if (getAccountSettings().isLoaded()) {
            performCallbackAfter(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        //
                        // The account data is already available.
                        //
                        callback.didCompleteRequest(true, null, null);
                    }
                }
            });
        } else {
            // Two requests run in sequence: account details first, then settings details only if
            // the first succeeded. The account payload stays captured in infoData so both replies
            // are applied together once the second arrives.
            ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
                @Override
                public void onResponseReceived(final ConnectionMessageStatus infoStatus, final Object infoData) {
                    // Only an OK account reply starts the settings request; any other status goes
                    // straight to the error branch below.
                    if (ConnectionMessageStatus.OK.equals(infoStatus)) {
                        //
                        // Load the settings.
                        //
                        ConnectionResponseCallback response = new ConnectionResponseCallback() {
                            @Override
                            public void onResponseReceived(final ConnectionMessageStatus settingsStatus, final Object settingsData) {
                                performCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        String error = null;

                                        if (ConnectionMessageStatus.OK.equals(settingsStatus)) {
                                            AccountSettings.MutableAccountSettings settings = getAccountSettings();
                                            // Account details arrive as a JSON array whose first
                                            // element holds the profile; the settings reply is a
                                            // single JSON object.
                                            JSONArray infoDataList = (JSONArray) infoData;

                                            JSONObject infoDataMap = infoDataList.optJSONObject(0);
                                            settings.setEmail(infoDataMap.optString("email_address"));
                                            settings.setFirstName(infoDataMap.optString("firstname"));
                                            settings.setLastName(infoDataMap.optString("lastname"));
                                            // The server's remaining starter days replace the
                                            // cached count, which is one of the fields saved to
                                            // storage below.
                                            settings.setNumberOfStarterDaysRemaining(infoDataMap.optInt("days_left"));
                                            // A photo string that Base64 cannot decode is skipped,
                                            // and the picture already in the cache stays.
                                            try {
                                                byte[] photo = Base64.decode(infoDataMap.optString("photo"), Base64.DEFAULT);
                                                settings.setPicture(photo);
                                            } catch (Exception e) {
                                                //? Ignore
                                            }

                                            settings.setCity(infoDataMap.optString("city"));
                                            settings.setCountry(infoDataMap.optString("country"));
                                            settings.setIntegratedNumber(infoDataMap.optString("phone_number"));

                                            // Alert switches and their sounds come from the second
                                            // reply; optBoolean gives false and optString gives an
                                            // empty string for missing keys.
                                            JSONObject setDataMap = (JSONObject) settingsData;

                                            settings.setBatteryAlertsEnabled(setDataMap.optBoolean("battery_alert"));
                                            settings.setBatteryAlertSound(setDataMap.optString("battery_alert_sound"));
                                            settings.setSpeedAlertsEnabled(setDataMap.optBoolean("speed_alert"));
                                            settings.setSpeedAlertSound(setDataMap.optString("speed_alert_sound"));
                                            settings.setGeofenceAlertsEnabled(setDataMap.optBoolean("geofence_alert"));
                                            settings.setGeofenceAlertSound(setDataMap.optString("geofence_alert_sound"));
                                            settings.setGpsSignalAlertsEnabled(setDataMap.optBoolean("gps_signal_alert"));
                                            settings.setGpsSignalAlertSound(setDataMap.optString("gps_signal_alert_sound"));

                                            // Marking the settings loaded makes later loadAccount
                                            // calls answer at once without contacting the server.
                                            // saveSettingsToPreferences then stores only the
                                            // persisted subset; the profile and alert fields stay
                                            // in memory.
                                            settings.setLoaded(true);
                                            saveSettingsToPreferences(settings);

                                            //
                                            // Inform the observers about the change.
                                            //
                                            informAccountUpdates(new HashSet<String>());
                                        } else {
                                            // A failed settings request drops the account details
                                            // already received. The settings stay unloaded, so the
                                            // next loadAccount runs both requests again.
                                            error = getErrorMessage(settingsStatus);
                                        }

                                        if (callback != null) {
                                            callback.didCompleteRequest(error == null, error, null);
                                        }
                                    }
                                });
                            }
                        };
                        m_connection.requestSettingDetails(null, response);
                    } else {
                        // A failed account request reports its error without making the settings
                        // request.
                        performCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    String error = getErrorMessage(infoStatus);
                                    callback.didCompleteRequest(false, error, null);
                                }
                            }
                        });
                    }
                }
            };
            // The null body means the request carries no payload of its own.
            m_connection.requestAccountDetails(null, responseCallback, reconnect);
        }
    }

    @Override
    public void commitAccountInfo(final AccountSettings settings, final AccountHandlerCallback callback) {
        // The cached settings change only after the server accepts the update. The request body is
        // built below from the settings passed in, not from the cache.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;

                        // On OK every profile field is merged into the cache one by one.
                        if (ConnectionMessageStatus.OK.equals(status)) {
                            // DiffUtil.evalDiff gets this set together with the request key of
                            // each field. Observers are told only when the set ends up non-empty,
                            // and they receive it to see which fields moved.
                            Set<String> updates = new HashSet<String>();

                            AccountSettings.MutableAccountSettings old = getAccountSettings();
                            old.setEmail(DiffUtil.evalDiff(old.getEmail(), settings.getEmail(), "email_address", updates));
                            old.setFirstName(DiffUtil.evalDiff(old.getFirstName(), settings.getFirstName(), "firstname", updates));
                            old.setLastName(DiffUtil.evalDiff(old.getLastName(), settings.getLastName(), "lastname", updates));
                            old.setCity(DiffUtil.evalDiff(old.getCity(), settings.getCity(), "city", updates));
                            old.setCountry(DiffUtil.evalDiff(old.getCountry(), settings.getCountry(), "country", updates));
                            // The request always sends is_starter as 0, so on success the cached
                            // account stops being a starter one. A starter account therefore
                            // yields an "is_starter" entry in updates.
                            old.setIsStarterAccount(DiffUtil.evalDiff(old.isStarterAccount(), false, "is_starter", updates));

                            if (old.getPicture() != settings.getPicture()) {
                                old.setPicture(settings.getPicture());
                                updates.add("photo");
                            }

                            // Saved even when nothing changed, which rewrites email, token,
                            // starter flag, starter days and location flag from the in-memory
                            // copy.
                            saveSettingsToPreferences(old);
                            if (updates.size() > 0) {
                                //
                                // Inform the observers about the change.
                                //
                                informAccountUpdates(updates);
                            }
                        } else {
                            // Error code 102: the e-mail address is already taken.
                            if (data != null && data.getClass().equals(JSONObject.class) &&
                                    ((JSONObject) data).optInt("error_code") == 102) {
                                error = getString(R.string.err_account_email_taken);
                            } else {
                                // Any other failure, including replies that are not a JSONObject,
                                // falls back to the generic text for the status.
                                error = getErrorMessage(status);
                            }
                        }

                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        try {
            JSONObject data = new JSONObject();
            data.put("email_address", settings.getEmail());
            data.put("firstname", settings.getFirstName());
            data.put("lastname", settings.getLastName());

            // If encoding throws, for example on a null picture, an empty photo string is sent
            // instead of failing the whole request.
            try {
                data.put("photo", Base64.encodeToString(settings.getPicture(), Base64.DEFAULT));
            } catch (Exception e) {
                //? Picture failed.
                data.put("photo", "");
            }

            data.put("city", settings.getCity());
            data.put("country", settings.getCountry());
            // Committing profile info always ends starter status on the server, matching the local
            // change made on success.
            data.put("is_starter", 0);

            m_connection.requestUpdateAccount(data, responseCallback);
        } catch (JSONException e) {
            //? This should never happen.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void commitAccountSettingsLocal(AccountSettings settings) {
        // Updates the location flag in memory and in storage without any server call. The value
        // comes from the static AccountSettings flag.
        AccountSettings.MutableAccountSettings old = getAccountSettings();

        old.setSendUserLocationEnabled(AccountSettings.isSendUserLocationEnabled());
        saveBooleanSettingToPreferences(PrefsSendAccountLocation, AccountSettings.isSendUserLocationEnabled());
    }

    @Override
    public void commitAccountSettings(final AccountSettings settings, final AccountHandlerCallback callback) {
        // On OK the alert switches and sounds are copied into the cache but not written to
        // storage, so they last only until the cache is rebuilt.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;

                        if (ConnectionMessageStatus.OK.equals(status)) {
                            AccountSettings.MutableAccountSettings old = getAccountSettings();
                            old.setBatteryAlertsEnabled(settings.isBatteryAlertsEnabled());
                            old.setBatteryAlertSound(settings.getBatteryAlertSound());
                            old.setSpeedAlertsEnabled(settings.isSpeedAlertsEnabled());
                            old.setSpeedAlertSound(settings.getSpeedAlertSound());
                            old.setGeofenceAlertsEnabled(settings.isGeofenceAlertsEnabled());
                            old.setGeofenceAlertSound(settings.getGeofenceAlertSound());
                            old.setGpsSignalAlertsEnabled(settings.isGpsSignalAlertsEnabled());
                            old.setGpsSignalAlertSound(settings.getGpsSignalAlertSound());
                            // The location flag is taken from the static AccountSettings value and
                            // kept under its own key, so it survives a cache rebuild while the
                            // alert fields do not.
                            old.setSendUserLocationEnabled(AccountSettings.isSendUserLocationEnabled());
                            saveBooleanSettingToPreferences(PrefsSendAccountLocation, AccountSettings.isSendUserLocationEnabled());
                        } else {
                            error = getErrorMessage(status);
                        }

                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        // The location flag is not part of this request; only the four alert switches and their
        // four sounds are sent.
        try {
            JSONObject data = new JSONObject();

            data.put("battery_alert", settings.isBatteryAlertsEnabled());
            data.put("battery_alert_sound", settings.getBatteryAlertSound());
            data.put("speed_alert", settings.isSpeedAlertsEnabled());
            data.put("speed_alert_sound", settings.getSpeedAlertSound());
            data.put("geofence_alert", settings.isGeofenceAlertsEnabled());
            data.put("geofence_alert_sound", settings.getGeofenceAlertSound());
            data.put("gps_signal_alert", settings.isGpsSignalAlertsEnabled());
            data.put("gps_signal_alert_sound", settings.getGpsSignalAlertSound());

            m_connection.requestUpdateSettings(data, responseCallback);
        } catch (JSONException e) {
            //? This should never happen.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void commitPassword(String oldPassword, final String newPassword, final AccountHandlerCallback callback) {
        // A successful reply may carry a new token. A non-empty one replaces the cached token and
        // is stored; an absent or empty one leaves the old token in use.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            //
                            // Save the token.
                            //
                            String error = null;

                            // A failed status skips the token handling and reports the generic
                            // status text.
                            if (!ConnectionMessageStatus.OK.equals(status)) {
                                error = getErrorMessage(status);
                            } else {
                                try {
                                    // A reply body that is not a JSONObject throws here and is
                                    // swallowed, so the request still counts as successful without
                                    // a token change.
                                    String token = ((JSONObject) data).optString("token");
                                    if (token != null && token.length() > 0) {
                                        AccountSettings.MutableAccountSettings settings = getAccountSettings();
                                        settings.setServerToken(token);

                                        saveSettingsToPreferences(settings);
                                    }
                                } catch (Exception e) {
                                    //? Should never happen.
                                }
                            }

                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        JSONObject data = new JSONObject();

        try {
            data.put("password", newPassword);
            data.put("old_password", oldPassword);

            m_connection.requestChangePassword(data, responseCallback);
        } catch (JSONException e) {
            //? This should never happen.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void integratePhoneNumber(final String phoneNumber, final AccountHandlerCallback callback) {
        // A newly attached number always starts unverified; verifyPhoneNumber later flips that
        // flag.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = true;
                        String error = null;

                        if (ConnectionMessageStatus.OK.equals(status)) {
                            Set<String> updates = new HashSet<String>();

                            AccountSettings.MutableAccountSettings settings = getAccountSettings();
                            // The trimmed number is cached while the request sends it as given.
                            // Neither the number nor the verified flag is written to storage.
                            settings.setIntegratedNumber(DiffUtil.evalDiff(settings.getIntegratedNumber(), phoneNumber.trim(), "phone_number", updates));
                            settings.setIsPhoneNumberVerified(DiffUtil.evalDiff(settings.isPhoneNumberVerified(), false, "is_verified", updates));

                            if (updates.size() > 0) {
                                //
                                // Inform the observers about the change.
                                //
                                informAccountUpdates(updates);
                            }
                        } else {
                            success = false;
                            // BAD_REQUEST is read as the number already belonging to another
                            // account and gets its own message.
                            if (ConnectionMessageStatus.BAD_REQUEST.equals(status)) {
                                error = getString(R.string.err_account_mobile_number_taken);
                            } else {
                                error = getErrorMessage(status);
                            }
                        }

                        if (callback != null) {
                            callback.didCompleteRequest(success, error, null);
                        }
                    }
                });
            }
        };

        try {
            JSONObject data = new JSONObject();
            data.put("phone_number", phoneNumber);
            m_connection.requestIntegratePhoneNumber(data, responseCallback);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void verifyPhoneNumber(String verificationCode, final AccountHandlerCallback callback) {
        // Only the verified flag changes on success; the number itself stays as
        // integratePhoneNumber cached it.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;

                        if (ConnectionMessageStatus.OK.equals(status)) {
                            Set<String> updates = new HashSet<String>();

                            AccountSettings.MutableAccountSettings settings = getAccountSettings();
                            // Verifying an already verified number adds no key, so observers are
                            // not told.
                            settings.setIsPhoneNumberVerified(DiffUtil.evalDiff(settings.isPhoneNumberVerified(), true, "is_verified", updates));

                            if (updates.size() > 0) {
                                //
                                // Inform the observers about the change.
                                //
                                informAccountUpdates(updates);
                            }
                        } else {
                            // On BAD_REQUEST the server's text is shown as is when the body is a
                            // plain String. Any other failure uses the generic text for the
                            // status.
                            if (ConnectionMessageStatus.BAD_REQUEST.equals(status) && data instanceof String) {
                                error = (String) data;
                            } else {
                                error = getErrorMessage(status);
                            }
                        }

                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        try {
            JSONObject data = new JSONObject();
            data.put("verification_code", verificationCode);
            m_connection.requestVerifyPhoneNumber(data, responseCallback);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports only success or failure: no error text is passed and no local state changes.
     */
    public void updatePlatform(final AccountHandlerCallback callback) {
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                // The status is read on the connection's callback; only the resulting flag is
                // carried into the runnable.
                final boolean success = ConnectionMessageStatus.OK.equals(status);
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.didCompleteRequest(success, null, null);
                        }
                    }
                });
            }
        };

        try {
            // Sends the platform name together with the measurement system reported by PhoneUtils.
            String measurmentSytem = PhoneUtils.getMesaurmentSystem();

            JSONObject platformData = new JSONObject();
            platformData.put("platform", "android");
            platformData.put("measurement_system", measurmentSytem);

            m_connection.requestUpdatePlatform(platformData, responseCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like updatePlatform, the callback only learns whether the status was OK, and nothing local
     * changes.
     */
    public void updateTimeOffset(final AccountHandlerCallback callback) {
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                final boolean success = ConnectionMessageStatus.OK.equals(status);
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.didCompleteRequest(success, null, null);
                        }
                    }
                });
            }
        };

        try {
            // Get Default TimeZone
            TimeZone timeZone = TimeZone.getDefault();
            long currentTime = System.currentTimeMillis();
            // getOffset accounts for daylight saving at this instant. The result is in
            // milliseconds and is negative for zones west of UTC.
            long timeOffsetFromNow = timeZone.getOffset(currentTime);
            currentTime += timeOffsetFromNow;
            // The value sent is the current local wall-clock time in whole seconds since the
            // epoch. At 1,000,000,000,000 ms with a +2 hour zone, 7,200,000 ms are added and
            // 1,000,007,200 is sent.
            long offset = TimeUnit.MILLISECONDS.toSeconds(currentTime);

            JSONObject data = new JSONObject();
            data.put("time_offset", offset);

            m_connection.requestUpdateTimeOffset(data, responseCallback);

        } catch (JSONException e) {
            // The system will never throw such an error.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void loginAccount(final String email, final String password, final AccountHandlerLoginCallback callback) {
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = ConnectionMessageStatus.OK.equals(status);
                        boolean unauth = ConnectionMessageStatus.UNAUTHORIZED.equals(status);
                        String error = null;

                        // Only statuses other than OK and UNAUTHORIZED get a generic error
                        // message.
                        if (!success && !unauth) {
                            error = getErrorMessage(status);
                        }

                        String token = null;
                        if (success) {
                            try {
                                // A reply body that is not a JSONObject throws and is swallowed,
                                // leaving token null so the attempt counts as failed.
                                token = ((JSONObject) data).optString("token");
                            } catch (Exception e) {
                                //? Should never happen.
                            }
                        }

                        if (token != null && token.length() > 0) {
                            // Dropping the cache makes getAccountSettings rebuild it from storage,
                            // so only the persisted subset comes back before email and token are
                            // replaced. Nothing here saves them; the new token reaches storage on
                            // a later save.
                            clearAccountSettings();
                            AccountSettings.MutableAccountSettings settings = getAccountSettings();
                            settings.setEmail(email);
                            settings.setServerToken(token);

                            // Profiler records a named checkpoint for each outcome; the result
                            // passed to the callback does not depend on it.
                            Profiler.passCheckpoint("LOGIN_AUTHENTICATION_SUCCESSFUL");
                        } else {
                            // Covers both a failed status and an OK reply whose token is missing
                            // or empty. In the latter case error stays null and the result code is
                            // 0.
                            success = false;

                            Profiler.passCheckpoint("LOGIN_AUTHENTICATION_FAILED");
                        }

                        if (callback != null) {
                            // Result codes: 4 = logged in, 3 = invalid credentials, 0 = error.
                            callback.didCompleteRequest(success ? 4 : (unauth ? 3 : 0), error);
                        }
                    }
                });
            }
        };

        // Missing or empty credentials never reach the server; the callback is still deferred
        // through performCallbackAfter.
        if (email == null || email.length() == 0 || password == null || password.length() == 0) {
            performCallbackAfter(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        // Result code 2: no credentials to log in with.
                        callback.didCompleteRequest(2, null);
                    }
                }
            });
        } else {
            try {
                JSONObject data = new JSONObject();
                data.put("email_address", email);
                data.put("password", password);

                m_connection.requestLoginAccount(data, responseCallback, true);
            } catch (JSONException e) {
                //? This should never happen.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void loginAccount(final AccountHandlerLoginCallback callback) {
        AccountSettings.MutableAccountSettings settings = getAccountSettings();
        String token = settings.getServerToken();
        // After logout the stored token reads back as an empty string, so both null and empty take
        // this path.
        if (token == null || token.length() == 0) {
            String email = null;
            String password = null;

            // Only starter accounts have stored credentials to retry with; otherwise email and
            // password stay null and the credential path answers with result code 2. On a first
            // run the starter flag defaults to true, but with no stored starter user the result is
            // still 2.
            if (settings.isStarterAccount()) {
                SharedPreferences prefs = m_sharedPrefs;
                email = prefs.getString(PrefsStarterUser, null);
                password = prefs.getString(PrefsStarterPass, null);
            }

            loginAccount(email, password, callback);
        } else {
           ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
               @Override
               public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                   performCallback(new Runnable() {
                       @Override
                       public void run() {
                           boolean success = ConnectionMessageStatus.OK.equals(status);
                           // Here BAD_REQUEST, not UNAUTHORIZED, marks the token as refused.
                           boolean unauth = ConnectionMessageStatus.BAD_REQUEST.equals(status);
                           String error = null;

                           if (!success && !unauth) {
                               error = getErrorMessage(status);
                           }

                           // Starts from the token already cached, so any outcome without a
                           // replacement keeps it.
                           String token = getAccountSettings().getServerToken();

                           if (success) {
                               try {
                                   // The reply may carry a replacement token; the second argument
                                   // keeps the current one when the key is missing.
                                   token = ((JSONObject) data).optString("token", token);
                               } catch (Exception e) {
                                   //Should never happen.
                               }

                               Profiler.passCheckpoint("TOKEN_AUTHENTICATION_SUCCESSFUL");
                           } else if (unauth) {
                               Profiler.passCheckpoint("TOKEN_AUTHENTICATION_FAILED");
                           }

                           // Saved on every outcome, including errors, so a refused token stays
                           // stored unchanged.
                           AccountSettings.MutableAccountSettings settings = getAccountSettings();
                           settings.setServerToken(token);

                           saveSettingsToPreferences(settings);

                           if (callback != null) {
                               // Result codes: 4 = logged in, 1 = token rejected, 0 = error.
                               callback.didCompleteRequest(success ? 4 : (unauth ? 1 : 0), error);
                           }
                       }
                   });
               }
           };

           try {
               JSONObject data = new JSONObject();
               data.put("token", settings.getServerToken());
               // Unlike credential login, the two-argument request form is used here, with the
               // cached token as the only field.
               m_connection.requestLoginAccount(data, responseCallback);
           } catch (JSONException e) {
               //? This should never happen.
               throw new RuntimeException(e);
           }
        }
    }

    @Override
    public void logoutAndClearAccount(final AccountHandlerCallback callback) {
        // Local state changes only after the server confirms the logout; a failed request leaves
        // token and starter days as they were.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;

                        if (ConnectionMessageStatus.OK.equals(status)) {
                            AccountSettings.MutableAccountSettings settings = getAccountSettings();
                            settings.setNumberOfStarterDaysRemaining(0);
                            // SharedPreferences removes a key written with a null string. On the
                            // next load the token therefore reads back as the empty default, and
                            // loginAccount takes the credential path.
                            settings.setServerToken(null);

                            saveSettingsToPreferences(settings);
                        } else {
                            error = getErrorMessage(status);
                        }

                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        // The null body means the request carries no payload; the connection identifies the
        // session itself.
        m_connection.requestLogoutAccount(null, responseCallback);
    }

    /**
     * The caller's ConnectionResponseCallback gets the raw reply directly. There is no
     * performCallback step, no cache update and no storage change here.
     */
    @Override
    public void createTraxAccount(AccountSettings settings, ConnectionResponseCallback callback) {
        try {
            JSONObject data = new JSONObject();
            // New accounts are created as full, non-starter accounts. Unlike commitAccountInfo,
            // the password is sent in the same request.
            data.put("is_starter", 0);
            data.put("firstname", settings.getFirstName());
            data.put("lastname", settings.getLastName());
            data.put("email_address", settings.getEmail());
            data.put("city", settings.getCity());
            data.put("country", settings.getCountry());

            try {
                // As in commitAccountInfo, a picture that fails to encode is sent as an empty
                // string.
                data.put("photo", Base64.encodeToString(settings.getPicture(), Base64.DEFAULT));
            } catch (Exception e) {
                //? Picture failed.
                data.put("photo", "");
            }

            data.put("password", settings.getPassword());

            m_connection.requestCreateAccount(data, callback);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void upgradeTemporaryAccount(final AccountSettings settings, final AccountHandlerCallback callback) {
        commitAccountInfo(settings, new AccountHandlerCallback() {
            @Override
            public void didCompleteRequest(boolean success, final String errorMessage, final String serverMessage) {
                if (success) {
                    //
                    // Commit the password.
                    //
                    String oldPassword = m_sharedPrefs.getString(PrefsStarterPass, "");
                    commitPassword(oldPassword, settings.getPassword(), new AccountHandlerCallback() {
                        @Override
                        public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                            callback.didCompleteRequest(success, errorMessage, serverMessage);
                        }
                    });
                } else {
                    callback.didCompleteRequest(success, errorMessage, serverMessage);
                }
            }
        });
    }

    @Override
    public void resetPassword(String email, final AccountHandlerCallback callback) {
        // Nothing local changes; the callback sees only whether the status was OK.
        ConnectionResponseCallback responseCallback = new ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            String error = null;
                            if (!ConnectionMessageStatus.OK.equals(status)) {
                                error = getErrorMessage(status);
                            }

                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        try {
            JSONObject data = new JSONObject();
            data.put("email_address", email);

            m_connection.requestResetPassword(data, responseCallback);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void registerAccountObserver(final AccountObserver observer) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_observers.add(observer);
            }
        });
    }

    @Override
    public void unregisterAccountObserver(final AccountObserver observer) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_observers.remove(observer);
            }
        });
    }

    /**
     * Observers get the shared cached settings object itself along with the keys. loadAccount
     * passes an empty set after a full reload.
     */
    private void informAccountUpdates(final Set<String> updates) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                AccountSettings settings = getAccountSettings();
                for (AccountObserver observer : m_observers) {
                    observer.didUpdateAccountSettings(settings, updates);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //                                                        Private methods
    ///////////////////////////////////////////////////////////////////////////

    private void clearAccountSettings() {
        // The next getAccountSettings call rebuilds the instance from storage, so fields kept only
        // in memory, such as profile, alerts and the loaded flag, are lost.
        m_accountSettings = null;
    }

    /**
     * Fills only the persisted fields. Absent keys give false for location, an empty email and
     * token, a starter account and zero starter days.
     */
    private void loadSettingsFromPreferences(AccountSettings.MutableAccountSettings settings) {
        SharedPreferences prefs = m_sharedPrefs;

        boolean b = prefs.getBoolean(PrefsSendAccountLocation, false);
        settings.setSendUserLocationEnabled(b);

        settings.setEmail(prefs.getString(PrefsEmail, ""));
        settings.setServerToken(prefs.getString(PrefsToken, ""));

        settings.setIsStarterAccount(prefs.getBoolean(PrefsStarterFlag, true));
        settings.setNumberOfStarterDaysRemaining(prefs.getInt(PrefsStarterDays, 0));
    }

    /**
     * commit writes synchronously before returning. The location value comes from the static
     * AccountSettings flag, not from the instance passed in.
     */
    private void saveSettingsToPreferences(AccountSettings.MutableAccountSettings settings) {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();

        editor.putString(PrefsEmail, settings.getEmail());
        editor.putString(PrefsToken, settings.getServerToken());

        editor.putBoolean(PrefsStarterFlag, settings.isStarterAccount());
        editor.putInt(PrefsStarterDays, settings.getNumberOfStarterDaysRemaining());

        editor.putBoolean(PrefsSendAccountLocation, AccountSettings.isSendUserLocationEnabled());

        editor.commit();
    }

    /**
     * Stores one boolean under its own key without rewriting the other account keys; used for the
     * location flag.
     */
    private void saveBooleanSettingToPreferences(String key, boolean bool) {
        SharedPreferences.Editor editor = m_sharedPrefs.edit();

        editor.putBoolean(key, bool);
        editor.commit();
    }
}
