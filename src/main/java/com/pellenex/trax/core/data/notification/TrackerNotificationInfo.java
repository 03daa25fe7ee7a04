/*
 * Common parent for notifications tied to a single tracker; it adds access to the Tracker object
 * held by the wrapped notification.
 */
package com.pellenex.trax.core.data.notification;

import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.core.data.model.Tracker;

public abstract class TrackerNotificationInfo extends NotificationInfo
{
    TrackerNotificationInfo(Notification notification)
    {
        super(notification);
    }

    public Tracker getTracker()
    {
        return m_notification.getTracker();
    }
}
