/*
 * Builds the speed-alert text from the tracker name, a lowercased label and a formatted speed
 * limit, all taken from the notification and its JSON data.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.utils.ValueFormat;

public class SpeedNotificationInfo extends TrackerNotificationInfo
{
    private static final String KeySpeedLimit = "speed_limit";
    private static final String KeySpeedLabel = "label";

    private CharSequence m_displayText;

    SpeedNotificationInfo(Resources res, Notification notification)
    {
        super(notification);

        String trackerName = notification.getTracker().getName();

        String speedLabel = getData().optString(KeySpeedLabel, "");
        speedLabel = speedLabel.toLowerCase();
        // The three placeholders are filled in order: tracker name, label, then the formatted
        // limit.
        m_displayText = buildDisplayText(res.getString(R.string.notif_format_speed), trackerName, speedLabel, ValueFormat.formatSpeed(res, getSpeedLimit().longValue()));
    }

    public Long getSpeedLimit()
    {
        // The stored value is multiplied by 1000 before use, so 50 becomes 50000; a missing key
        // gives 0.
        return getData().optLong(KeySpeedLimit, 0L) * 1000L;
    }

    @Override
    public CharSequence getDisplayText()
    {
        return m_displayText;
    }
}
