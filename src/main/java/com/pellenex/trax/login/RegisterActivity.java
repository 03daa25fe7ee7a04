/*
 * Collects a new account's name, email, password and optional profile photo, validates them when
 * create is pressed, and sends them through the account handler's createTraxAccount. On success it
 * passes the email and password to RegisterGettingStartedGuide and finishes; on failure it shows
 * the server's error description. The photo comes from a picker dialog. A camera capture URI is
 * kept in photoUri, which survives activity recreation through the saved-instance bundle and is
 * passed to ImageUtils when the result arrives. loadImageUri then decodes the image into the small
 * bitmap held in m_bitmap, which createAccount encodes.
 */
package com.pellenex.trax.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.utils.DrawableUtils;
import com.pellenex.trax.utils.ImageUtils;
import com.pellenex.trax.utils.StringUtils;
import com.pellenex.trax.utils.WTSUtils;

import java.io.File;
import java.net.URI;

import org.json.JSONObject;

public class RegisterActivity extends TraxMainActivity {

    /**
     * Bundle key for photoUri, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    public static final String KEY_PHOTO_URI = "photo_uri";

    @BindView(R.id.activity_register_first_name_input) EditText m_firstNameInput;
    @BindView(R.id.activity_register_last_name_input) EditText m_lastNameInput;
    @BindView(R.id.activity_register_email_input) EditText m_emailInput;
    @BindView(R.id.activity_register_password_input) EditText m_passwordInput;
    @BindView(R.id.activity_register_password_confirm_input) EditText m_passwordConfirmInput;
    @BindView(R.id.activity_register_create_button) Button m_createButton;

    @BindView(R.id.activity_register_first_name_text) TextView m_firstNameText;
    @BindView(R.id.activity_register_last_name_text) TextView m_lastNameText;
    @BindView(R.id.activity_register_email_text) TextView m_emailText;
    @BindView(R.id.activity_register_password_text) TextView m_passwordText;
    @BindView(R.id.activity_register_password_confirm_text) TextView m_passwordConfirmText;
    @BindView(R.id.activity_register_profile_image_camera_icon) ImageView m_cameraIcon;
    @BindView(R.id.activity_register_profile_image_background) ImageView m_profileImageBackground;

    /**
     * Profile picture sent with the account; null means no picture, and the Remove option sets it
     * back to null.
     */
    Bitmap m_bitmap;
    /**
     * URI the camera capture is written to; onActivityResult still needs it, which is why it is
     * saved across recreation.
     */
    Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });

        // Binding comes after setContentView so the annotated views exist, and before the tint
        // below, which needs m_createButton.
        ButterKnife.bind(this);
        m_createButton.setBackground(DrawableUtils.tintDrawable(
                m_createButton.getBackground(),
                ContextCompat.getColor(getApplicationContext(), R.color.generic_button_theme_color))
        );
        // Keeps the keyboard closed when the screen opens and resizes the layout when the keyboard
        // does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @OnClick(R.id.activity_register_create_button)
    void onCreateClicked() {
        if (validInput()) {
            createAccount();
        }
    }

    @OnClick(R.id.activity_register_cancel_button)
    void onCancelClicked() {
        finish();
    }

    @OnClick(R.id.activity_register_profile_image_background)
    void onImageContainerClicked() {
        showPhotoDialog();
    }

    /**
     * Runs every check instead of stopping at the first failure, so each bad field's label turns
     * red and each good one is reset to black in a single pass. Names need at least two
     * characters, passwords at least three, and the email must pass StringUtils.isValidEmail.
     */
    private boolean validInput() {
        int red = ContextCompat.getColor(getApplicationContext(), R.color.color_red);
        int black = ContextCompat.getColor(getApplicationContext(), R.color.color_black);

        boolean valid = true;
        if (m_firstNameInput.getText().toString().length() <= 1) {
            m_firstNameText.setTextColor(red);
            valid = false;
        } else {
            m_firstNameText.setTextColor(black);
        }
        if (m_lastNameInput.getText().toString().length() <= 1) {
            m_lastNameText.setTextColor(red);
            valid = false;
        } else {
            m_lastNameText.setTextColor(black);
        }
        if (m_passwordInput.getText().length() <= 2) {
            m_passwordText.setTextColor(red);
            valid = false;
        } else {
            m_passwordText.setTextColor(black);
        }
        if (m_passwordConfirmInput.getText().length() <= 2) {
            m_passwordConfirmText.setTextColor(red);
            valid = false;
        } else {
            m_passwordConfirmText.setTextColor(black);
        }
        // Runs after the length checks so a mismatch overrides the black they set. For example,
        // 'abc' and 'abd' both pass the length test, then both labels turn red here.
        if (!m_passwordInput.getText().toString().equals(m_passwordConfirmInput.getText().toString())) {
            m_passwordText.setTextColor(red);
            m_passwordConfirmText.setTextColor(red);
            valid = false;
        }
        if (!StringUtils.isValidEmail(m_emailInput.getText().toString())) {
            // TODO: Show error msg
            m_emailText.setTextColor(red);
            valid = false;
        } else {
            m_emailText.setTextColor(black);
        }
        return valid;
    }

    private void showPhotoDialog() {
        final CustomDialogFragment photoPickerDialog = new CustomDialogFragment();
        photoPickerDialog.setTag("photoDialog");
        photoPickerDialog.setTitle(R.string.photo_dialog_title);

        View view = getLayoutInflater().inflate(R.layout.photo_choice_dialog, null);
        final TextView camera = (TextView) view.findViewById(R.id.photo_choice_dialog_camera);
        final TextView gallery = (TextView) view.findViewById(R.id.photo_choice_dialog_gallery);
        final TextView Remove = (TextView) view.findViewById(R.id.photo_choice_dialog_delete);
        // One listener serves all three options, told apart by view identity; the dialog is
        // dismissed after any of them.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == camera) {
                    // Only the camera path returns a URI to keep; onActivityResult later passes it
                    // to ImageUtils together with the returned intent.
                    photoUri = ImageUtils.takePhotoFromCamera(RegisterActivity.this);
                } else if (v == gallery) {
                    ImageUtils.takePhotoFromGallery(RegisterActivity.this);
                } else if (v == Remove) {
                    // Clearing m_bitmap as well as the image view makes createAccount send a null
                    // picture.
                    m_profileImageBackground.setImageBitmap(null);
                    m_bitmap = null;
                    m_cameraIcon.setVisibility(View.VISIBLE);
                }
                photoPickerDialog.dismiss();
            }
        };
        camera.setOnClickListener(onClickListener);
        gallery.setOnClickListener(onClickListener);
        Remove.setOnClickListener(onClickListener);
        photoPickerDialog.setCustomView(view);
        photoPickerDialog.show(getSupportFragmentManager());
    }

    private void createAccount() {
        WTSApplication application = (WTSApplication) getApplication();
        TraxService service = application.getService();
        final AccountHandler handler = service.getAccountHandler();

        final String firstName = m_firstNameInput.getText().toString();
        final String lastName = m_lastNameInput.getText().toString();
        final String email = m_emailInput.getText().toString();

        final String newPassword = m_passwordInput.getText().toString();
        // Starts from a mutable copy of the handler's current settings and overwrites only the
        // registration fields, leaving the other settings unchanged.
        AccountSettings.MutableAccountSettings accountSettings = handler.getAccountSettings().mutableCopy();
        accountSettings.setFirstName(firstName);
        accountSettings.setLastName(lastName);
        accountSettings.setEmail(email);
        accountSettings.setPassword(newPassword);
        // The picture is encoded only when one was chosen; otherwise null is sent.
        accountSettings.setPicture(m_bitmap != null ? BitmapCoder.encodeBitmap(m_bitmap) : null);

        // The loader is hidden only on failure; on success the activity finishes instead.
        showLoader();

        // Create Trax account
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object data) {
                boolean success = BaseConnection.ConnectionMessageStatus.OK.equals(status);
                if (success) {
                    Intent intent = new Intent(RegisterActivity.this, RegisterGettingStartedGuide.class);
                    intent.putExtra(RegisterGettingStartedGuide.GETTING_STARTED_PASS, newPassword);
                    intent.putExtra(RegisterGettingStartedGuide.GETTING_STARTED_EMAIL, email);

                    startActivity(intent);
                    finish();
                } else {
                    // On failure the data is cast to JSONObject; optString avoids an exception
                    // when error_desc is missing.
                    JSONObject dataAsJSON = (JSONObject) data;
                    String errorMess = dataAsJSON.optString("error_desc");

                    showAlertDialog(errorMess, null);
                    hideLoader();
                }
            }
        };
        handler.createTraxAccount(accountSettings, response);
    }

    /**
     * Turns the cropped-image URI into a file path, decodes it at 89 dp square and then scales it.
     * With a density of 2.0, px is 178, so the bitmap is requested at 178 by 178 pixels. The image
     * is shown only if the bitmap encodes to a non-empty byte array. Any exception is printed and
     * swallowed, and m_bitmap keeps whatever was assigned before the failure.
     */
    protected void loadImageUri(Uri uri) {
        try {
            // Going through java.net.URI requires a file: URI; any other scheme makes the File
            // constructor throw, and the catch below absorbs that.
            File croppedImage = new File(new URI(uri.toString()));
            float px = 89 * getResources().getDisplayMetrics().density;
            m_bitmap = BitmapCoder.createBitmap(croppedImage.getAbsolutePath(), (int) px, (int) px);
            m_bitmap = WTSUtils.scaleBitmap(m_bitmap);

            byte[] bytes = null;
            if (m_bitmap != null) {
                bytes = BitmapCoder.encodeBitmap(m_bitmap);
            }
            if (bytes != null && bytes.length > 0) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Bitmap bitmap = m_bitmap;
                m_profileImageBackground.setImageBitmap(bitmap);
                m_bitmap = bitmap;
                // The camera icon is hidden once a picture is shown, the reverse of what the
                // Remove option does.
                m_cameraIcon.setVisibility(View.GONE);
                m_profileImageBackground.postInvalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // photoUri is supplied for the camera case; a null return leaves the current picture
        // unchanged.
        Uri croppedImage = ImageUtils.handleActivityResult(photoUri, this, requestCode, resultCode, data);
        if (croppedImage != null) {
            loadImageUri(croppedImage);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is present only when photoUri was non-null at save time.
        if (savedInstanceState.containsKey(KEY_PHOTO_URI)) {
            photoUri = Uri.parse(savedInstanceState.getString(KEY_PHOTO_URI));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (photoUri != null) {
            outState.putString(KEY_PHOTO_URI, photoUri.toString());
        }
        super.onSaveInstanceState(outState);
    }
}
