/*
 * Turns a geofence notification into display text naming the tracker and the geofence, choosing
 * the entered or exited format from the "type" field in the notification's JSON data. The text is
 * computed once in the constructor and cached for getDisplayText.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.core.data.model.Tracker;

import org.json.JSONObject;

public class GeofenceNotificationInfo extends TrackerNotificationInfo {
    private static final String KeyDirection = "type";
    private static final String DirectionEnter = "enter";
    private static final String DirectionExit = "exit";

    private CharSequence m_displayText;

    GeofenceNotificationInfo(Resources res, Notification notification)
    {
        super(notification);
        Tracker tracker = notification.getTracker();
        // Both the tracker and the geofence must be present, because their names are read below
        // without a check.
        Geofence geofence = notification.getGeofence();

        String trackerName = tracker.getName();
        String geofenceName = geofence.getName();
        String textFormat = "";
        JSONObject data = getData();
        // Any other value, including a missing key, leaves the format empty, so the resulting
        // display text is empty rather than null.
        String direction = data.optString(KeyDirection, "");
        if(DirectionEnter.contentEquals(direction))
        {
            textFormat = res.getString(R.string.notif_geofence_entered);
        }
        else if(DirectionExit.contentEquals(direction))
        {
            textFormat = res.getString(R.string.notif_geofence_exited);
        }
        m_displayText = buildDisplayText(textFormat, trackerName, geofenceName);
    }

    public Geofence getGeofence()
    {
        return m_notification.getGeofence();
    }

    @Override
    public CharSequence getDisplayText()
    {
        return m_displayText;
    }
}
