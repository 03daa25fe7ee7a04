/*
 * Chooses the message shown in the map's status view from three inputs: the last connection status
 * from StatusHandler, whether account settings are loaded, and whether a user location is known.
 * onCreate must run first to obtain both handlers and a main-looper Handler; observers are
 * registered in onResume and removed in onPause. Observer callbacks pass through syncCallback,
 * which runs updateStatus at once on the main thread or posts it there from any other thread.
 * Connection and account messages take priority over the missing-location message, and only the
 * server-down and no-location messages make the view clickable.
 */
package com.pellenex.trax.main.map.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.handler.StatusHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.controller.ViewController;
import com.pellenex.trax.foundation.views.StatusView;

import java.util.Set;

public class StatusUpdatesController extends ViewController implements StatusHandler.StatusObserver,
        AccountHandler.AccountObserver {

    /**
     * Main-looper handler used to move updates onto the UI thread; it is nulled in onDestroy,
     * after which syncCallback drops updates.
     */
    private Handler m_handler;

    private AccountHandler m_accountHandler;
    private StatusHandler m_statusHandler;

    private StatusView m_statusView;

    /**
     * Set to -1 on resume, before any status has been reported.
     */
    private int m_lastStatus;
    private boolean m_hasAccountSettings;
    /**
     * Starts true, so the no-location message appears only after setUserLocation has received
     * null.
     */
    private boolean m_hasLocation = true;

    /**
     * A single shared runnable, so the removeCallbacksAndMessages call in onDestroy clears every
     * pending post of it.
     */
    private Runnable m_updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
        }
    };

    @Override
    public void onCreate(FragmentActivity activity) {
        super.onCreate(activity);

        m_handler = new Handler(Looper.getMainLooper());

        WTSApplication application = (WTSApplication)activity.getApplication();
        TraxService service = application.getService();

        m_statusHandler = service.getStatusHandler();
        m_accountHandler = service.getAccountHandler();
    }

    @Override
    protected void onCreateView(View rootView) {
        super.onCreateView(rootView);

        StatusView statusView = (StatusView) rootView.findViewById(R.id.mainmap_statusview);

        m_statusView = statusView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // sync account settings state
        AccountSettings settings = m_accountHandler.getAccountSettings();
        // Read before registering, so the flag is current even if no account callback arrives.
        m_hasAccountSettings = settings.isLoaded();

        m_accountHandler.registerAccountObserver(this);

        // Reset so that a reported status equal to the one seen before pausing still counts as a
        // change in didChangeStatus and refreshes the view.
        m_lastStatus = -1;
        m_statusHandler.registerObserver(this);
    }

    @Override
    protected void onPause() {
        m_accountHandler.unregisterAccountObserver(this);
        m_statusHandler.unregisterObserver(this);

        super.onPause();
    }

    @Override
    protected void onDestroyView() {
        m_statusView = null;

        super.onDestroyView();
    }

    @Override
    protected void onDestroy() {
        m_accountHandler = null;
        m_statusHandler = null;

        Handler handler = m_handler;
        // Drops any update runnables still queued.
        handler.removeCallbacksAndMessages(null);
        m_handler = null;

        super.onDestroy();
    }

    public void setUserLocation(Location location) {
        // Only whether a location exists matters; moving from one location to another causes no
        // redraw.
        boolean hasLocation = (location != null);
        if (m_hasLocation != hasLocation) {
            m_hasLocation = hasLocation;
            // Runs updateStatus on the calling thread, unlike the observer callbacks, which go
            // through syncCallback.
            updateStatus();
        }
    }

    private void updateStatus() {
        StatusView statusView = m_statusView;

        // Without a view there is nothing to draw; the fields still hold the latest state for the
        // next update.
        if (statusView != null) {
            TraxActivity activity = (TraxActivity) getActivity();
            WTSApplication application = (WTSApplication) activity.getApplication();

            // don't update the status view if the user is not logged in
            if (!application.isLoggedIn()) {
                return;
            }

            Resources res = getActivity().getResources();

            String text = null;
            View.OnClickListener listener = null;

            // For example, StatusConnecting gives the reconnecting text with no listener, so the
            // view is not clickable; StatusAuthenticated with settings loaded leaves text null.
            switch (m_lastStatus) {

                case StatusNoInternet:
                case StatusServerDown: {
                    text = res.getString(R.string.status_server_down);

                    // Tapping asks the service to reconnect; the activity is checked because the
                    // click may arrive after it has gone.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = getActivity();

                            if (activity != null) {
                                WTSApplication application = (WTSApplication)activity.getApplication();
                                TraxService service = application.getService();

                                service.connectService();
                            }
                        }
                    };
                } break;

                case StatusConnecting: {
                    text = res.getString(R.string.status_reconnecting);
                } break;

                case StatusAuthenticated: {
                    // Once settings are loaded, an authenticated status yields no message of its
                    // own.
                    if (!m_hasAccountSettings) {
                        text = res.getString(R.string.status_sync_settings);
                    }
                } break;

                case StatusAuthenticating: {
                    text = res.getString(R.string.status_authenticating);
                } break;

                default: {}
            }

            // The location warning fills in only when no connection or account message was chosen;
            // for example, StatusServerDown with no location still shows the server-down text.
            if (text == null && !m_hasLocation) {
                text = res.getString(R.string.status_no_location);

                // no-op listener so the view stays clickable
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                };
            }

            statusView.showMessage(text);
            statusView.setOnClickListener(listener);
            // The view is clickable only when one of the cases above set a listener.
            statusView.setClickable(listener != null);
        }
    }

    private void syncCallback(Runnable runnable) {
        Handler handler = m_handler;
        if (handler != null) {
            // On the main thread the runnable runs synchronously; from any other thread it is
            // queued on the main looper.
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }
    }

    /**
     * StatusObserver
     */

    @Override
    public void initialStatus(int status) {
        // The first reported status goes through the same change check as later ones.
        didChangeStatus(status);
    }

    @Override
    public void didChangeStatus(int status) {
        // Repeated reports of the same status cause no redraw.
        if (m_lastStatus != status) {
            m_lastStatus = status;

            syncCallback(m_updateRunnable);
        }
    }

    /**
     * AccountObserver
     */

    @Override
    public void didUpdateAccountSettings(AccountSettings settings, Set<String> modifiedKeys) {
        boolean hasAccountSettings = settings.isLoaded();
        // Only a change in the loaded state triggers a refresh; modifiedKeys is not consulted.
        if (m_hasAccountSettings != hasAccountSettings) {
            m_hasAccountSettings = hasAccountSettings;

            syncCallback(m_updateRunnable);
        }
    }
}
