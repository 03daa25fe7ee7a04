/*
 * Feeds a RecyclerView with one row per tracker, showing the tracker's name in its colour and
 * tinting the row's background image in that colour. setInflater must be called before the first
 * row is created, because onCreateViewHolder uses the inflater without a check. Rows are drawn
 * directly from the list passed to setTrackers, and getItemCount reports its size.
 */
package com.pellenex.trax.settings.geofence;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for allTrackers Rv List, extended from RecyclerView.Adapter
 */

public class GeofenceSettingsScheduleAdapter extends RecyclerView.Adapter<GeofenceSettingsScheduleAdapter.GeofenceSettingsScheduleViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until setTrackers is called.
     */
    private List<Tracker> m_trackers = new ArrayList<>();
    private LayoutInflater m_inflater;

    @Override
    public GeofenceSettingsScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("TAMRIN", "onCreateViewHolder happen");

        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout parameters resolve.
        View view = m_inflater.inflate(R.layout.geofence_settings_trackers_list_row, parent, false);
        GeofenceSettingsScheduleViewHolder holder = new GeofenceSettingsScheduleViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(GeofenceSettingsScheduleViewHolder holder, int position) {
        Log.d("TAMRIN", "onBindViewHolder happen");
        Tracker tracker = m_trackers.get(position);
        // One parsed colour is used for both the name text and the background tint.
        int trackerColor = ColorUtils.parseColor(tracker.getColorString());

        holder.trackerNameText.setText(tracker.getName());
        holder.trackerNameText.setTextColor(trackerColor);
        // Sets the profile background image color
        Drawable bg = holder.profileImageBackground.getDrawable();
        // mutate() gives this row its own drawable state. Without it, tinting could change the
        // drawable shared by other rows inflated from the same resource. SRC_IN keeps the image's
        // shape and alpha and replaces its colour.
        bg.mutate().setColorFilter(
                new PorterDuffColorFilter(trackerColor, PorterDuff.Mode.SRC_IN)
        );

        // Each bind sets a new listener, replacing the one left on a recycled row from its
        // previous position.
        holder.m_trackerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return m_trackers.size();
    }

    public void setTrackers(List<Tracker> list) {
        // Stores the caller's list reference, not a copy, so later changes to that list change
        // what the adapter reports.
        m_trackers = list;
    }

    public List<Tracker> getTrackers() {
        return m_trackers;
    }

    public void setInflater(LayoutInflater inflater) {
        m_inflater = inflater;
    }

    /**
     * Looks up the row's child views once when the row is created, so binding does not search the
     * layout again.
     */
    public static class GeofenceSettingsScheduleViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        ImageView profileImageBackground;
        TextView trackerNameText;
        Switch    m_trackerSwitch;

        public GeofenceSettingsScheduleViewHolder(View itemView) {
            super(itemView);
            profileImageBackground = (ImageView) itemView.findViewById(R.id.geofence_settings_item_profile_background_holder);
            profileImage = (ImageView) itemView.findViewById(R.id.geofence_settings_item_profile_image_holder);
            trackerNameText = (TextView) itemView.findViewById(R.id.geofence_settings_tracker_list_row_tracker_name_text);
            m_trackerSwitch = (Switch)itemView.findViewById(R.id.geofence_settings_tracker_list_row_switch);
        }
    }
}
