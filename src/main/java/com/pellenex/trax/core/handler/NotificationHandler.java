package com.pellenex.trax.core.handler;

import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.handler.callback.BooleanHandlerCallback;

import java.util.List;

public interface NotificationHandler {

    //
    // ================================================================================================================
    // NotificationListObserver
    //
    // Interface to which all UI classes  must implement
    // if they wish to be able to be notified of Notification
    // information changes by the COS
    // ================================================================================================================
    //

    public interface NotificationListObserver {

        /**
         * Brackets a bulk load: willLoadNotifications comes before didLoadNotifications delivers
         * the list.
         */
        public void willLoadNotifications();

        public void didLoadNotifications(List<NotificationInfo> notifications);

        public void didAddNotification(NotificationInfo newNotification);

        public void willRemoveNotification(NotificationInfo newNotification);
    }

    //
    // =================================================================================================================
    // NotificationHandlerCallback
    //
    // General callback for all NotificationHandler methods. Indicates 'status' of call.
    //
    // Leveraging BooleanHandlerCallback
    //
    // =================================================================================================================
    //

    interface NotificationHandlerCallback extends BooleanHandlerCallback {
    }


    //
    // ================================================================================================================
    // NotificationCountObserver
    //
    // Interface to which all UI classes must implement
    // if they wish to be able to be notified of Notification count
    // information changes by the COS.
    // ================================================================================================================
    //

    public interface NotificationCountObserver extends NotificationListObserver {

        /**
         * Count observers also implement the four list callbacks. There is no separate register
         * method, so they are registered through registerListObserver.
         */
        public void didUpdateNotificationUnreadCount(int unread, int total);
    }

    /**
     * Notification ids here are boxed Long values.
     */
    public NotificationInfo existingNotification(Long notificationId);

    public void registerListObserver(NotificationListObserver observer);

    public void unregisterListObserver(NotificationListObserver observer);

    public void updateAllTrackRequestNotificationsToReadStatus(NotificationHandlerCallback callback);

    public void updateAllTrackingNotificationsToReadStatus(NotificationHandlerCallback callback);

    /**
     * Takes a list of ids, so several notifications can be marked read in one call.
     */
    public void updateNotificationToReadStatus(List<Long> notificationIds, NotificationHandlerCallback callback);

}
