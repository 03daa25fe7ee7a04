/*
 * Binds the geofence settings screen's views from a source view onto fields of the target activity
 * and wires five click handlers, then undoes both in unbind. The constructor looks up each view by
 * resource id through Butter Knife's Utils, which fails with the quoted description if a required
 * view is missing or has the wrong type. Views that carry a click handler are also kept in private
 * fields so that unbind can detach their listeners. unbind nulls the activity's view fields,
 * removes the listeners and then clears the target, so it can run only once per binding.
 */
package com.pellenex.trax.settings.geofence;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pellenex.trax.R;

public class GeofenceSettingsActivity_ViewBinding<T extends GeofenceSettingsActivity> implements Unbinder {
  /**
   * Held so unbind can clear the activity's fields; set to null at the end of unbind, which marks
   * the binding as cleared.
   */
  protected T target;

  /**
   * This and the next four fields exist only so unbind can reach each clickable view and remove
   * its listener.
   */
  private View viewColorPicker;

  private View viewScheduleStartTimeContainer;

  private View viewScheduleStopTimeContainer;

  private View viewDeleteButton;

  private View viewProfileImageContainer;

  @UiThread
  public GeofenceSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The view is looked up once and then cast, because the same view backs both a field and a
    // click method; the description names both so a lookup failure points at each.
    view = Utils.findRequiredView(source, R.id.activity_geofence_settings_color_picker, "field 'colorPickerView' and method 'onColorPickerClicked'");
    target.colorPickerView = Utils.castView(view, R.id.activity_geofence_settings_color_picker, "field 'colorPickerView'", ImageView.class);
    viewColorPicker = view;
    // DebouncingOnClickListener drops rapid repeat clicks. The anonymous listener calls the final
    // constructor parameter, so it reaches the activity directly rather than through this.target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorPickerClicked();
      }
    });
    target.geofenceNameView = Utils.findRequiredViewAsType(source, R.id.activity_geofence_settings_geofence_name, "field 'geofenceNameView'", EditText.class);
    target.profileImageBackgroundView = Utils.findRequiredViewAsType(source, R.id.activity_geofence_settings_profile_image_container_background, "field 'profileImageBackgroundView'", ImageView.class);
    target.profileCameraView = Utils.findRequiredViewAsType(source, R.id.activity_geofence_settings_profile_image_camera_icon, "field 'profileCameraView'", ImageView.class);
    target.profileImageColorBorder = Utils.findRequiredViewAsType(source, R.id.activity_geofence_settings_profile_image_color_border, "field 'profileImageColorBorder'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.activity_geofence_schedule_start_time_container, "field 'scheduleStartTimeContainer' and method 'onScheduleStartTimeContainerClicked'");
    target.scheduleStartTimeContainer = Utils.castView(view, R.id.activity_geofence_schedule_start_time_container, "field 'scheduleStartTimeContainer'", RelativeLayout.class);
    viewScheduleStartTimeContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScheduleStartTimeContainerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_geofence_schedule_stop_time_container, "field 'scheduleStopTimeContainer' and method 'onScheduleStopTimeContainerClicked'");
    target.scheduleStopTimeContainer = Utils.castView(view, R.id.activity_geofence_schedule_stop_time_container, "field 'scheduleStopTimeContainer'", RelativeLayout.class);
    viewScheduleStopTimeContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScheduleStopTimeContainerClicked();
      }
    });
    target.scheduleAllDay = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_all_day_switch, "field 'scheduleAllDay'", Switch.class);
    target.scheduleAlertOnEntry = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_alert_entry_switch, "field 'scheduleAlertOnEntry'", Switch.class);
    target.scheduleAlertOnExit = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_alert_exit_switch, "field 'scheduleAlertOnExit'", Switch.class);
    target.scheduleAlertsAppliesForAll = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_alerts_for_trackers_switch, "field 'scheduleAlertsAppliesForAll'", Switch.class);
    target.scheduleStartTimeText = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_start_time_description, "field 'scheduleStartTimeText'", TextView.class);
    target.scheduleEndTimeText = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_stop_time_description, "field 'scheduleEndTimeText'", TextView.class);
    target.allTrackersListContainerView = Utils.findRequiredViewAsType(source, R.id.activity_geofence_schedule_alerts_for_trackers_list, "field 'allTrackersListContainerView'", LinearLayout.class);
    // The delete button and the profile image container have no activity field, so the private
    // field is the only reference to them here.
    view = Utils.findRequiredView(source, R.id.activity_geofence_settings_delete_button, "method 'onDeleteGeofenceClicked'");
    viewDeleteButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteGeofenceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_geofence_settings_profile_image_container, "method 'onImageContainerClicked'");
    viewProfileImageContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageContainerClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call ends here with an exception, because the target was nulled by the
    // first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the activity's fields lets it drop its references to the views once it is unbound.
    target.toolbar = null;
    target.colorPickerView = null;
    target.geofenceNameView = null;
    target.profileImageBackgroundView = null;
    target.profileCameraView = null;
    target.profileImageColorBorder = null;
    target.scheduleStartTimeContainer = null;
    target.scheduleStopTimeContainer = null;
    target.scheduleAllDay = null;
    target.scheduleAlertOnEntry = null;
    target.scheduleAlertOnExit = null;
    target.scheduleAlertsAppliesForAll = null;
    target.scheduleStartTimeText = null;
    target.scheduleEndTimeText = null;
    target.allTrackersListContainerView = null;

    // Each listener holds the activity through its captured target. Removing it stops the views
    // from keeping the activity reachable after unbind.
    viewColorPicker.setOnClickListener(null);
    viewColorPicker = null;
    viewScheduleStartTimeContainer.setOnClickListener(null);
    viewScheduleStartTimeContainer = null;
    viewScheduleStopTimeContainer.setOnClickListener(null);
    viewScheduleStopTimeContainer = null;
    viewDeleteButton.setOnClickListener(null);
    viewDeleteButton = null;
    viewProfileImageContainer.setOnClickListener(null);
    viewProfileImageContainer = null;

    // Cleared last, so the check at the top of unbind detects any repeat call.
    this.target = null;
  }
}
