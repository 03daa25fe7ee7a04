/*
 * Fills the navigation drawer's tracker list. It is a RecyclerView adapter over a list of Tracker
 * objects and also acts as TrackerHandler's list observer, so the handler's load, add and remove
 * callbacks replace or edit that list and trigger a full redraw. Each row is drawn by
 * TrackerListViewHolder.bindViewHolder, which receives the tracker plus the phone's location, read
 * from the activity's map fragment on every bind. It renders either a reduced inactive row or the
 * full active row. Row taps, long presses and the options menu end in TrackerListItemListener,
 * except renewals, which the holder starts itself. setTraxActivity and setThrobberView must be
 * called before any bind or observer callback, as both references are used without checks.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.foundation.views.CustomBattery;
import com.pellenex.trax.main.menu.AddTrackerActivity;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.StringUtils;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class TrackerListAdapter extends RecyclerView.Adapter<TrackerListAdapter.TrackerListViewHolder> implements TrackerHandler.TrackerListObserver {

    /**
     * Actions the rows report outward; the fragment owning the adapter implements them. Plain taps
     * skip a null listener, but both option dialogs need it to be set.
     */
    public interface TrackerListItemListener {
        public void onTrackerItemClicked(Tracker tracker);
        public void onTrackerSettingsClicked(Tracker tracker);
        public void onShareTrackerClicked(Tracker tracker);
        public void onDeleteTrackerClicked(Tracker tracker);
    }

    /**
     * Backing list. setTrackers and an empty load replace it whole; didAddTracker and
     * willRemoveTracker edit it in place.
     */
    List<Tracker> m_trackers = new ArrayList<Tracker>();
    TrackerListItemListener m_listener;
    /**
     * Loading and empty-state panel shown in place of the list; it must be set before any observer
     * callback.
     */
    private View m_throbberView;
    /**
     * The throbber's original text, saved the first time an empty result overwrites it, so
     * willLoadTrackers can put the loading text back.
     */
    private CharSequence m_throbberLoadingText;
    /**
     * Source of the user's location for each bind; the fragment sets it to null in onDestroy.
     */
    private TraxActivity m_traxActivity;

    /**
     * One row of the list. RecyclerView reuses holders for other trackers, so every bind rewrites
     * colours, visibility and listeners rather than assuming a fresh row.
     */
    class TrackerListViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.fragment_tracker_list_item_profile_image_holder)
        ImageView profileImage;
        @BindView(R.id.fragment_tracker_list_item_profile_background_holder)
        ImageView profileImageBackground;

        @BindView(R.id.fragment_tracker_list_item_tracker_name_text)
        TextView trackerNameText;

        @BindView(R.id.fragment_tracker_list_item_battery_text)
        TextView trackerBatteryText;
        @BindView(R.id.fragment_tracker_list_item_location_text)
        TextView trackerLocationText;
        @BindView(R.id.fragment_tracker_list_item_location_icon)
        ImageView trackerLocationIcon;
        @BindView(R.id.fragment_tracker_list_item_time_text)
        TextView trackerLastUpdatedText;
        @BindView(R.id.fragment_tracker_list_item_time_icon)
        ImageView trackerLastUpdatedIcon;
        @BindView(R.id.fragment_tracker_list_item_battery_icon)
        CustomBattery trackerBatteryIcon;
        @BindView(R.id.fragment_tracker_list_item_options_image)
        ImageView optionsButtonImage;
        @BindView(R.id.fragment_tracker_list_item_container)
        RelativeLayout container;
        @BindView(R.id.expiresInDaysTextView)
        TextView expiresInDaysTextView;
        /**
         * The expiry text's colours as inflated, kept so a reused row that turned red can return
         * to them.
         */
        private ColorStateList expiresInDaysDefaultColors;

        TrackerListViewHolder(View itemView){
            super(itemView);
            ButterKnife.bind(this, itemView);
            expiresInDaysDefaultColors = expiresInDaysTextView.getTextColors();
        }

        /**
         * Picks the layout from the state string: exactly "inactive" gets the reduced row, and
         * anything else, null included, gets the full row. A null location only changes the
         * distance text.
         */
        void bindViewHolder(final Tracker tracker, Location location) {
            trackerNameText.setText(tracker.getName());
            Context context = itemView.getContext();
            Resources m_resources = context.getResources();
            if (tracker.getState() != null && tracker.getState().equals("inactive")) {
                setActiveRowViewsVisibility(View.GONE);
                expiresInDaysTextView.setVisibility(View.GONE);
                profileImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.avatar_default));
                container.setBackgroundColor(ContextCompat.getColor(context, R.color.yukio_special));
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //if inactive, show a diffrent kind of settings dialog
                        trackerTerminatedPressedWithTracker(tracker);
                    }
                });
                // Clears a long-press menu that an active tracker may have left on this reused
                // row. The options button keeps its old listener but is hidden just above.
                container.setOnLongClickListener(null);
                trackerNameText.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                // mutate() gives this row's drawable its own state, so the colour filter does not
                // tint the same drawable in other rows; SRC_IN paints the shape in the flat
                // colour.
                profileImageBackground.getDrawable().mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.yukio_special), PorterDuff.Mode.SRC_IN));
                // In the inactive row the time and battery texts stay visible and carry the
                // inactive notice and a tap prompt instead.
                trackerLastUpdatedText.setText(m_resources.getString(R.string.navigation_drawer_inactive_tracker));
                trackerBatteryText.setText(m_resources.getString(R.string.navigation_drawer_inactive_tracker_click_here));
            } else {
                int trackerColor = ColorUtils.parseColor(tracker.getColorString());
                trackerNameText.setTextColor(trackerColor);
                setActiveRowViewsVisibility(View.VISIBLE);

                //set profile background color
                profileImageBackground.getDrawable().mutate().setColorFilter(new PorterDuffColorFilter(trackerColor, PorterDuff.Mode.SRC_IN));

                //set time since
                long time = System.currentTimeMillis();
                // getLocationLastUpdated must be epoch milliseconds to compare with
                // currentTimeMillis. The result is a relative span such as "5 minutes ago", with
                // seconds as the finest unit.
                CharSequence dateString = DateUtils.getRelativeTimeSpanString(tracker.getLocationLastUpdated(), time, DateUtils.SECOND_IN_MILLIS, 0);
                trackerLastUpdatedText.setText(dateString);

                //set battery level
                int batteryLevel = (int) (tracker.getBatteryLevel() * 100);
                // The battery level is a fraction scaled to percent. For example, 0.87 gives 87,
                // so the icon gets 8 (integer division into tenths) and the text reads "87%".
                trackerBatteryIcon.setBatteryLevel(batteryLevel / 10);
                trackerBatteryIcon.postInvalidate();
                trackerBatteryText.setText(String.valueOf(batteryLevel) + "%");

                // Resets the background that a reused inactive row may have coloured.
                container.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white));

                //set distance text
                if (location != null) {
                    //calculate distance in meters
                    float distance = MapUtils.calculateDistance(location.getLatitude(), location.getLongitude(), tracker.getLatitude(), tracker.getLongitude());
                    trackerLocationIcon.setAlpha(1f);

                    trackerLocationText.setText(ValueFormat.formatDistance(m_resources, distance));

                } else {
                    // With no phone location, the icon is dimmed to 40% opacity and a placeholder
                    // string replaces the distance.
                    trackerLocationIcon.setAlpha(0.4f);
                    trackerLocationText.setText(m_resources.getString(R.string.fragment_tracker_navigation_drawer_no_phone_location));
                }

                Integer expireINDays = tracker.getExpiresInDays();
                // Hidden first, so every case that does not qualify ends hidden. For example, 45
                // days on an unshared "device" shows the badge in default colours, 12 days shows
                // it red, and 0 or 120 days, a shared tracker or any other type hides it.
                expiresInDaysTextView.setVisibility(View.GONE);
                if (expireINDays != null && expireINDays <= 90 && expireINDays > 0 && !tracker.getShared() && tracker.getType().equals("device")) {
                    expiresInDaysTextView.setVisibility(View.VISIBLE);
                    String textFormat = m_resources.getString(R.string.expires_in_days);
                    CharSequence seq = StringUtils.buildDisplayText(textFormat, String.valueOf(expireINDays));
                    expiresInDaysTextView.setText(seq);
                    if (expireINDays <= 30) {
                        expiresInDaysTextView.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                    } else {
                        expiresInDaysTextView.setTextColor(expiresInDaysDefaultColors);
                    }
                } else {
                    expiresInDaysTextView.setVisibility(View.GONE);
                }


                //Profile image
                byte[] image = tracker.getPhoto();
                // The mask is decoded only when photo bytes exist. decodeByteArray returns null
                // for bytes it cannot decode, which falls back to the default avatar just like an
                // empty photo.
                Bitmap trackerImage = null;
                Bitmap mask = null;
                if (image != null && image.length > 0) {
                    mask = BitmapFactory.decodeResource(m_resources, R.drawable.avatar_mask);
                    trackerImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                }

                if (trackerImage != null && mask != null) {
                    WTSUtils.setImageInMask(profileImage, mask, trackerImage);
                } else {
                    profileImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.avatar_default));
                }
                // The options button and a long press open the same menu; a plain tap goes to the
                // listener if one is set.
                optionsButtonImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopUpOptions(tracker);
                    }
                });
                container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showPopUpOptions(tracker);
                        // Returning true consumes the long press, so the row's click listener does
                        // not also fire.
                        return true;
                    }
                });
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_listener != null) m_listener.onTrackerItemClicked(tracker);
                    }
                });


            }
        }

        /**
         * Toggles only the views that belong to an active tracker; the name, time and battery
         * texts and the profile images are left as they are.
         */
        private void setActiveRowViewsVisibility(int visibility) {
            trackerBatteryIcon.setVisibility(visibility);
            trackerLocationIcon.setVisibility(visibility);
            trackerLastUpdatedIcon.setVisibility(visibility);
            trackerLocationText.setVisibility(visibility);
            optionsButtonImage.setVisibility(visibility);
        }

        /**
         * Builds the menu from two parallel string arrays: the first holds the labels shown, and
         * the second holds the action keys at the same indexes. Both must keep the same order and
         * hold at least four entries for the removals below.
         */
        void showPopUpOptions(final Tracker tracker){
            Context context = itemView.getContext();
            Resources m_resources = context.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            Integer expiresINDays = tracker.getExpiresInDays();
            List<String> list = new ArrayList<>(Arrays.asList(m_resources.getStringArray(R.array.tracker_list_options)));
            List<String> compareList = new ArrayList<>(Arrays.asList(m_resources.getStringArray(R.array.tracker_list_options_compare_list)));
            // Index 3 is removed before index 2, so the second removal still hits the original
            // third entry. Otherwise entry 3 stays only for 1 to 90 days left, the same day window
            // that shows the expiry badge.
            if(tracker.getShared() || tracker.getType().equals("phone")){
                //if shared or a phone, remove the last two options
                list.remove(3);
                compareList.remove(3);
                list.remove(2);
                compareList.remove(2);
            } else if(expiresINDays == null || expiresINDays > 90 || expiresINDays <1){
                //if the days left are outside 1..90, remove the last option
                list.remove(3);
                compareList.remove(3);
            }

            final String[] items = list.toArray(new String[list.size()]);
            builder.setTitle(tracker.getName())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both lists were trimmed alike, so the tapped index reads the
                            // matching key. For example, a shared tracker shows two labels, and
                            // which 1 reads key 1.
                            String[] options = compareList.toArray(new String[compareList.size()]);
                            // A key that matches no case leaves -1, and the tap then does nothing.
                            int actionType = -1;
                            switch (options[which]){
                                case "renew": //renew
                                    actionType = 3;
                                    break;
                                case "delete"://remove
                                    actionType = 1;
                                    break;
                                case "settings"://settings
                                    actionType = 0;
                                    break;
                                case "share"://share
                                    actionType = 2;
                                    break;
                            }
                            switch (actionType){
                                case 0:
                                    m_listener.onTrackerSettingsClicked(tracker);
                                    break;
                                case 1:
                                    m_listener.onDeleteTrackerClicked(tracker);
                                    break;
                                case 2:
                                    m_listener.onShareTrackerClicked(tracker);
                                    break;
                                // Renewal is started by the holder itself rather than through the
                                // listener.
                                case 3:
                                    addTrackerActivityWithTracker(tracker);
                                    break;
                            }
                        }
                    });
            builder.show();
        }

        /**
         * Opens the add-tracker screen in renewal mode: the tracker's ID goes under "imei" and
         * "resub" is true.
         */
        void addTrackerActivityWithTracker(Tracker tracker) {
            Intent intent = new Intent(itemView.getContext(), AddTrackerActivity.class);
            intent.putExtra("imei", tracker.getTrackerID());
            intent.putExtra("resub", true);
            itemView.getContext().startActivity(intent);
        }

        /**
         * Menu for an inactive tracker, opened by a tap on its row. Renew starts the same renewal
         * screen as the options menu, delete goes to the listener, and both close the dialog
         * afterwards; the back button also dismisses it.
         */
        void trackerTerminatedPressedWithTracker(final Tracker tracker){
            final AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.Renew_subscription, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    addTrackerActivityWithTracker(tracker);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(R.string.Delete_Tracker, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    m_listener.onDeleteTrackerClicked(tracker);
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public TrackerListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached, because RecyclerView
        // adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tracker_list_item, parent, false);
        return new TrackerListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TrackerListViewHolder holder, int position) {
        Tracker tracker = m_trackers.get(position);
        // The location is read at every bind, so a row shows the distance as of its last bind;
        // m_traxActivity must be non-null here.
        holder.bindViewHolder(tracker, m_traxActivity.getMainMapFragment().getUserLocation());
    }

    public void setListener(TrackerListItemListener listener){
        m_listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Returns the default RecyclerView.NO_ID; this adapter does not turn on stable IDs.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to setTrackers, which then shows zero rows.
        return m_trackers != null ? m_trackers.size() : 0;
    }

    /**
     * Keeps the given list itself, not a copy, so later adds and removes act on it. The view is
     * not refreshed here.
     */
    public void setTrackers(List<Tracker> trackers) {
        m_trackers = trackers;
    }

    public void setTraxActivity(TraxActivity traxActivity){
        m_traxActivity = traxActivity;
    }

    public void setThrobberView(View throbberView) {
        m_throbberView = throbberView;
    }

    ////////////////////////////TrackerListObserver///////////////////////////
    @Override
    public void willLoadTrackers() {
        // The same panel serves as the empty state, so a new load brings back the spinner and,
        // once saved, the loading text.
        m_throbberView.setVisibility(View.VISIBLE);
        if (m_throbberLoadingText != null) {
            ((TextView)m_throbberView.findViewById(R.id.fragment_throbber_text)).setText(m_throbberLoadingText);
        }
        m_throbberView.findViewById(R.id.fragment_throbber_loader).setVisibility(View.VISIBLE);
    }

    @Override
    public void didLoadTrackers(List<Tracker> trackers) {
        // A null or empty result turns the throbber into an empty-state message: the text is
        // replaced and the spinner is hidden. The previous list is cleared.
        if (trackers == null || trackers.size() == 0) {
            Resources resources = m_throbberView.getResources();

            m_throbberView.setVisibility(View.VISIBLE);
            TextView throbberText = (TextView)m_throbberView.findViewById(R.id.fragment_throbber_text);
            // Saved only once, before the first overwrite, so it keeps the loading text rather
            // than the no-results text from a later empty load.
            if (m_throbberLoadingText == null) {
                m_throbberLoadingText = throbberText.getText();
            }
            throbberText.setText(resources.getString(R.string.fragment_list_pages_trackers_no_results_text));
            m_throbberView.findViewById(R.id.fragment_throbber_loader).setVisibility(View.GONE);
            m_trackers = new ArrayList<Tracker>();
            notifyDataSetChanged();
        } else {
            // A non-empty result hides the panel and takes over the given list.
            m_throbberView.setVisibility(View.GONE);
            setTrackers(trackers);
            notifyDataSetChanged();
        }
    }

    @Override
    public void didAddTracker(Tracker tracker) {
        // An add makes the list non-empty, so the empty-state panel is hidden; the whole list is
        // redrawn rather than one inserted row.
        m_trackers.add(tracker);
        m_throbberView.setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public void didUpdateTracker(Tracker tracker, Set<String> updateFields) {
    }

    @Override
    public void willRemoveTracker(Tracker tracker) {
        // Removes the first element equal to the tracker; if none matches, nothing changes but the
        // list still redraws.
        m_trackers.remove(tracker);
        notifyDataSetChanged();
    }
}
