/*
 * Produces display text for two kinds of tracking notifications. tracking_allowed names the cached
 * allowed tracker; tracking picks a denied, revoked or expired format from the data's "type" field
 * and names the tracked tracker. It also exposes the referenced tracker id for allowed
 * notifications, and the text is computed once in the constructor.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Notification;

import org.json.JSONObject;

public class TrackingNotificationInfo extends NotificationInfo
{
    private static final String DataKeyTrackingType = "type";
    private static final String DataTrackingTypeRejected = "rejected";
    private static final String DataTrackingTypeRevoked = "revoked";
    private static final String DataTrackingTypeExpired = "expired";
    private static final String DataKeyTrackingTrackerName = "tracker_name";
    private static final String DataKeyAllowedTrackerName = "cached_tracker_name";
    private static final String DataKeyAllowedTrackerID = "cached_tracker_id";

    private CharSequence m_displayText;

    TrackingNotificationInfo(Resources res, Notification notification)
    {
        super(notification);

        // Stays null for any other notification type, in which case getDisplayText returns null.
        CharSequence displText = null;
        Notification.NotificationType type = notification.getNotificationType();
        JSONObject data = getData();
        if(type == Notification.NotificationType.tracking_allowed)
        {
            // Allowed notifications read "cached_tracker_name" while tracking ones read
            // "tracker_name"; a missing key gives an empty string.
            String allowedTrackerName = data.optString(DataKeyAllowedTrackerName);
            String textFormat = res.getString(R.string.notif_format_track_allowed);
            displText = buildDisplayText(textFormat, allowedTrackerName);
        }
        else if(type == Notification.NotificationType.tracking)
        {
            String trackingTrackerName = data.optString(DataKeyTrackingTrackerName);
            String textFormat = "";
            String trackingType = data.optString(DataKeyTrackingType);
            // An unmatched type value keeps the empty format, giving empty rather than null text.
            if(DataTrackingTypeRejected.contentEquals(trackingType))
            {
                textFormat = res.getString(R.string.notif_format_track_denied);
            }
            else if(DataTrackingTypeRevoked.contentEquals(trackingType))
            {
                textFormat = res.getString(R.string.notif_format_track_revoked);
            }
            else if(DataTrackingTypeExpired.contentEquals(trackingType))
            {
                textFormat = res.getString(R.string.notif_format_track_expired);
            }
            displText = buildDisplayText(textFormat, trackingTrackerName);
        }

        m_displayText = displText;
    }

    @Override
    public CharSequence getDisplayText()
    {
        return m_displayText;
    }

    public String getTrackerIDReference()
    {
        String trackerID = null;

        // The check uses the model's type on each call, with nothing cached. Other types return
        // null, and an allowed notification without the id gives an empty string.
        if(m_notification.getNotificationType() == Notification.NotificationType.tracking_allowed)
        {
            JSONObject data = getData();
            trackerID = data.optString(DataKeyAllowedTrackerID);
        }

        return trackerID;
    }
}
