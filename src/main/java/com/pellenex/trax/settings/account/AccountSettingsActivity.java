/*
 * Shows the account settings held by the application's AccountHandler in an editable form, lets
 * the user take, pick or remove a profile photo, and sends the edits back. onCreate binds the
 * views, fills in the stored name, email and picture, and makes a tap on the photo open a choice
 * dialog. Camera and gallery picks return through onActivityResult, which turns the result into a
 * URI that loadImageUri decodes into m_bitmap and the preview. Pressing update checks both
 * password fields, commits the password and, only if that succeeds, commits the account info, with
 * m_bitmap as the picture. photoUri links the camera request to its result and is kept in the
 * saved-state bundle across recreation.
 */
package com.pellenex.trax.settings.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.data.model.DaoMaster;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.utils.ImageUtils;
import com.pellenex.trax.utils.WTSUtils;

import java.io.File;
import java.net.URI;

import timber.log.Timber;

public class AccountSettingsActivity
        extends TraxMainActivity {

    /**
     * Bundle key under which photoUri survives activity recreation.
     */
    public static final String KEY_PHOTO_URI = "photo_uri";
    /**
     * Target URI returned when the camera is launched; it is needed again when the result arrives
     * in onActivityResult.
     */
    Uri photoUri;
    /**
     * Picture currently shown in the preview; null means no picture, and update sends exactly this
     * bitmap.
     */
    Bitmap m_bitmap;

    /**
     * These fields are filled by the generated binding when ButterKnife.bind runs, so they cannot
     * be private.
     */
    @BindView(R.id.activity_account_first_name_input) EditText firstNameInput;
    @BindView(R.id.activity_account_last_name_input) EditText lastNameInput;
    @BindView(R.id.activity_account_email_input) EditText emailInput;
    @BindView(R.id.activity_account_password_old_input) EditText passwordOldInput;
    @BindView(R.id.activity_account_password_new_input) EditText passwordNewInput;
    @BindView(R.id.activity_account_password_old_text) TextView passwordOldText;
    @BindView(R.id.activity_account_password_new_text) TextView passwordNewText;
    @BindView(R.id.activity_account_profile_image_camera_icon) ImageView m_cameraIcon;
    @BindView(R.id.activity_account_profile_image_background) ImageView m_profileImageBackground;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        // Must run after setContentView, because the bound views are looked up in the inflated
        // layout; until then every @BindView field is null.
        ButterKnife.bind(this);

        // Opens the local database only to count trackers for a debug log, then closes the helper
        // straight away.
        DaoMaster.OpenHelper daoHelper = new DaoMaster.DevOpenHelper(this,"TraxDB",null);
        DaoMaster m_daoMaster = new DaoMaster(daoHelper.getReadableDb());
        long trackerCount = m_daoMaster.newSession().getTrackerDao().count();
        daoHelper.close();
        Timber.d("%d trackers",trackerCount);
        // Keeps the keyboard hidden when the screen opens and resizes the layout when it does
        // appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        WTSApplication l_app = (WTSApplication)getApplication();
        final AccountHandler handler = l_app.getService().getAccountHandler();
        AccountSettings settings = handler.getAccountSettings();

        byte picData[] = settings.getPicture();
        // A stored picture is decoded only when it has bytes; otherwise the camera icon stays
        // visible over an empty preview.
        if(picData != null && picData.length > 0) {
            float density = getResources().getDisplayMetrics().density;
            // 89 dp converted to pixels and truncated, e.g. density 1.5 gives 133.5, cast to 133.
            int targetDimen = (int)(89 * density);
            m_bitmap = BitmapCoder.createBitmap(picData,targetDimen,targetDimen);
            m_cameraIcon.setVisibility(View.GONE);
            m_profileImageBackground.setImageBitmap(m_bitmap);
        }

        firstNameInput.setText(settings.getFirstName());
        lastNameInput.setText(settings.getLastName());
        emailInput.setText(settings.getEmail());

        m_profileImageBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });
    }

    @OnClick(R.id.activity_account_update_button)
    public void onUpdateClicked() {
        // Nothing is sent unless both password fields are filled in.
        if(isValidPassword()) {
            updateAccountSettings();
        }
    }

    /**
     * Only checks that neither field is empty, without comparing the passwords; on failure both
     * labels turn red.
     */
    private boolean isValidPassword() {
        // if either of password fields is empty, highlight them
        String newPassword = passwordNewInput.getText().toString();
        String oldPassword = passwordOldInput.getText().toString();
        int errorMessageColor = ContextCompat.getColor(getApplicationContext(), R.color.color_red);
        boolean isValidPassword = true;

        if (newPassword.isEmpty() || oldPassword.isEmpty()) {
            isValidPassword = false;
        }

        if (!isValidPassword) {
            passwordNewText.setTextColor(errorMessageColor);
            passwordOldText.setTextColor(errorMessageColor);
        }

        return isValidPassword;
    }

    private void updateAccountSettings() {
        WTSApplication l_app = (WTSApplication)getApplication();
        final AccountHandler handler = l_app.getService().getAccountHandler();
        // Shared end of the request chain: hides the loader, closes the screen on success,
        // otherwise shows the error message in an alert.
        final AccountHandler.AccountHandlerCallback finalCallback = new AccountHandler.AccountHandlerCallback() {
            @Override public void didCompleteRequest(boolean success,String errorMessage,String serverMessage) {
                Timber.d("hit final response");
                hideLoader();
                if(success) {
                    finish();
                } else {
                    Log.d("TOMAS","Error Message: "+errorMessage);
                    showAlertDialog(errorMessage, null);
                }
            }
        };
        // Edits go onto a mutable copy, not straight onto the handler's settings.
        final AccountSettings.MutableAccountSettings accountSettings = handler.getAccountSettings().mutableCopy();
        Bitmap photo = m_bitmap;

        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String email = emailInput.getText().toString();
        // City and country have no inputs here, so their stored values are written back unchanged.
        String city = accountSettings.getCity();
        String country = accountSettings.getCountry();
        String oldPassword = passwordOldInput.getText().toString();
        String newPassword = passwordNewInput.getText().toString();

        accountSettings.setFirstName(firstName);
        accountSettings.setLastName(lastName);
        accountSettings.setEmail(email);
        accountSettings.setCity(city);
        accountSettings.setCountry(country);

        accountSettings.setPassword(newPassword);
        // After Remove, m_bitmap is null and the picture is sent as null.
        accountSettings.setPicture(photo != null ? BitmapCoder.encodeBitmap(photo) : null);

        // The password is committed first, and the account info is sent only after that succeeds.
        // A password failure goes through finalCallback, so the loader is hidden and the error is
        // shown.
        if (newPassword.length() > 0) {
            showLoader();
            handler.commitPassword(oldPassword, newPassword, new AccountHandler.AccountHandlerCallback() {
                @Override public void didCompleteRequest(boolean success,String errorMessage,String serverMessage) {
                    Timber.d("hit commit password final response");
                    if (success) {
                        showLoader();
                        handler.commitAccountInfo(accountSettings, finalCallback);
                    } else {
                        finalCallback.didCompleteRequest(false, errorMessage, serverMessage);
                    }
                }
            });
        }
    }

    /**
     * Builds a dialog offering camera, gallery or remove. Every option closes it, and only the
     * camera option records state needed later (photoUri).
     */
    void showPhotoDialog() {
        final CustomDialogFragment photoPickerDialog = new CustomDialogFragment();
        photoPickerDialog.setTag("photoDialog");
        photoPickerDialog.setTitle(R.string.photo_dialog_title);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.photo_choice_dialog,(ViewGroup)findViewById(R.id.activity_account_settings_parent),false);
        final TextView camera = (TextView)dialogView.findViewById(R.id.photo_choice_dialog_camera);
        final TextView gallery = (TextView)dialogView.findViewById(R.id.photo_choice_dialog_gallery);
        final TextView Remove = (TextView)dialogView.findViewById(R.id.photo_choice_dialog_delete);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The camera URI is kept so that onActivityResult can pass it to
                // ImageUtils.handleActivityResult. A gallery pick has no URI to keep.
                if(view == camera) {
                    photoUri = ImageUtils.takePhotoFromCamera(AccountSettingsActivity.this);
                } else if(view == gallery) {
                    ImageUtils.takePhotoFromGallery(AccountSettingsActivity.this);
                } else if (view == Remove) {
                    m_cameraIcon.setVisibility(View.VISIBLE);
                    m_profileImageBackground.setImageBitmap(null);
                    m_bitmap = null;
                }
                photoPickerDialog.dismiss();
            }
        };
        camera.setOnClickListener(listener);
        gallery.setOnClickListener(listener);
        Remove.setOnClickListener(listener);
        photoPickerDialog.setCustomView(dialogView);
        photoPickerDialog.show(getSupportFragmentManager());
    }

    /**
     * Decodes the file behind a file-scheme URI at about 89 dp, scales it with
     * WTSUtils.scaleBitmap, and shows it only if it encodes to a non-empty payload. A URI with
     * another scheme makes the File constructor throw, which is printed and leaves the preview as
     * it was.
     */
    protected void loadImageUri(Uri uri) {
        try {
            File file = new File(new URI(uri.toString()));
            float density = getResources().getDisplayMetrics().density;
            int targetDimen = (int)(89 * density);
            m_bitmap = BitmapCoder.createBitmap(file.getAbsolutePath(), targetDimen, targetDimen);
            m_bitmap = WTSUtils.scaleBitmap(m_bitmap);
            byte payload[] = null;
            if(m_bitmap != null) {
                payload = BitmapCoder.encodeBitmap(m_bitmap);
            }
            if(payload != null && payload.length > 0) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                Bitmap bitmap = m_bitmap;
                m_profileImageBackground.setImageBitmap(bitmap);
                m_bitmap = bitmap;
                m_cameraIcon.setVisibility(View.GONE);
                m_profileImageBackground.postInvalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // handleActivityResult gets photoUri so that a camera result can be resolved to that file.
        // A null return means there is nothing to load.
        Uri loadUri = ImageUtils.handleActivityResult(photoUri, this, requestCode, resultCode, data);
        if(loadUri != null) {
            loadImageUri(loadUri);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target, so a result that arrives after recreation still finds its
        // file.
        if(savedInstanceState.containsKey(KEY_PHOTO_URI)) {
            photoUri = Uri.parse(savedInstanceState.getString(KEY_PHOTO_URI));
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Stored only when set, and written before super so that it is part of the saved state.
        if(photoUri != null) {
            outState.putString(KEY_PHOTO_URI,photoUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

}
