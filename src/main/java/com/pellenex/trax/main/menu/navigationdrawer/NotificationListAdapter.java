/*
 * Shows the user's notifications in a RecyclerView, as time stamp and display text, and reacts to
 * changes reported by the notification handler through the observer methods. Track request
 * notifications are filtered out, both when a full list is loaded and when one is added. A shared
 * throbber view switches between a loading spinner and a "no results" label depending on whether a
 * load produced any items. The inflater, resources and throbber view must be set before the
 * adapter is attached or registered.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.data.notification.TrackRequestNotificationInfo;
import com.pellenex.trax.core.handler.NotificationHandler;

import java.util.ArrayList;
import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationListViewHolder> implements NotificationHandler.NotificationListObserver {

    /**
     * Adapter-owned list: setNotifications always builds a new list, so clearing or adding here
     * never touches the caller's list.
     */
    private List<NotificationInfo> m_notifications = new ArrayList<>();
    private           LayoutInflater m_inflater;
    private           Resources      m_resources;
    private           View           m_throbberView;
    private           Context        m_context;
    private           NotificationListItemListener m_listener;
    private           TraxActivity m_traxActivity;
    /**
     * Original throbber label text, saved the first time it is replaced by the "no results" text
     * so willLoadNotifications can restore it.
     */
    private           CharSequence   m_throbberLoadingText;

    public static class NotificationListViewHolder extends RecyclerView.ViewHolder {

        public ImageView profileImage;
        public ImageView profileImageBackground;
        public TextView notificationNameText;
        public TextView notificationDescriptionText;
        public RelativeLayout container;

        public NotificationListViewHolder(View itemView)
        {
            super(itemView);

            this.profileImage = (ImageView) itemView.findViewById(R.id.fragment_alert_list_item_profile_image_holder);
            this.profileImageBackground = (ImageView) itemView.findViewById(R.id.fragment_alert_list_item_profile_background_holder);
            this.notificationNameText = (TextView) itemView.findViewById(R.id.fragment_alert_list_item_alert_name_text);
            this.notificationDescriptionText = (TextView) itemView.findViewById(R.id.fragment_alert_list_item_description_text);
            this.container = (RelativeLayout) itemView.findViewById(R.id.fragment_alert_list_item_container);
        }
    }

    @Override
    public NotificationListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = m_inflater.inflate(R.layout.fragment_alert_list_item, parent, false);

        NotificationListViewHolder notificationItemHolder = new NotificationListViewHolder(view);

        return notificationItemHolder;
    }

    @Override
    public void onBindViewHolder(NotificationListViewHolder notificationItemHolder, int position)
    {
        NotificationInfo notificationInfo = m_notifications.get(position);

        // The description line shows the time stamp's toString() form.
        notificationItemHolder.notificationDescriptionText.setText(notificationInfo.getTimeStamp().toString());
        notificationItemHolder.notificationNameText.setText(notificationInfo.getDisplayText());
    }

    @Override
    public int getItemCount() {

        return m_notifications.size();
    }


    // region NotificationListObserver

    @Override
    public void willLoadNotifications() {
        // Shows the spinner and, if a previous empty load replaced the label, puts back the saved
        // loading text.
        m_throbberView.setVisibility(View.VISIBLE);
        if (m_throbberLoadingText != null)
        {
            ((TextView) m_throbberView.findViewById(R.id.fragment_throbber_text)).setText(m_throbberLoadingText);
        }
        m_throbberView.findViewById(R.id.fragment_throbber_loader).setVisibility(View.VISIBLE);
    }

    @Override
    public void didLoadNotifications(List<NotificationInfo> notifs) {
        // A null or empty result clears the previous list. The throbber becomes a "no results"
        // label with its spinner hidden.
        if (notifs == null || notifs.size() == 0)
        {
            m_throbberView.setVisibility(View.VISIBLE);

            TextView label = (TextView)
                    m_throbberView.findViewById(R.id.fragment_throbber_text);

            // Only the first replacement saves the label, so the "no results" text is never saved
            // as the loading text.
            if (m_throbberLoadingText == null)
                m_throbberLoadingText = label.getText();
            label.setText(m_resources.getString(R.string.fragment_list_pages_alerts_no_results_text));

            m_throbberView.findViewById(R.id.fragment_throbber_loader).setVisibility(View.GONE);

            // Clearing in place is fine here because the list is always the adapter's own copy.
            m_notifications.clear();
            notifyDataSetChanged();
        }
        else
        {
            m_throbberView.setVisibility(View.GONE);
            // setNotifications drops track requests, so a load made up only of track requests
            // shows no rows and no "no results" label.
            setNotifications(notifs);
            notifyDataSetChanged();
        }
    }

    @Override
    public void didAddNotification(NotificationInfo notif) {
        // Track requests are not listed here, as in setNotifications.
        if (notif instanceof TrackRequestNotificationInfo) {
            return;
        }
        // The throbber is hidden because the list may have been showing the "no results" label
        // before this first item arrived.
        m_throbberView.setVisibility(View.GONE);
        m_notifications.add(notif);
        notifyDataSetChanged();
    }

    @Override
    public void willRemoveNotification(NotificationInfo notif) {
        // Removes the first element equal to the argument. If none matches, only the refresh
        // happens.
        m_notifications.remove(notif);
        notifyDataSetChanged();
    }
    // endregion

    public void setNotifications(List<NotificationInfo> notifications) {

        // Removing track request notifications
        List<NotificationInfo> trimmedNotifications = new ArrayList<NotificationInfo>();
        // Keeps order. For example, [alert, trackRequest, alert] becomes [alert, alert].
        for (NotificationInfo notification : notifications )
        {
            if( !(notification instanceof TrackRequestNotificationInfo) )
                trimmedNotifications.add(notification);
        }

        m_notifications = trimmedNotifications;
    }

    public void setThrobberView(View throbberView) {
        m_throbberView = throbberView;
    }

    public void setInflater(LayoutInflater inflater) {
        this.m_inflater = inflater;
    }

    public void setResources(Resources resources) {
        this.m_resources = resources;
    }

    public void setContext(Context context) {
        this.m_context = context;
    }

    public void setActivity(TraxActivity traxActivity) {
        this.m_traxActivity = traxActivity;
    }

    public void setListener(NotificationListItemListener listener) { m_listener = listener; }

    public interface NotificationListItemListener
    {
        void onNotificationItemClicked(NotificationInfo info);
    }
}
