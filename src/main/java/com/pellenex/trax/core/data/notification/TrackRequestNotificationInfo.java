/*
 * Wraps track-request notifications without producing any text: getDisplayText always returns
 * null, so callers must not rely on it.
 */
package com.pellenex.trax.core.data.notification;

import android.content.res.Resources;

import com.pellenex.trax.core.data.model.Notification;

public class TrackRequestNotificationInfo extends NotificationInfo
{
    TrackRequestNotificationInfo(Resources res, Notification notification)
    {
        super(notification);
    }

    @Override
    public CharSequence getDisplayText()
    {
        return null;
    }
}
