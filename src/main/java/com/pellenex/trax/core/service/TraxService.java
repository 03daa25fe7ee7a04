/*
 * Public entry point that exposes the seven handlers held by MainService through shorter getter
 * names. Each getter returns what the matching getService…Handler method gives, with no caching or
 * checks of its own, and construction is passed straight to MainService.
 */
package com.pellenex.trax.core.service;

import android.content.ContextWrapper;

import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.MapUserHandler;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.handler.StatusHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.handler.TrackingHandler;

public class TraxService extends MainService {
//MARK: - Lifecycle

    public TraxService(ContextWrapper context, WTSApplication application) {
        // All setup is done by MainService; this class adds no state.
        super(context, application);
    }

//MARK: - Handler

    public StatusHandler getStatusHandler() {
        return getServiceStatusHandler();
    }

    public AccountHandler getAccountHandler() {
        return getServiceAccountHandler();
    }

    public GeofenceHandler getGeofenceHandler() {
        return getServiceGeofenceHandler();
    }

    public TrackerHandler getTrackerHandler() {
        return getServiceTrackerHandler();
    }

    public NotificationHandler getNotificationHandler() {
        return getServiceNotificationHandler();
    }

    public MapUserHandler getMapUserHandler() {
        return getServiceMapUserHandler();
    }

    public TrackingHandler getTrackingHandler() {
        return getServiceTrackingHandler();
    }
}
