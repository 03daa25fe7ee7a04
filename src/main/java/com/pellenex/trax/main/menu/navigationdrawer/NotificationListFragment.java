/*
 * Hosts the notification list screen. onCreateView wires a NotificationListAdapter to a vertical
 * RecyclerView laid out in reverse, with dividers. Each resume records a page view and asks the
 * notification handler to mark all tracking notifications as read, and it resets the alerts menu
 * counter when that request completes. The adapter observes the handler only between onResume and
 * onPause.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.DividerItemDecoration;

public class NotificationListFragment extends Fragment {

    private RecyclerView m_recyclerView;
    private NotificationListAdapter m_adapter;
    /**
     * Passed to the adapter in onCreateView, so it must be set before the view is created.
     */
    private NotificationListAdapter.NotificationListItemListener m_listener;

    public NotificationListFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout, position 0 is drawn at the bottom and later positions above it, so
        // notifications the adapter appends show up at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        m_adapter = new NotificationListAdapter();
        // The host activity is assumed to be a TraxActivity.
        m_adapter.setActivity((TraxActivity) getActivity());
        m_adapter.setInflater(LayoutInflater.from(getContext()));
        m_adapter.setResources(getResources());
        m_adapter.setThrobberView((View)
                view.findViewById(R.id.fragment_notification_list_throbber_view));
        m_adapter.setContext(getContext());
        m_adapter.setListener(m_listener);

        m_recyclerView = (RecyclerView) view.findViewById(R.id.fragment_notification_list_recycler_view);
        m_recyclerView.setAdapter(m_adapter);
        m_recyclerView.setLayoutManager(linearLayoutManager);
        m_recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));

        return view;
    }

    @Override
    public void onResume() {

        WTSApplication app = (WTSApplication) getActivity().getApplicationContext();
        // Records a page view under this fixed name each time the screen resumes.
        app.analyticsPageView("Fragment Notification List");

        TraxService service = app.getService();
        NotificationHandler notifHandler = service.getNotificationHandler();

        // The request runs on every resume, and its callback may arrive after the fragment is
        // gone.
        notifHandler.updateAllTrackingNotificationsToReadStatus(
            new NotificationHandler.NotificationHandlerCallback() {
                @Override
                public void didCompleteRequest(
                    boolean success,
                    String errorMessage,
                    String serverMessage)
                    {
                        // getActivity returns null once the fragment is detached, so the counter
                        // is reset only while an activity is still attached. This happens whether
                        // or not the request succeeded.
                        TraxActivity traxActivity = (TraxActivity) getActivity();
                        if (traxActivity != null)
                            traxActivity.setAlertsMenuCounter(0);
                    }
            }
        );

        super.onResume();

        // Registered last, after super.onResume, so the adapter built in onCreateView gets handler
        // updates only while resumed.
        registerObserver();
    }

    @Override
    public void onPause() {

        // Unregistered before super.onPause so no callback reaches the adapter after the fragment
        // stops being active.
        unregisterObserver();

        super.onPause();
    }

    public void setListener(NotificationListAdapter.NotificationListItemListener listener) {
        m_listener = listener;
    }

    protected void registerObserver()
    {
        WTSApplication app = (WTSApplication) getActivity().getApplication();
        TraxService service = app.getService();
        NotificationHandler notificationHandler = service.getNotificationHandler();
        notificationHandler.registerListObserver(m_adapter);
    }

    private void unregisterObserver()
    {
        WTSApplication app = (WTSApplication) getActivity().getApplication();
        TraxService service = app.getService();
        NotificationHandler notificationHandler = service.getNotificationHandler();
        notificationHandler.unregisterListObserver(m_adapter);
    }
}
