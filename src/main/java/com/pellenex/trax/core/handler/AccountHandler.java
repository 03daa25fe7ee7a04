/*
 * Contract for account work: loading, login by stored credentials or by email and password,
 * logout, creating and upgrading accounts, committing info, password and settings, and
 * phone-number verification. Most operations report through a boolean-style callback. Login
 * instead reports one of five integer status codes with a reason. createTraxAccount reports
 * through a connection response callback. Registered observers get the new settings together with
 * the set of keys that changed.
 */
package com.pellenex.trax.core.handler;

import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.handler.callback.BooleanHandlerCallback;

import java.util.Set;

public interface AccountHandler {

    interface AccountHandlerCallback extends BooleanHandlerCallback {
    }

    //
    // ================================================================================================================
    // AccountHandlerLoginCallback
    //
    // Callback for the login methods performed by the AccountHandler.
    //
    // The resulting status is passed to 'didCompleteRequest'
    // ================================================================================================================
    //

    interface AccountHandlerLoginCallback {
        /**
         * Plain int codes from 0 to 4; success is 4, not 0, so callers must compare against the
         * constants rather than test for zero.
         */
        public static final int StatusServerIssue = 0;                  // Service error / issue
        public static final int StatusFailedToken = 1;                  // Token failure
        public static final int StatusNeedEmailPassword = 2;            // Need email/password to get token
        public static final int StatusFailedEmailPassword = 3;          // Failed email/password
        public static final int StatusSuccess = 4;                      // Success

        public void didCompleteRequest(int statusCode, String reason);
    }

    //
    // ================================================================================================================
    // AccountObserver
    //
    // Notified of Account settings changes.
    // ================================================================================================================
    //

    interface AccountObserver {

        /**
         * changedKeys names the settings that changed, so an observer can act on just those
         * instead of reloading everything.
         */
        void didUpdateAccountSettings(AccountSettings newSettings, Set<String> changedKeys);
    }

    void loadAccount(AccountHandlerCallback callback);

    void registerAccountObserver(AccountObserver observer);

    void unregisterAccountObserver(AccountObserver observer);

    void verifyPhoneNumber(String phoneNumber, AccountHandlerCallback callback);

    void integratePhoneNumber(String phoneNumber, AccountHandlerCallback callback);

    /**
     * Overload without credentials; a StatusNeedEmailPassword result means the caller must retry
     * with the email-and-password overload below.
     */
    void loginAccount(AccountHandlerLoginCallback callback);

    void loginAccount(String email, String password, AccountHandlerLoginCallback loginCallback);

    void logoutAndClearAccount(AccountHandlerCallback callback);

    /**
     * Unlike the other methods, this one reports through
     * BaseConnection.ConnectionResponseCallback, even though the parameter is named loginCallback.
     */
    void createTraxAccount(AccountSettings signUpData, BaseConnection.ConnectionResponseCallback loginCallback);

    void commitAccountInfo(AccountSettings newAccountSettings, final AccountHandlerCallback accountHandlerCallback);

    void commitPassword(String oldPassword, String newPassword, AccountHandlerCallback callback);

    void commitAccountSettings(AccountSettings accountSettings, AccountHandlerCallback callback);

    /**
     * Takes no callback, unlike commitAccountSettings, so the caller gets no completion or failure
     * signal.
     */
    void commitAccountSettingsLocal(AccountSettings newSettings);

    /**
     * Synchronous getter, and the only member here that returns a value rather than answering
     * through a callback.
     */
    AccountSettings getAccountSettings();

    void upgradeTemporaryAccount(AccountSettings signUpData, AccountHandlerCallback callback);

    void resetPassword(String resetEmail, AccountHandlerCallback callback);
}
