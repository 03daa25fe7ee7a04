/*
 * Connects the view fields and click handlers of TrackerSettingsActivity to the views under a
 * given layout root. The constructor finds each view by id, casts it to the field's type and
 * assigns it. For six clickable views it also installs a listener that calls the matching activity
 * method. unbind undoes this: it nulls the twelve fields, removes the six listeners and drops the
 * target, so a second unbind call throws.
 */
package com.pellenex.trax.settings.tracker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pellenex.trax.R;

public class TrackerSettingsActivity_ViewBinding<T extends TrackerSettingsActivity> implements Unbinder {
  /**
   * The activity that receives the bindings. It becomes null in unbind, which is how a repeated
   * unbind is detected.
   */
  protected T target;

  /**
   * Each clickable view is held in its own field only so that unbind can remove its listener
   * later.
   */
  private View view2131690181;

  private View view2131690180;

  private View view2131690175;

  private View view2131690160;

  private View view2131690164;

  private View view2131690182;

  @UiThread
  public TrackerSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing under source or the view is not of the
    // given class. The quoted text names the field in that error message.
    target.trackerNameEditText = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_tracker_name_text, "field 'trackerNameEditText'", EditText.class);
    target.trackerSpeedAlertsSwitch = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_speed_alerts_switch, "field 'trackerSpeedAlertsSwitch'", Switch.class);
    target.trackerBatteryWarningsSwitch = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_battery_warnings_switch, "field 'trackerBatteryWarningsSwitch'", Switch.class);
    target.trackerNoGPSSignalAlertsSwitch = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_lost_gps_alert_switch, "field 'trackerNoGPSSignalAlertsSwitch'", Switch.class);
    target.largeImageContainer = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_background_image_container, "field 'largeImageContainer'", ImageView.class);
    target.largeImageContainerOverlay = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_background_image_container_overlay, "field 'largeImageContainerOverlay'", ImageView.class);
    target.trackerProfileImageTint = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_profile_image_tint, "field 'trackerProfileImageTint'", ImageView.class);
    target.trackerProfileImageDefault = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_profile_image_default, "field 'trackerProfileImageDefault'", ImageView.class);
    target.advanceSettingsTooltip = Utils.findRequiredViewAsType(source, R.id.activity_tracker_settings_tooltip, "field 'advanceSettingsTooltip'", TextView.class);
    // One lookup serves both the field and the click handler, and castView then checks that the
    // view has the field's type.
    view = Utils.findRequiredView(source, R.id.activity_tracker_settings_share_button, "field 'trackerShareButton' and method 'onShareClicked'");
    target.trackerShareButton = Utils.castView(view, R.id.activity_tracker_settings_share_button, "field 'trackerShareButton'", Button.class);
    view2131690181 = view;
    // ButterKnife's debouncing listener filters out rapid repeated clicks before it calls the
    // activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_tracker_settings_delete_button, "field 'trackerDeleteButton' and method 'onDeleteClicked'");
    target.trackerDeleteButton = Utils.castView(view, R.id.activity_tracker_settings_delete_button, "field 'trackerDeleteButton'", Button.class);
    view2131690180 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_tracker_settings_advance_settings_container, "field 'trackerAdvanceSettingsContainer' and method 'onAdvancedSettingsClicked'");
    target.trackerAdvanceSettingsContainer = Utils.castView(view, R.id.activity_tracker_settings_advance_settings_container, "field 'trackerAdvanceSettingsContainer'", RelativeLayout.class);
    view2131690175 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdvancedSettingsClicked();
      }
    });
    // These three views are bound for clicks only; the activity has no field for them, and unbind
    // only removes their listeners.
    view = Utils.findRequiredView(source, R.id.activity_tracker_settings_profile_image_container, "method 'onProfileImageContainerClicked'");
    view2131690160 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileImageContainerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_tracker_settings_color_picker_button, "method 'onColorPickerClicked'");
    view2131690164 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorPickerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_tracker_settings_speed_alerts_options_button, "method 'onSpeedAlertsOptionsClicked'");
    view2131690182 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeedAlertsOptionsClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and fails here instead of touching the views
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields stops the activity from holding views after unbind.
    target.trackerNameEditText = null;
    target.trackerSpeedAlertsSwitch = null;
    target.trackerBatteryWarningsSwitch = null;
    target.trackerNoGPSSignalAlertsSwitch = null;
    target.largeImageContainer = null;
    target.largeImageContainerOverlay = null;
    target.trackerProfileImageTint = null;
    target.trackerProfileImageDefault = null;
    target.advanceSettingsTooltip = null;
    target.trackerShareButton = null;
    target.trackerDeleteButton = null;
    target.trackerAdvanceSettingsContainer = null;

    // The anonymous listeners capture target, so removing them stops the views from referring to
    // the activity.
    view2131690181.setOnClickListener(null);
    view2131690181 = null;
    view2131690180.setOnClickListener(null);
    view2131690180 = null;
    view2131690175.setOnClickListener(null);
    view2131690175 = null;
    view2131690160.setOnClickListener(null);
    view2131690160 = null;
    view2131690164.setOnClickListener(null);
    view2131690164 = null;
    view2131690182.setOnClickListener(null);
    view2131690182 = null;

    this.target = null;
  }
}
