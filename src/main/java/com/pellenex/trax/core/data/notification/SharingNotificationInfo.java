/*
 * Renders tracker sharing events (shared, revoked, expired) as display text built from the owner's
 * name and the cached tracker name in the notification's JSON data, and exposes the shared
 * tracker's id. All values come from the data fields rather than from a Tracker object.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Notification;

import org.json.JSONObject;

public class SharingNotificationInfo extends NotificationInfo
{
    private static final String KeyType = "type";
    private static final String KeyOwnerFirstName = "owner_first_name";
    private static final String KeyOwnerLastName = "owner_last_name";
    private static final String KeyOwnerEmail = "owner_email_address";
    private static final String KeyTrackerName = "cached_tracker_name";
    private static final String TypeShared = "shared";
    private static final String TypeRevoked = "revoked";
    private static final String TypeExpired = "expired";
    private static final String KeyTrackerID = "cached_tracker_id";

    private CharSequence m_displayText;

    SharingNotificationInfo(Resources res, Notification notification)
    {
        super(notification);

        JSONObject data = getData();
        String trackerName = data.optString(KeyTrackerName, "");

        String ownerFirstName = data.optString(KeyOwnerFirstName, "");
        String ownerLastName = data.optString(KeyOwnerLastName, "");
        String ownerEmail = data.optString(KeyOwnerEmail, "");
        // The name is chosen by fallback: first and last name joined with a space, else whichever
        // of them is non-empty, else the email. For example, first "Ann" and last "" gives "Ann".
        String ownerName;
        if(ownerFirstName != null && ownerFirstName.length() > 0 && ownerLastName != null && ownerLastName.length() > 0)
        {
            ownerName = String.format("%s %s", ownerFirstName, ownerLastName);
        }
        else if(ownerFirstName != null && ownerFirstName.length() > 0)
        {
            ownerName = ownerFirstName;
        }
        else if(ownerLastName != null && ownerLastName.length() > 0)
        {
            ownerName = ownerLastName;
        }
        else
        {
            ownerName = ownerEmail;
            if (ownerName != null)
            {
                // Addresses on the service's own domain only show their local part
                if (ownerName.contains("@devices.example"))
                {
                    String[] nameComponents = ownerName.split("@");
                    ownerName = nameComponents[0];
                }
            }
        }

        String textFormat = "";
        // optString without a default returns "" for a missing key, and an unmatched type leaves
        // the format empty, which produces empty display text.
        String type = data.optString(KeyType);
        if(TypeShared.contentEquals(type))
        {
            textFormat = res.getString(R.string.notif_format_tracker_shared);
        }
        else if(TypeRevoked.contentEquals(type))
        {
            textFormat = res.getString(R.string.notif_format_tracker_revoked);
        }
        else if(TypeExpired.contentEquals(type))
        {
            textFormat = res.getString(R.string.notif_format_tracker_expired);
        }
        // The owner name fills the first placeholder and the tracker name the second.
        m_displayText = buildDisplayText(textFormat, ownerName, trackerName);
    }

    @Override
    public CharSequence getDisplayText()
    {
        return m_displayText;
    }

    /**
     * Returns the cached tracker id only for "shared" events; revoked, expired or unknown types
     * give null, and a shared event without the id key gives an empty string.
     */
    public String getSharedTrackerID()
    {
        JSONObject data = getData();
        String type = data.optString(KeyType);
        String trackerID = null;
        if(TypeShared.contentEquals(type))
        {
            trackerID = data.optString(KeyTrackerID);
        }
        return trackerID;
    }
}
