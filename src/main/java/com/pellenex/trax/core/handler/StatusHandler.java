package com.pellenex.trax.core.handler;

//
// The StatusHandler provides System status information.
//
public interface  StatusHandler {

    //
    // ================================================================================================================
    // StatusObserver
    //
    // Interface to which all UI classes  must implement
    // if they wish to be able to be notified of status
    // information changes by the COS
    // ================================================================================================================
    //

    public interface StatusObserver {

        /**
         * Plain int codes from 0 to 6; compare against these constants rather than against their
         * numeric order.
         */
        public static final int StatusIdle = 0;                  // No connection
        public static final int StatusNoInternet = 1;            // No network
        public static final int StatusServerDown = 2;            // We have network but server is down
        public static final int StatusConnecting = 3;            // In an attempt to connect
        public static final int StatusRequireUserPass = 4;       // User name and password are required
        public static final int StatusAuthenticating = 5;        // We are authenticating
        public static final int StatusAuthenticated = 6;         // We are connected and authenticated

        //
        // On connection update process
        //
        public void didChangeStatus(int newStatus);

        //
        // On initial registration of Observer
        //
        public void initialStatus(int newStatus);
    }

    /**
     * A newly registered observer receives initialStatus, and later changes arrive through
     * didChangeStatus.
     */
    void registerObserver(StatusObserver observer);

    /**
     * Pass the same instance that was registered.
     */
    void unregisterObserver(StatusObserver observer);
}
