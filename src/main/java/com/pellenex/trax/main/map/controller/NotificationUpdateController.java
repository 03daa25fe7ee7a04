package com.pellenex.trax.main.map.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.controller.ViewController;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.List;
import java.util.Locale;

/**
 * Shows the unread info and action counts as two badges in the sidebar, and fades the whole badge
 * container in or out when any count appears or all counts reach zero.
 */
public class NotificationUpdateController extends ViewController implements NotificationHandler.NotificationCountObserver {

    private NotificationHandler m_notifHandler;

    private ViewGroup m_notifContainer;
    private TextView m_infoNotifText;
    private TextView m_actionNotifText;
    private ImageView m_infoNotifIcon;
    private ImageView m_actionNotifIcon;

    private boolean m_willNotifyForStarterAccount;

    private int m_infoNotificationCount = 0;
    private int m_actionNotificationCount = 0;

    /**
     * Starts false, so the first non-zero count fades the container in.
     */
    private boolean m_isShown = false;

    @Override
    public void onCreate(FragmentActivity activity) {
        super.onCreate(activity);

        WTSApplication application = (WTSApplication)activity.getApplication();
        TraxService service = application.getService();

        m_notifHandler = service.getNotificationHandler();
    }

    @Override
    protected void onCreateView(View rootView) {
        super.onCreateView(rootView);

        Context context = rootView.getContext();

        ViewGroup notifContainer = (ViewGroup) rootView.findViewById(R.id.mainmap_sidebar_notif);

        TextView infoNotifText = (TextView) rootView.findViewById(R.id.mainmap_information_text_view);
        TextView actionNotifText = (TextView) rootView.findViewById(R.id.mainmap_notification_action_text_view);

        ImageView infoNotifIcon = (ImageView) rootView.findViewById(R.id.mainmap_information_icon);
        ImageView actionNotifIcon = (ImageView) rootView.findViewById(R.id.mainmap_notification_action_icon);

        infoNotifText.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD));
        actionNotifText.setTypeface(WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD));

        m_notifContainer = notifContainer;
        m_infoNotifText = infoNotifText;
        m_actionNotifText = actionNotifText;
        m_infoNotifIcon = infoNotifIcon;
        m_actionNotifIcon = actionNotifIcon;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Observed only while resumed, matching the unregister in onPause, so count updates never
        // reach this controller while it is paused.
        m_notifHandler.registerListObserver(this);
    }

    @Override
    protected void onPause() {
        m_notifHandler.unregisterListObserver(this);

        super.onPause();
    }

    @Override
    protected void onDestroyView() {
        m_notifContainer = null;
        m_infoNotifText = null;
        m_actionNotifText = null;
        m_infoNotifIcon = null;
        m_actionNotifIcon = null;

        super.onDestroyView();
    }

    @Override
    protected void onDestroy() {
        m_notifHandler = null;

        super.onDestroy();
    }

    // DEPRECATED: please use setNotifyForStarterAccount
    @Deprecated
    public void setStarterAccountNotification() {
        setNotifyForStarterAccount(true);
    }

    /**
     * Redraws from the stored raw counts only when the flag actually changes, so repeated calls
     * never animate.
     */
    public void setNotifyForStarterAccount(boolean will) {
        if (m_willNotifyForStarterAccount != will) {
            m_willNotifyForStarterAccount = will;
            setNotificationCount(m_infoNotificationCount, m_actionNotificationCount);
        }
    }

    /**
     * Touches the views without null checks, so it must only run between onCreateView and
     * onDestroyView.
     */
    private void setNotificationCount(int infoCount, int actionCount) {
        // The raw counts are stored before the starter bump. With 2 actions and the flag on, the
        // badge shows 3. Turning the flag off redraws from the stored 2, not from 3.
        m_infoNotificationCount = infoCount;
        m_actionNotificationCount = actionCount;

        if (m_willNotifyForStarterAccount) {
            actionCount += 1;
        }

        boolean showInfo = infoCount > 0;
        boolean showAction = actionCount > 0;

        {
            TextView view = m_infoNotifText;
            ImageView icon = m_infoNotifIcon;
            if (showInfo) {
                String text = String.format(Locale.getDefault(), "%d", infoCount);

                view.setText(text);
                view.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
            } else if (showAction) {
                view.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }
        }

        {
            TextView view = m_actionNotifText;
            ImageView icon = m_actionNotifIcon;
            if (showAction) {
                String text = String.format(Locale.getDefault(), "%d", actionCount);

                view.setText(text);
                view.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
            } else if (showInfo) {
                view.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }
        }

        boolean shouldShow = (showInfo || showAction);
        // True only when overall visibility flips, so count changes while already shown update the
        // text without restarting the fade.
        boolean visibilityChanged = (shouldShow ^ m_isShown);

        m_isShown = shouldShow;

        if (visibilityChanged) {
            final View container = m_notifContainer;

            AlphaAnimation anim;

            if (shouldShow) {
                anim = new AlphaAnimation(0f, 1f);
                container.setVisibility(View.INVISIBLE);
            } else {
                anim = new AlphaAnimation(1f, 0f);
            }

            anim.setDuration(300);

            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is applied only after the fade-out ends; hiding earlier would cut the
                    // animation off.
                    if (!shouldShow) {
                        container.setVisibility(View.GONE);
                    }
                }
            };

            anim.setAnimationListener(listener);

            container.startAnimation(anim);
        }
    }

    /**
     * NotificationCountObserver
     */

    @Override
    public void willLoadNotifications() {}

    @Override
    public void didLoadNotifications(List<NotificationInfo> list) {}

    @Override
    public void didAddNotification(NotificationInfo info) {
    }

    @Override
    public void willRemoveNotification(NotificationInfo info) {}

    @Override
    public void didUpdateNotificationUnreadCount(int infoCount, int actionCount) {
        setNotificationCount(infoCount, actionCount);
    }
}
