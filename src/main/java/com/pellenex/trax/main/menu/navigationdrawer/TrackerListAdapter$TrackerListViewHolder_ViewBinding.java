/*
 * Connects each view field of a tracker-list row holder to its view in the row layout, and later
 * releases those fields. The constructor looks up twelve views in source by resource ID through
 * ButterKnife's Utils.findRequiredViewAsType. That call throws, naming the field, if a view is
 * absent or of the wrong class, so a layout missing any of these IDs cannot produce a half-bound
 * holder. unbind() nulls the same fields and may run only once per binding.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pellenex.trax.R;
import com.pellenex.trax.foundation.views.CustomBattery;

public class TrackerListAdapter$TrackerListViewHolder_ViewBinding<T extends TrackerListAdapter.TrackerListViewHolder> implements Unbinder {
  /**
   * The bound holder, kept so unbind() can reach it; set to null once unbind() has run.
   */
  protected T target;

  @UiThread
  public TrackerListAdapter$TrackerListViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    // The quoted text only names the field in the exception message when the ID is missing or has
    // the wrong class.
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_profile_image_holder, "field 'profileImage'", ImageView.class);
    target.profileImageBackground = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_profile_background_holder, "field 'profileImageBackground'", ImageView.class);
    target.trackerNameText = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_tracker_name_text, "field 'trackerNameText'", TextView.class);
    target.trackerBatteryText = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_battery_text, "field 'trackerBatteryText'", TextView.class);
    target.trackerLocationText = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_location_text, "field 'trackerLocationText'", TextView.class);
    target.trackerLocationIcon = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_location_icon, "field 'trackerLocationIcon'", ImageView.class);
    target.trackerLastUpdatedText = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_time_text, "field 'trackerLastUpdatedText'", TextView.class);
    target.trackerLastUpdatedIcon = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_time_icon, "field 'trackerLastUpdatedIcon'", ImageView.class);
    // The view at this ID must be the app's CustomBattery class, or binding fails here.
    target.trackerBatteryIcon = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_battery_icon, "field 'trackerBatteryIcon'", CustomBattery.class);
    target.optionsButtonImage = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_options_image, "field 'optionsButtonImage'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_item_container, "field 'container'", RelativeLayout.class);
    target.expiresInDaysTextView = Utils.findRequiredViewAsType(source, R.id.expiresInDaysTextView, "field 'expiresInDaysTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind() fails loudly instead of passing, because target is set to null at the end
    // of the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.profileImage = null;
    target.profileImageBackground = null;
    target.trackerNameText = null;
    target.trackerBatteryText = null;
    target.trackerLocationText = null;
    target.trackerLocationIcon = null;
    target.trackerLastUpdatedText = null;
    target.trackerLastUpdatedIcon = null;
    target.trackerBatteryIcon = null;
    target.optionsButtonImage = null;
    target.container = null;
    target.expiresInDaysTextView = null;

    // Clearing the reference marks the binding as spent for the check above.
    this.target = null;
  }
}
