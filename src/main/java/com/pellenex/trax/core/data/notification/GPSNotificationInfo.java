/*
 * Produces the GPS-alert display text once, at construction, by inserting the bolded tracker name
 * into the notif_format_gps resource string.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Notification;

public class GPSNotificationInfo  extends TrackerNotificationInfo
{
    private CharSequence m_displayText;

    GPSNotificationInfo(Resources res, Notification notification)
    {
        super(notification);
        // The notification must carry a tracker, since its name is read here without a check.
        m_displayText = buildDisplayText(res.getString(R.string.notif_format_gps), notification.getTracker().getName());
    }

    @Override
    public CharSequence getDisplayText()
    {
        return m_displayText;
    }
}
