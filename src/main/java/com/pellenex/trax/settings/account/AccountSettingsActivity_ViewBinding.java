/*
 * Connects AccountSettingsActivity's @BindView fields and its update-button handler to views found
 * in a layout, and undoes that on unbind. The constructor looks up each required view by id and
 * type, stores it in the activity's package-visible fields, and attaches a debounced click
 * listener that calls onUpdateClicked. unbind nulls those fields, removes the listener and clears
 * target, so it can run only once.
 */
package com.pellenex.trax.settings.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pellenex.trax.R;

public class AccountSettingsActivity_ViewBinding<T extends AccountSettingsActivity> implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  protected T target;

  /**
   * Kept so that unbind can remove the listener it was given.
   */
  private View updateButton;

  @UiThread
  public AccountSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Each lookup fails when the id is missing or the view has another type, and the quoted text
    // names the field in that error.
    target.firstNameInput = Utils.findRequiredViewAsType(source, R.id.activity_account_first_name_input, "field 'firstNameInput'", EditText.class);
    target.lastNameInput = Utils.findRequiredViewAsType(source, R.id.activity_account_last_name_input, "field 'lastNameInput'", EditText.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.activity_account_email_input, "field 'emailInput'", EditText.class);
    target.passwordOldInput = Utils.findRequiredViewAsType(source, R.id.activity_account_password_old_input, "field 'passwordOldInput'", EditText.class);
    target.passwordNewInput = Utils.findRequiredViewAsType(source, R.id.activity_account_password_new_input, "field 'passwordNewInput'", EditText.class);
    target.passwordOldText = Utils.findRequiredViewAsType(source, R.id.activity_account_password_old_text, "field 'passwordOldText'", TextView.class);
    target.passwordNewText = Utils.findRequiredViewAsType(source, R.id.activity_account_password_new_text, "field 'passwordNewText'", TextView.class);
    target.m_cameraIcon = Utils.findRequiredViewAsType(source, R.id.activity_account_profile_image_camera_icon, "field 'm_cameraIcon'", ImageView.class);
    target.m_profileImageBackground = Utils.findRequiredViewAsType(source, R.id.activity_account_profile_image_background, "field 'm_profileImageBackground'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.activity_account_update_button, "method 'onUpdateClicked'");
    updateButton = view;
    // The debouncing listener drops taps that come in quick succession, so one burst of taps
    // starts a single onUpdateClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws instead of failing quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.firstNameInput = null;
    target.lastNameInput = null;
    target.emailInput = null;
    target.passwordOldInput = null;
    target.passwordNewInput = null;
    target.passwordOldText = null;
    target.passwordNewText = null;
    target.m_cameraIcon = null;
    target.m_profileImageBackground = null;

    // Removing the listener drops the button's reference to the activity through the anonymous
    // listener.
    updateButton.setOnClickListener(null);
    updateButton = null;

    this.target = null;
  }
}
