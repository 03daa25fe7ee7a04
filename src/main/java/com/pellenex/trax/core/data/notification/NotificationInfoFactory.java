/*
 * Maps a notification's type to the NotificationInfo subclass that renders it, passing the
 * resources along so the subclass can build its text at once. Both tracking and tracking_allowed
 * go to TrackingNotificationInfo, which branches on the type itself.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.core.data.model.Notification;

public class NotificationInfoFactory
{
    public static NotificationInfo notificationInfoForNotification(Resources res, Notification notification)
    {
        // The type must be non-null, because switching on a null enum throws NullPointerException.
        Notification.NotificationType type = notification.getNotificationType();
        NotificationInfo info = null;
        switch(type)
        {
            case battery:
                info = new BatteryNotificationInfo(res, notification);
                break;

            case speed:
                info = new SpeedNotificationInfo(res, notification);
                break;

            case geofence:
                info = new GeofenceNotificationInfo(res, notification);
                break;

            case gps:
                info = new GPSNotificationInfo(res, notification);
                break;

            case tracking:
            case tracking_allowed:
                info = new TrackingNotificationInfo(res, notification);
                break;

            case track_request:
                info = new TrackRequestNotificationInfo(res, notification);
                break;

            case share:
                info = new SharingNotificationInfo(res, notification);
                break;

            // Types not listed fall through and the method returns null, so callers must handle a
            // missing info object.
            default:
                break;
        }

        return info;
    }
}
