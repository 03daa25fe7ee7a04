/*
 * Builds the localized, bolded battery-alert text for a tracker notification from the tracker name
 * and the limit stored in the notification's JSON data.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Notification;

import java.util.Locale;

import org.json.JSONObject;

public class BatteryNotificationInfo extends TrackerNotificationInfo
{
    private static final String NotificationDataBatteryLimit = "battery_level_limit";

    private CharSequence m_displayText;

    BatteryNotificationInfo(Resources res, Notification notification)
    {
        super(notification);
        // The limit is read as a fraction, scaled by 100 and formatted with no decimals, so a
        // stored 0.2 becomes "20".
        m_displayText = buildDisplayText(res.getString(R.string.notif_format_battery), notification.getTracker().getName(), String.format(Locale.getDefault(), "%.00f", getBatteryPercentage() * 100));
    }

    /**
     * This constructor builds no text, so getDisplayText returns null for instances made through
     * it.
     */
    public BatteryNotificationInfo(Notification notification)
    {
        super(notification);
    }

    public float getBatteryPercentage()
    {
        JSONObject data = getData();
        // A missing key or unparsable data yields 0.0.
        return (float)data.optDouble(NotificationDataBatteryLimit, 0.0);
    }

    @Override
    public CharSequence getDisplayText()
    {
        return m_displayText;
    }
}
