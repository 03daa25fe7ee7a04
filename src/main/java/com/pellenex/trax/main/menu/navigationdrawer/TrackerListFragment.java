/*
 * Shows the navigation drawer's tracker list and carries out what its rows ask for. onCreateView
 * builds the adapter and gives it this fragment as row listener, plus the hosting activity and the
 * throbber view. onResume registers that adapter as TrackerHandler's list observer and onPause
 * unregisters it, so the list receives tracker updates only while the fragment is resumed.
 * Selecting a tracker and opening its settings go to the activity's MainMapFragment, sharing and
 * adding open separate activities, and deletion calls TrackerHandler.removeTracker after a
 * confirmation dialog. onDestroy dismisses the add dialog and detaches the adapter from the
 * activity.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellenex.trax.R;
import com.pellenex.trax.ToolbarController;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.DividerItemDecoration;
import com.pellenex.trax.main.map.FollowingTrackerController;
import com.pellenex.trax.main.map.MainMapFragment;
import com.pellenex.trax.main.menu.AddPhoneActivity;
import com.pellenex.trax.main.menu.AddTrackerActivity;
import com.pellenex.trax.sharing.RequestsAndSharingActivity;

public class TrackerListFragment extends Fragment implements TrackerListAdapter.TrackerListItemListener {
    /**
     * Created in onCreateView, which runs before onResume, so it is set by the time
     * registerObserver passes it on.
     */
    TrackerListAdapter adapter;
    /**
     * Held only so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog addingDialog;

    @BindView(R.id.fragment_tracker_list_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.fragment_tracker_list_throbber_view)
    View throbberView;

    @Override
    public void onResume() {
        super.onResume();
        registerObserver();
    }

    @Override
    public void onPause() {
        // Unregistered before super, so no tracker callbacks reach the adapter once the fragment
        // is paused.
        unregisterObserver();
        super.onPause();
    }

    /**
     * The handler comes from the service held by the application object; the same adapter instance
     * is later passed to unregister.
     */
    protected void registerObserver() {
        WTSApplication application = (WTSApplication) getActivity().getApplication();
        TraxService service = application.getService();
        TrackerHandler trackerHandler = service.getTrackerHandler();
        trackerHandler.registerListObserver(adapter);
    }

    private void unregisterObserver() {
        WTSApplication application = (WTSApplication) getActivity().getApplication();
        TraxService service = application.getService();
        TrackerHandler trackerHandler = service.getTrackerHandler();
        trackerHandler.unregisterListObserver(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_tracker_list, container, false);
        ButterKnife.bind(this, view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new TrackerListAdapter();
        adapter.setListener(this);

        adapter.setTraxActivity(getTraxActivity());
        // The throbber must reach the adapter before onResume registers it, since the observer
        // callbacks use it without a check.
        adapter.setThrobberView(throbberView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), null));

        return view;
    }

    @OnClick(R.id.fragment_tracker_list_add_tracker)
    void onFloatingActionButtonClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.fragment_tracker_list_add_a)
                .setPositiveButton(R.string.tracker, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), AddTrackerActivity.class);
                        // The map selects the added tracker from the result (its add request code).
                        getMainMapFragment().startActivityForResult(intent, 102);
                    }
                })
                .setNegativeButton(R.string.phone, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Phones are added through a plain start with no result back to the map.
                        Intent intent = new Intent(getActivity(), AddPhoneActivity.class);
                        startActivity(intent);
                    }
                });
        // The shown dialog is kept so onDestroy can close it.
        addingDialog = builder.show();
    }

    /**
     * Leaves the drawer list: stops any tracker following, pops this fragment off the back stack,
     * restores the normal toolbar and selects the tapped tracker on the map.
     */
    public void onTrackerItemClicked(Tracker tracker) {
        FollowingTrackerController.getInstance().stopFollowing();
        getFragmentManager().popBackStack();
        ToolbarController.getInstance().showNormalToolbarMode();
        getTraxActivity().getMainMapFragment().showAndSelectTracker(tracker.getTrackerID(), false);
    }

    public void onTrackerSettingsClicked(Tracker tracker) {
        // Settings open on the map fragment, keyed by the tracker's ID.
        getMainMapFragment().showTrackerSettings(tracker.getTrackerID());
    }

    private MainMapFragment getMainMapFragment() {
        return getTraxActivity().getMainMapFragment();
    }


    public void onShareTrackerClicked(Tracker tracker) {
        Intent intent = new Intent(getActivity(), RequestsAndSharingActivity.class);
        startActivity(intent);
    }

    public void onDeleteTrackerClicked(final Tracker tracker) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tracker_settings_delete_title);
        builder.setMessage(R.string.tracker_settings_delete_message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                // The loader stays up until removeTracker answers; the callback then closes the
                // confirmation dialog and hides it.
                getTraxActivity().showLoader();
                WTSApplication application = WTSApplication.getGlobalApplication();
                TrackerHandler handler = application.getService().getTrackerHandler();
                handler.removeTracker(tracker, new TrackerHandler.TrackerHandlerCallback() {
                    @Override
                    public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                        dialog.dismiss();
                        // Detached meanwhile (e.g. rotated): the activity that showed the loader is gone.
                        if (getTraxActivity() == null) return;
                        getTraxActivity().hideLoader();
                        if (!success) {
                            // handle errors here
                            getTraxActivity().showAlertDialog(errorMessage, null);
                        }
                    }
                });

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Returns null while the fragment is detached, which the delete callback checks for.
     */
    TraxActivity getTraxActivity() {
        return (TraxActivity) getActivity();
    }

    public void onDestroy() {
        // Dismiss the dialog so it does not leak the window
        if (addingDialog != null) addingDialog.dismiss();
        addingDialog = null;
        // Drops the adapter's activity reference, so the adapter does not keep a destroyed
        // activity alive.
        if (this.adapter != null) this.adapter.setTraxActivity(null);
        adapter = null;
        super.onDestroy();
    }
}
