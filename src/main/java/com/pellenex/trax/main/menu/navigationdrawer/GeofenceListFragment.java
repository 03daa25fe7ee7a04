/*
 * Hosts the geofence list screen. onCreateView builds a GeofenceListAdapter, gives it the
 * inflater, resources, context, item listener and the layout's throbber view, and attaches it to a
 * vertical RecyclerView with dividers. The adapter is registered as the geofence handler's list
 * observer in onResume and unregistered in onPause, so it gets updates only while the fragment is
 * resumed. The floating action button closes this screen and starts creating a new geofence on the
 * main map.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.DividerItemDecoration;

public class GeofenceListFragment extends Fragment {

    private RecyclerView m_recyclerView;
    /**
     * Copied into the adapter in onCreateView, so setListener must be called before the view is
     * created to take effect.
     */
    private GeofenceListAdapter.GeofenceListItemListener m_listener;
    private FloatingActionButton m_floatingActionButton;
    private GeofenceListAdapter m_adapter;

    public GeofenceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geofence_list, container, false);

        LinearLayoutManager linearLayoutManager = new   LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // A new adapter is made with each view. Its setters run before it is attached or
        // registered, because binding and the observer callbacks use those fields.
        m_adapter = new GeofenceListAdapter();
        m_adapter.setInflater(LayoutInflater.from(getContext()));
        m_adapter.setResources(getResources());
        m_adapter.setContext(getContext());
        m_adapter.setListener(m_listener);
        m_adapter.setThrobberView((View)
            view.findViewById(R.id.fragment_geofence_list_throbber_view));

        m_floatingActionButton = ((FloatingActionButton) view.findViewById(R.id.fragment_geofence_list_fab));
        m_recyclerView = ((RecyclerView) view.findViewById(R.id.fragment_geofence_list_recycler_view));
        m_recyclerView.setAdapter(m_adapter);
        m_recyclerView.setLayoutManager(linearLayoutManager);
        m_recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));

        m_floatingActionButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                // The host activity is assumed to be a TraxActivity.
                TraxActivity activity = (TraxActivity) getActivity();

                // The back stack is popped before geofence editing starts, so this list is gone
                // when the map enters new-geofence mode.
                activity.getSupportFragmentManager().popBackStack();
                activity.getMainMapFragment().getGeofenceModeCtrl().startEditingNewGeofence(true);
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered after super.onResume, so the adapter, which is created in onCreateView,
        // exists by then.
        registerObserver();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no handler callback reaches the adapter once the
        // fragment stops being active.
        unregisterObserver();

        super.onPause();
    }

    public void setListener(GeofenceListAdapter.GeofenceListItemListener listener) {
        m_listener = listener;
    }

    protected void registerObserver()
    {
        // Reaches the geofence handler through the application's service, with the adapter itself
        // as the observer.
        WTSApplication app = (WTSApplication) getActivity().getApplication();
        TraxService service = app.getService();
        GeofenceHandler geofenceHandler = service.getGeofenceHandler();
        geofenceHandler.registerListObserver(m_adapter);
    }

    private void unregisterObserver()
    {
        WTSApplication app = (WTSApplication) getActivity().getApplication();
        TraxService service = app.getService();
        GeofenceHandler geofenceHandler = service.getGeofenceHandler();
        geofenceHandler.unregisterListObserver(m_adapter);
    }
}
