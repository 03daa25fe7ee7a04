/*
 * Connects RegisterActivity's fields and click handlers to the views inside a given source view,
 * and undoes this in unbind. The constructor finds each required view by id, casts it to the
 * field's type and stores it in the target. The three clickable views also get listeners that
 * forward to the target's handler methods. Those three views are kept in fields here so unbind can
 * remove their listeners after it nulls the target's fields.
 */
package com.pellenex.trax.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pellenex.trax.R;

public class RegisterActivity_ViewBinding<T extends RegisterActivity> implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, which marks the bindings as cleared.
   */
  protected T target;

  /**
   * Views whose click listeners unbind must remove; the cancel button has no target field, so this
   * is the only reference kept to it.
   */
  private View createButtonView;
  private View imageBackgroundView;
  private View cancelButtonView;

  @UiThread
  public RegisterActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A missing view, or one of the wrong type, fails here, and the quoted text names the field in
    // the error.
    target.m_firstNameInput = Utils.findRequiredViewAsType(source, R.id.activity_register_first_name_input, "field 'm_firstNameInput'", EditText.class);
    target.m_lastNameInput = Utils.findRequiredViewAsType(source, R.id.activity_register_last_name_input, "field 'm_lastNameInput'", EditText.class);
    target.m_emailInput = Utils.findRequiredViewAsType(source, R.id.activity_register_email_input, "field 'm_emailInput'", EditText.class);
    target.m_passwordInput = Utils.findRequiredViewAsType(source, R.id.activity_register_password_input, "field 'm_passwordInput'", EditText.class);
    target.m_passwordConfirmInput = Utils.findRequiredViewAsType(source, R.id.activity_register_password_confirm_input, "field 'm_passwordConfirmInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.activity_register_create_button, "field 'm_createButton' and method 'onCreateClicked'");
    target.m_createButton = Utils.castView(view, R.id.activity_register_create_button, "field 'm_createButton'", Button.class);
    createButtonView = view;
    // The debouncing listener drops a second click that arrives before the first is handled, so a
    // quick double tap does not call onCreateClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateClicked();
      }
    });
    target.m_firstNameText = Utils.findRequiredViewAsType(source, R.id.activity_register_first_name_text, "field 'm_firstNameText'", TextView.class);
    target.m_lastNameText = Utils.findRequiredViewAsType(source, R.id.activity_register_last_name_text, "field 'm_lastNameText'", TextView.class);
    target.m_emailText = Utils.findRequiredViewAsType(source, R.id.activity_register_email_text, "field 'm_emailText'", TextView.class);
    target.m_passwordText = Utils.findRequiredViewAsType(source, R.id.activity_register_password_text, "field 'm_passwordText'", TextView.class);
    target.m_passwordConfirmText = Utils.findRequiredViewAsType(source, R.id.activity_register_password_confirm_text, "field 'm_passwordConfirmText'", TextView.class);
    target.m_cameraIcon = Utils.findRequiredViewAsType(source, R.id.activity_register_profile_image_camera_icon, "field 'm_cameraIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.activity_register_profile_image_background, "field 'm_profileImageBackground' and method 'onImageContainerClicked'");
    target.m_profileImageBackground = Utils.castView(view, R.id.activity_register_profile_image_background, "field 'm_profileImageBackground'", ImageView.class);
    imageBackgroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageContainerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_register_cancel_button, "method 'onCancelClicked'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws rather than silently succeeding, because the first one already set
    // target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.m_firstNameInput = null;
    target.m_lastNameInput = null;
    target.m_emailInput = null;
    target.m_passwordInput = null;
    target.m_passwordConfirmInput = null;
    target.m_createButton = null;
    target.m_firstNameText = null;
    target.m_lastNameText = null;
    target.m_emailText = null;
    target.m_passwordText = null;
    target.m_passwordConfirmText = null;
    target.m_cameraIcon = null;
    target.m_profileImageBackground = null;

    // Removing the listeners means the views no longer hold the anonymous listeners that reference
    // the target.
    createButtonView.setOnClickListener(null);
    createButtonView = null;
    imageBackgroundView.setOnClickListener(null);
    imageBackgroundView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;

    this.target = null;
  }
}
