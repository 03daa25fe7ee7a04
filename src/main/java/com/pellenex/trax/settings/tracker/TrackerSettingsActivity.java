/*
 * Lets the user fill in a tracker's name, color, photo, alert switches, alert presets and update
 * frequency, for both a new tracker and an existing one. onCreate calls initData and then
 * setupViews. initData reads a JSON preset template from assets and, when the intent marks the
 * tracker as existing, overlays that tracker's stored alert settings onto the chosen preset. The
 * battery and speed sub-screens send the preset back through onActivityResult. The save menu item
 * writes everything onto the Tracker and calls the service's TrackerHandler to update, register or
 * add it, and the callbacks close the screen.
 */
package com.pellenex.trax.settings.tracker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.MiscAlertSettings;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.ServiceTrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.settings.picker.ColorPickerDialogFragment;
import com.pellenex.trax.settings.tracker.dictionary.BatteryAlert;
import com.pellenex.trax.settings.tracker.dictionary.BatteryDictionary;
import com.pellenex.trax.settings.tracker.dictionary.SpeedAlert;
import com.pellenex.trax.settings.tracker.dictionary.SpeedDictionary;
import com.pellenex.trax.settings.tracker.dictionary.TrackerDataSettings;
import com.pellenex.trax.settings.tracker.dictionary.TrackerPreset;
import com.pellenex.trax.sharing.RequestsAndSharingActivity;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.ImageUtils;
import com.pellenex.trax.utils.WTSUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Implements both handler interfaces: list-observer events arrive only while the screen is
 * resumed, and this instance is the completion callback for update, delete and phone-add requests.
 */
public class TrackerSettingsActivity extends TraxMainActivity implements TrackerHandler.TrackerListObserver, TrackerHandler.TrackerHandlerCallback {

    /**
     * Bundle key under which the camera output URI is kept across a recreation of the activity.
     */
    private static final String PHOTO_URI = "photoUri";

    // Tracker data passed to activity
    public static final String KEY_TRACKER_NAME = "name";
    /**
     * Intent extras read by this screen; KEY_TRACKER_EXISTS decides between edit mode and add mode
     * in every isEditingTracker call.
     */
    public static final String KEY_TRACKER_ID = "tracker_id";
    public static final String KEY_TRACKER_COLOR = "pin_color";
    public static final String KEY_TRACKER_PIN = "tracker_pin";
    public static final String KEY_TRACKER_EXISTS = "tracker_exists";
    public static final String KEY_TRACKER_PHOTO = "photo";
    public static final String KEY_TRACKER_REQ_MESSAGE = "message";
    public static final String KEY_TRACKER_REQ_PHONE_NUMBER = "phone_number";
    public static final String KEY_TRACKER_REQ_EMAIL_ADDRESS = "email_address";
    /**
     * Holds MODE_ADD_DEVICE_TRACKER or MODE_ADD_PHONE_TRACKER; when it is absent the device mode
     * is assumed.
     */
    public static final String KEY_ADD_TRACKER_MODE = "add_tracker_mode";
    /**
     * Bit flags tested against Tracker.getCapabilities(): seconds is bit 1, high minutes bit 2,
     * low minutes bit 4, and 7 is all three ORed together.
     */
    private static final int UPDATE_FREQUENCY_NOTHING = 0;
    private static final int UPDATE_FREQUENCY_SECONDS = 1;
    private static final int UPDATE_FREQUENCY_MINUTES_LOW = 4;
    private static final int UPDATE_FREQUENCY_MINUTES_HIGH = 2;
    private static final int UPDATE_FREQUENCY_ANY = 7;
    public static final int MODE_ADD_DEVICE_TRACKER = 0;
    public static final int MODE_ADD_PHONE_TRACKER = 1;



    /**
     * Extra carrying preset JSON that onNewIntent merges into the settings.
     */
    public static final String KEY_RESULT = "result_key";
    /**
     * Extra used in both directions with the battery and speed alert screens: the current preset
     * goes out as JSON and the edited preset comes back under the same key.
     */
    public static final String KEY_PRESET_DATA = "key_preset_data";
    /**
     * Holds the editable name and color plus the list of presets parsed from the asset template.
     */
    TrackerDataSettings trackerDataSettings;
    /**
     * Preset whose alert lists and switch states are shown and saved; it is replaced by sub-screen
     * results and by incoming KEY_RESULT data.
     */
    TrackerPreset currentPreset;
    /**
     * Preset id written to the tracker on save; set to "-1" once incoming preset data differs from
     * the current preset.
     */
    private String m_currentPresetId;

    /**
     * Set just before this screen asks for its own tracker to be removed, so willRemoveTracker can
     * tell that removal apart from one made elsewhere.
     */
    boolean deletingTracker;

    @BindView(R.id.activity_tracker_settings_tracker_name_text)
    EditText trackerNameEditText;
    @BindView(R.id.activity_tracker_settings_profile_image_default)
    ImageView trackerProfileImageDefault;
    @BindView(R.id.activity_tracker_settings_profile_image_tint)
    ImageView trackerProfileImageTint;
    @BindView(R.id.activity_tracker_settings_background_image_container)
    ImageView largeImageContainer;
    @BindView(R.id.activity_tracker_settings_background_image_container_overlay)
    ImageView largeImageContainerOverlay;
    @BindView(R.id.activity_tracker_settings_battery_warnings_switch)
    Switch trackerBatteryWarningsSwitch;
    @BindView(R.id.activity_tracker_settings_speed_alerts_switch)
    Switch trackerSpeedAlertsSwitch;
    @BindView(R.id.activity_tracker_settings_lost_gps_alert_switch)
    Switch trackerNoGPSSignalAlertsSwitch;
    @BindView(R.id.activity_tracker_settings_tooltip)
    TextView advanceSettingsTooltip;
    @BindView(R.id.activity_tracker_settings_delete_button)
    Button trackerDeleteButton;
    @BindView(R.id.activity_tracker_settings_share_button)
    Button trackerShareButton;
    @BindView(R.id.activity_tracker_settings_advance_settings_container)
    RelativeLayout trackerAdvanceSettingsContainer;

    /**
     * Target URI returned by the camera helper; onActivityResult hands it to ImageUtils to find
     * the picked image.
     */
    Uri photoUri;

    /**
     * Current photo at avatar size; null means no photo, and save then writes a null photo.
     */
    Bitmap trackerBitmap;
    /**
     * In edit mode the tracker loaded from the handler, in add mode a new Tracker carrying only
     * the id; save writes all edits onto it.
     */
    Tracker tracker;
    /**
     * Kept from onCreateOptionsMenu so the name watcher can enable or disable saving; it can still
     * be null when the watcher first fires.
     */
    MenuItem saveButton;

    /**
     * Request codes for the battery and speed screens; any other code in onActivityResult is
     * treated as a photo result.
     */
    private static final int REQ_BATTERY_ALERTS_ACTIVITY = 400;
    private static final int REQ_SPEED_ALERTS_ACTIVITY = 500;
    /**
     * Update frequency in seconds at or above which a warning dialog follows the frequency picker.
     */
    private static final int WARNING_UPDATEFREQ = 180;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_settings_main);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_tracker_settings_tool_bar_title));
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tool_bar_back_icon));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the keyboard closed on entry and lets the layout shrink when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initData();
        setupViews();
    }

    /**
     * The save item starts enabled only if a name is already known, which in practice means edit
     * mode with a named tracker.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trax_basic_save_menu, menu);
        MenuItem save = menu.findItem(R.id.action_save);
        if (trackerDataSettings.getName() != null && trackerDataSettings.getName().length() > 0) {
            save.setEnabled(true);
        }
        else {
            save.setEnabled(false);
        }
        saveButton = save;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                onMenuSaveButtonClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A new intent carrying KEY_RESULT preset JSON replaces or merges into the current preset
     * without recreating the screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleUpdateTrackerData(intent);
    }

    /**
     * Only the camera URI is saved; the photo itself is rebuilt from that URI on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle instState) {
        super.onSaveInstanceState(instState);
        if (photoUri != null) {
            instState.putString(PHOTO_URI, photoUri.toString());
        }
    }

    /**
     * Reloads the photo file so the avatar and blurred header come back after recreation.
     */
    @Override
    public void onRestoreInstanceState(Bundle savInstState) {
        super.onRestoreInstanceState(savInstState);
        if (savInstState.containsKey(PHOTO_URI)) {
            photoUri = Uri.parse(savInstState.getString(PHOTO_URI));
            loadImageUri(photoUri);
        }
    }

    /**
     * The list observer is registered only in edit mode, matching the unregister in onPause, so
     * willRemoveTracker runs only while this screen is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isEditingTracker()) {
            WTSApplication app = (WTSApplication) getApplication();
            TraxService service = app.getService();
            TrackerHandler trackerHandler = service.getTrackerHandler();
            trackerHandler.registerListObserver(this);
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard that the name field may have opened before the screen goes away.
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(trackerNameEditText.getWindowToken(), 0);

        if (isEditingTracker()) {
            WTSApplication app = (WTSApplication) getApplication();
            TraxService service = app.getService();
            TrackerHandler trackerHandler = service.getTrackerHandler();
            trackerHandler.unregisterListObserver(this);
        }

        super.onPause();
    }

    /**
     * Builds trackerDataSettings from the asset template, picks the first preset as the default,
     * and in edit mode copies name, id, color, matching preset, stored alert settings and photo
     * from the existing tracker.
     */
    private void initData() {
        WTSApplication app = (WTSApplication) getApplication();
        TraxService service = app.getService();

        trackerDataSettings = new TrackerDataSettings();
        StringBuilder text = new StringBuilder();

        // Reads the whole template into one string; lines are joined without separators, which
        // JSON parsing does not need. A read failure is only logged, so initPresets then gets
        // empty or partial text.
        BufferedReader br = null;
        try {
            InputStream is = getAssets().open("preset_template.json");
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Default color for a new tracker; edit mode overwrites it with the tracker's stored
        // color.
        trackerDataSettings.setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.ColorPrimary));
        trackerDataSettings.initPresets(getResources(), text.toString());

        List<TrackerPreset> presetsArray = trackerDataSettings.getTrackerPresets();
        // get(0) needs the parsed template to yield at least one preset; that first preset is
        // enabled and is the fallback whenever no stored id matches.
        currentPreset = presetsArray.get(0);
        m_currentPresetId = currentPreset.getId();
        currentPreset.setEnabled(true);

        Intent intent = getIntent();
        String trackerId = intent.getStringExtra(KEY_TRACKER_ID);
        // Concatenating with "" turns a missing extra into the text "null" rather than a null
        // reference.
        trackerDataSettings.setTrackerId(trackerId + "");

        if (isEditingTracker()) {
            TrackerHandler trackerHandler = service.getTrackerHandler();
            // existingTracker is expected to find the id; every later edit-mode step dereferences
            // tracker.
            tracker = trackerHandler.existingTracker(trackerId);

            // Grab the data from the tracker and set it in trackerDataSettings.
            // We only need a subset of the data, so that should be OK.
            trackerDataSettings.setName(tracker.getName());
            trackerDataSettings.setTrackerId(tracker.getTrackerID());
            trackerDataSettings.setColor(ColorUtils.parseColor(tracker.getColorString()));

            // Stored preset ids are matched case-insensitively; with no match or an empty id, the
            // first preset stays current.
            String presetID = tracker.getSettingsPresetsID();
            if (presetID != null && presetID.length() > 0) {
                for (TrackerPreset preset : presetsArray) {

                    String presetIDCompare = preset.getId();

                    if (presetID.equalsIgnoreCase(presetIDCompare)) {
                        currentPreset = preset;
                        m_currentPresetId = presetID;
                        break;
                    }
                }
            }

            // Runs after the preset lookup so the stored alert values overlay the matched preset
            // rather than the default one.
            initializeExistingTrackerPreset();

            byte[] trackerPhoto = tracker.getPhoto();
            if (trackerPhoto != null && trackerPhoto.length > 0) {
                // Decodes at 89 dp square; at density 2.0 that is (int)(89 * 2.0) = 178 by 178
                // pixels, the same size loadImageUri uses.
                float pixels = getResources().getDisplayMetrics().density;
                int imageWidth = (int) (89 * pixels);
                int imageHeight = (int) (89 * pixels);
                trackerBitmap = BitmapCoder.createBitmap(trackerPhoto, imageWidth, imageHeight);
            }
        }
        else {
            // Only copy over ID
            tracker = new Tracker();
            tracker.setTrackerID(trackerId);
        }
    }

    /**
     * Applies a color to the header, the system bars and the avatar tint ring, and redraws the
     * masked avatar when a photo exists.
     */
    void setColorOnView(int color) {
        largeImageContainer.setBackgroundColor(color);
        largeImageContainerOverlay.setBackgroundColor(color);
        // Window bar colors can only be set from Lollipop on; both bars get a darker shade of the
        // chosen color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(WTSUtils.darkenColor(color));
            getWindow().setStatusBarColor(WTSUtils.darkenColor(color));
        }

        // With a photo the tint takes the chosen color, otherwise a half-transparent white.
        byte[] imageData = trackerBitmap != null ? BitmapCoder.encodeBitmap(trackerBitmap) : null;
        if (imageData != null && imageData.length > 0) {
            // mutate() gives this view its own drawable state, so the color filter does not spread
            // to other users of the same drawable.
            trackerProfileImageTint.getDrawable().mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            trackerProfileImageTint.setAlpha(1f);
            // This checks the photo currently picked, so the avatar matches what save will write.
            updateImage(imageData);
        }
        else {
            // Without a photo the tint ring is white at half opacity instead of the tracker color.
            int white = ContextCompat.getColor(this.getApplicationContext(), R.color.color_white);
            trackerProfileImageTint.getDrawable().mutate().setColorFilter(new PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN));
            trackerProfileImageTint.setAlpha(0.5f);
        }

        // postInvalidate queues a redraw of each changed view.
        largeImageContainerOverlay.postInvalidate();
        trackerProfileImageTint.postInvalidate();
        largeImageContainer.postInvalidate();
    }

    /**
     * Draws the encoded image inside the avatar mask; undecodable bytes make decodeByteArray
     * return null, and the avatar is then left as it was.
     */
    private void updateImage(byte[] imageData) {
        Bitmap baseDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.settings_avatar_mask);

        Bitmap trackerImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (trackerImage != null) {
            WTSUtils.setImageInMask(trackerProfileImageDefault, baseDrawable, trackerImage);
        }
    }

    /**
     * Compresses to JPEG at quality 100 and reuses the byte-array path, so both paths draw through
     * the same mask; any exception is only logged.
     */
    private void updateImage(Bitmap bitmap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bArray = bos.toByteArray();
            updateImage(bArray);
            bos.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setupViews() {
        final TextView trackerImeiText = (TextView) findViewById(R.id.activity_tracker_settings_imei_text);
        TextView trackerFirmwareText = (TextView) findViewById(R.id.activity_tracker_settings_tracker_firmware_text);
        ImageView trackerBatteryWarningsOptionButton = (ImageView) findViewById(R.id.activity_tracker_settings_battery_warnings_options_button);

        Intent intent = getIntent();
        // Phone trackers never show the update-frequency section.
        int addTrackerMode = intent.getIntExtra(KEY_ADD_TRACKER_MODE, MODE_ADD_DEVICE_TRACKER);
        if (addTrackerMode == MODE_ADD_PHONE_TRACKER) {
            trackerAdvanceSettingsContainer.setVisibility(View.GONE);
        }

        // In add mode delete, share and the frequency section are hidden, since there is no stored
        // tracker yet.
        if (!isEditingTracker()) {
            trackerDeleteButton.setVisibility(View.GONE);
            trackerShareButton.setVisibility(View.GONE);
            trackerAdvanceSettingsContainer.setVisibility(View.GONE);
        }

        if (isEditingTracker()) {
            int[] freq = availableUpdateFrequenciesForTracker(tracker);
            boolean shared = tracker.getShared();
            String type = tracker.getType();
            // In edit mode the frequency section is also hidden for shared trackers, phone
            // trackers, or when no frequencies come back; the last case needs the fallback
            // resource array to be empty.
            if (shared || type.equals("phone") || freq.length == 0) {
                trackerAdvanceSettingsContainer.setVisibility(View.GONE);
            }
        }

        // init advance settings
        if (tracker.getUpdateFrequency() != null) {
            // getUpdateFreq shows only the largest non-zero unit of the stored seconds.
            String description = getUpdateFreq(tracker.getUpdateFrequency());
            advanceSettingsTooltip.setText(getString(R.string.activity_tracker_settings_update_frequency_current_text) + " " + description);
        }

        // Switches start from currentPreset, which in edit mode already carries the tracker's
        // stored alert flags.
        trackerSpeedAlertsSwitch.setChecked(currentPreset.isSpeedAlertEnabled());
        trackerBatteryWarningsSwitch.setChecked(currentPreset.isBatteryAlertEnabled());
        trackerNoGPSSignalAlertsSwitch.setChecked(currentPreset.isGPSAlertEnabled());
        // Builds the blurred header from the photo, if any, before setColorOnView paints the same
        // views.
        addImageToContainer(trackerBitmap);
        setColorOnView(trackerDataSettings.getColor());

        trackerNameEditText.setText(trackerDataSettings.getName());
        // The tracker id is shown masked at first; tapping it shows the full id.
        trackerImeiText.setText(updateTrackerIDText());
        trackerImeiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackerImeiText.setText(tracker.getTrackerID());
            }
        });

        String fwVersion = tracker.getFirmwareVersion();
        if (fwVersion != null && fwVersion.length() > 0) {
            trackerFirmwareText.setText(String.format("%s %s", getString(R.string.tracker_settings_firmware_version), tracker.getFirmwareVersion()));
        }
        else {
            trackerFirmwareText.setVisibility(View.GONE);
        }

        // Each edit copies the name into trackerDataSettings and toggles the save item. The length
        // test runs before trimming, so a name of only spaces enables saving while the stored name
        // becomes empty.
        trackerNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                String name = "";
                if (s == null || s.toString().length() <= 0) {
                    if (saveButton != null) {
                        saveButton.setEnabled(false);
                    }
                }
                else {
                    name = s.toString().trim();
                    if (saveButton != null) {
                        saveButton.setEnabled(true);
                    }
                }

                trackerDataSettings.setName(name);
            }
        });

        // Sends the current preset as JSON; the edited preset comes back in onActivityResult under
        // the same key.
        trackerBatteryWarningsOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TrackerSettingsActivity.this, TrackerSettingsBatteryAlertsActivity.class);
                intent.putExtra(KEY_PRESET_DATA, currentPreset.toJSONString());
                startActivityForResult(intent, REQ_BATTERY_ALERTS_ACTIVITY);
                overridePendingTransition(R.anim.activity_push_in, R.anim.activity_push_out);
            }
        });
    }







    /**
     * Collects the update frequencies allowed by the tracker's capability bits, in the order
     * seconds, low minutes, high minutes, from integer array resources.
     */
    public int[] availableUpdateFrequenciesForTracker(Tracker tracker) {
        int freqs = tracker.getCapabilities();
        List<Integer> arr = new ArrayList<Integer>();
        // Each test requires every bit of the flag; with capabilities 5 (bits 1 and 4) the seconds
        // list and the low-minutes list are added, and the high-minutes list is skipped.
        if ((freqs & UPDATE_FREQUENCY_SECONDS) == UPDATE_FREQUENCY_SECONDS) {
            int[] secFreq = getResources().getIntArray(R.array.UPDATEFREQUENCY_SECONDS);
            for (int sec : secFreq) {
                arr.add(sec);
            }
        }
        if ((freqs & UPDATE_FREQUENCY_MINUTES_LOW) == UPDATE_FREQUENCY_MINUTES_LOW) {
            int[] minLowFreq = getResources().getIntArray(R.array.UPDATEFREQUENCY_MINUTES_LOW);
            for (int min : minLowFreq) {
                arr.add(min);
            }
        }
        if ((freqs & UPDATE_FREQUENCY_MINUTES_HIGH) == UPDATE_FREQUENCY_MINUTES_HIGH) {
            int[] minHighFreq = getResources().getIntArray(R.array.UPDATEFREQUENCY_MINUTES_HIGH);
            for (int min : minHighFreq) {
                arr.add(min);
            }

        }
        int[] freqArr;
        // With no capability bit set, the result is the UPDATEFREQUENCY_NOTHING resource array as
        // it stands.
        if (arr.isEmpty()) {
            freqArr = getResources().getIntArray(R.array.UPDATEFREQUENCY_NOTHING);
        }
        else {
            freqArr = new int[arr.size()];
            for (int i=0; i<arr.size(); i++) {
                freqArr[i] = arr.get(i);
            }
        }
        return freqArr;
    }

    /**
     * Opens a dialog with camera, gallery and remove choices; the dialog is dismissed after any
     * choice.
     */
    @OnClick(R.id.activity_tracker_settings_profile_image_container)
    void onProfileImageContainerClicked() {
        final CustomDialogFragment photoPickerDialog = new CustomDialogFragment();
        photoPickerDialog.setTag("photoDialog");
        photoPickerDialog.setTitle(R.string.photo_dialog_title);

        View photoChoiceDialogLayout = getLayoutInflater().inflate(R.layout.photo_choice_dialog, null);
        final TextView camera = (TextView) photoChoiceDialogLayout.findViewById(R.id.photo_choice_dialog_camera);
        final TextView gallery = (TextView) photoChoiceDialogLayout.findViewById(R.id.photo_choice_dialog_gallery);
        final TextView Remove = (TextView) photoChoiceDialogLayout.findViewById(R.id.photo_choice_dialog_delete);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera helper returns the URI the photo will be written to; it must be kept
                // until onActivityResult.
                if (view == camera) {
                    photoUri = ImageUtils.takePhotoFromCamera(TrackerSettingsActivity.this);
                }

                else if (view == gallery) {
                    // Gallery results arrive through onActivityResult without a preset request
                    // code.
                    ImageUtils.takePhotoFromGallery(TrackerSettingsActivity.this);
                }
                else if (view == Remove) {
                    // Remove shows the default avatar and clears trackerBitmap, so save writes a
                    // null photo and setColorOnView falls back to the white tint.
                    Bitmap defImage = BitmapFactory.decodeResource(getResources(), R.drawable.settings_avatar_default);
                    trackerProfileImageDefault.setImageBitmap(defImage);
                    trackerBitmap = null;
                }
                photoPickerDialog.dismiss();
            }
        };

        camera.setOnClickListener(onClickListener);
        gallery.setOnClickListener(onClickListener);
        Remove.setOnClickListener(onClickListener);

        photoPickerDialog.setCustomView(photoChoiceDialogLayout);
        photoPickerDialog.show(getSupportFragmentManager());
    }

    @OnClick(R.id.activity_tracker_settings_color_container)
    void onColorPickerClicked() {
        // Masking with 0xFFFFFF drops the alpha byte before formatting; 0xFF3F51B5 becomes
        // "#3F51B5".
        showColorPickerDialog(String.format("#%06X", (0xFFFFFF & trackerDataSettings.getColor())));
    }

    /**
     * Same round trip as the battery options button, with its own request code.
     */
    @OnClick(R.id.activity_tracker_settings_speed_alerts_options_button)
    void onSpeedAlertsOptionsClicked() {
        Intent intent = new Intent(this, TrackerSettingsSpeedAlertsActivity.class);
        intent.putExtra(KEY_PRESET_DATA, currentPreset.toJSONString());
        startActivityForResult(intent, REQ_SPEED_ALERTS_ACTIVITY);
        overridePendingTransition(R.anim.activity_push_in, R.anim.activity_push_out);
    }

    /**
     * Asks for confirmation; removal then reports to didCompleteRequest on this instance.
     */
    @OnClick(R.id.activity_tracker_settings_delete_button)
    void onDeleteClicked() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.tracker_settings_delete_title);
        alertDialogBuilder.setMessage(R.string.tracker_settings_delete_message);
        alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before the request so the removal notice in willRemoveTracker is skipped for
                // this screen's own deletion.
                deletingTracker = true;
                showLoader();
                WTSApplication app = (WTSApplication) getApplication();
                TraxService service = app.getService();
                TrackerHandler mTrackerHandler = service.getTrackerHandler();
                mTrackerHandler.removeTracker(tracker, TrackerSettingsActivity.this);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    @OnClick(R.id.activity_tracker_settings_share_button)
    void onShareClicked() {
        Intent goToRequestsActivityIntent = new Intent(this, RequestsAndSharingActivity.class);
        // CLEAR_TOP brings back an existing sharing screen and drops activities above it; this
        // screen then closes itself.
        goToRequestsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToRequestsActivityIntent);
        finish();
    }

    /**
     * Lists the tracker's allowed frequencies as text; picking one changes only the in-memory
     * tracker until save.
     */
    @OnClick(R.id.activity_tracker_settings_advance_settings_container)
    void onAdvancedSettingsClicked() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.update_frequency_somewhere);
        // arr is final because the item listener maps the chosen position back to its value in
        // seconds.
        final int[] arr = availableUpdateFrequenciesForTracker(tracker);
        ArrayList<String> array = new ArrayList<String>();
        for (int i=0; i<arr.length; i++) {
            String description = getUpdateFreq(arr[i]);
            array.add(i, description);
        }

        CharSequence[] cs = array.toArray(new CharSequence[array.size()]);
        alertDialogBuilder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int seconds = arr[which];
                // For example, picking 300 sets 300 seconds and the tooltip reads "5 min".
                tracker.setUpdateFrequency(seconds);
                String time = getUpdateFreq(seconds);
                advanceSettingsTooltip.setText(getString(R.string.activity_tracker_settings_update_frequency_current_text) + " " + time);
            }
        });
        // Dismiss also fires when the dialog is cancelled, so the check sees whatever frequency is
        // set then, even one chosen earlier.
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // At 180 seconds or more the warning dialog follows; 300 triggers it, 60 does not.
                if (tracker.getUpdateFrequency() != null && tracker.getUpdateFrequency() >= WARNING_UPDATEFREQ) {
                    showAlertAboutUpdateFreq();
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Splits seconds into hours, minutes and seconds, but each later non-zero unit replaces the
     * text; 3660 gives "1 hour", 90 gives "1 min", 45 gives "45 sec", and 0 gives "".
     */
    String getUpdateFreq(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        String returnVal = "";
        if (seconds > 0) {
            returnVal = String.format("%d sec", seconds);
        }
        if (minutes > 0) {
            returnVal = String.format("%d min", minutes);
        }
        if (hours > 0) {
            returnVal = String.format("%d hour", hours);
        }
        return returnVal;
    }

    /**
     * Information-only dialog whose single button has no action.
     */
    void showAlertAboutUpdateFreq() {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.important))
            .setMessage(getString(R.string.important_description))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    /**
     * Replaces every character except the last four with "*"; "123456789" becomes "*****6789", and
     * ids of four characters or fewer are shown in full.
     */
    private String updateTrackerIDText() {
        String trackerID = tracker.getTrackerID();
        int length = trackerID.length();

        StringBuilder builder = new StringBuilder();
        if (length > 4) {
            for (int i=0; i<length-4; i++) {
                builder.append("*");
            }
            builder.append(trackerID.substring(length-4));
        }
        else {
            builder.append(trackerID);
        }

        return builder.toString();
    }

    /**
     * Routes sub-screen results by request code; all other codes go to the image helper for
     * camera, gallery and crop results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned preset replaces currentPreset but keeps m_currentPresetId, so save still
        // records the original preset id.
        if (requestCode == REQ_BATTERY_ALERTS_ACTIVITY || requestCode == REQ_SPEED_ALERTS_ACTIVITY) {
            String jsonData = data.getStringExtra(KEY_PRESET_DATA);
            if (jsonData != null) {
                TrackerPreset preset = new TrackerPreset(jsonData);
                currentPreset = preset;
            }
        }

        else {
            // photoUri is passed along because a camera result locates its image through the URI
            // chosen before launch; a non-null return is the image to load.
            Uri croppedUri = ImageUtils.handleActivityResult(photoUri, this, requestCode, resultCode, data);
            if (croppedUri != null) {
                loadImageUri(croppedUri);
            }
        }
    }


    /**
     * Reads preset JSON from KEY_RESULT, updates the matching preset in trackerDataSettings, and
     * switches to it only if it differs from the current one.
     */
    private void handleUpdateTrackerData(Intent intent) {
        if (intent != null && intent.getStringExtra(KEY_RESULT) != null) {
            String jsonData = intent.getStringExtra(KEY_RESULT);
            TrackerPreset preset = new TrackerPreset(jsonData);
            // The update runs before the comparison, so the preset list is refreshed even when the
            // current preset stays.
            trackerDataSettings.updateTrackerPreset(preset);


            String newPreset = preset.toJSONString();
            String oldPreset = currentPreset.toJSONString();

            // JSON texts are compared case-insensitively; any other difference marks the preset as
            // custom by giving it and m_currentPresetId the id "-1".
            if (!newPreset.equalsIgnoreCase(oldPreset)) {
                preset.setId("-1");
                currentPreset = preset;
                m_currentPresetId = "-1";
            }
        }
    }



    /**
     * Turns a file URI into a path, decodes it at 89 dp square, scales it, then redraws the avatar
     * and the blurred header; any failure is logged and the previous photo stays.
     */
    private void loadImageUri(Uri uri) {
        try {
            // File(URI) accepts only hierarchical file: URIs; others throw and end in the catch
            // block.
            File imageFile = new File(new URI(uri.toString()));
            float pixels = getResources().getDisplayMetrics().density;
            int imageWidth = (int) (89 * pixels);
            int imageHeight = (int) (89 * pixels);
            trackerBitmap = BitmapCoder.createBitmap(imageFile.getAbsolutePath(), imageWidth, imageHeight);
            // trackerBitmap is replaced by the scaled result, which is what save later encodes.
            trackerBitmap = WTSUtils.scaleBitmap(trackerBitmap);
            updateImage(trackerBitmap);

            addImageToContainer(trackerBitmap);
        }
        catch (Exception e) {
            Log.d("TraxDebug", "Exception in loadImageURI");
            e.printStackTrace();
        }
    }

    /**
     * Builds the header background: the photo enlarged twofold and blurred; a null bitmap leaves
     * the header untouched.
     */
    private void addImageToContainer(Bitmap bitmapIcon) {
        if (bitmapIcon != null) {

            Bitmap scaledBitmap = Bitmap.createBitmap(bitmapIcon);

            int width = scaledBitmap.getWidth();
            int height = scaledBitmap.getHeight();

            // The scale factors come out as exactly 2, so a 178 by 178 photo becomes 356 by 356.
            float newW = width*2;
            float newH = height*2;

            float scaleWidth = newW / width;
            float scaleHeight = newH / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizedBmp = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, matrix, false);
            scaledBitmap = resizedBmp;

            // Blur the enlarged copy for the header background
            RenderScript rs = RenderScript.create(this);
            // Output has the same type as the input; after the blur it is copied back into the
            // enlarged bitmap, which is then shown.
            Allocation input = Allocation.createFromBitmap(rs, scaledBitmap);
            Allocation output  = Allocation.createTyped(rs, input.getType());
            // U8_4 means four 8-bit channels per pixel, the layout of an ARGB_8888 bitmap.
            ScriptIntrinsicBlur script  = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
            float radius = 20.0f;

            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(scaledBitmap);
            // The allocations, script and RenderScript context are released once the pixels have
            // been copied back.
            input.destroy();
            output.destroy();
            script.destroy();
            rs.destroy();

            largeImageContainer.setImageBitmap(scaledBitmap);
        }
    }

    /**
     * Opens the picker at the current color; a selection updates the stored color and repaints the
     * views immediately.
     */
    private void showColorPickerDialog(String color) {
        ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance();
        colorPickerDialog.setOnColorSelectedListener(new ColorPickerDialogFragment.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int index, int color, String hex) {
                trackerDataSettings.setColor(color);
                setColorOnView(color);
            }
            @Override
            public void onDismiss() {
            }
        });
        // Expects the "#RRGGBB" text built in onColorPickerClicked.
        colorPickerDialog.setCurrentColor(color);
        colorPickerDialog.show(getFragmentManager(), "colorPicker");
    }

    /**
     * Read from the launch intent on every call, so the mode stays fixed for the screen's
     * lifetime.
     */
    private boolean isEditingTracker() {
        Intent intent = getIntent();
        boolean trackerExists = intent.getBooleanExtra(KEY_TRACKER_EXISTS, false);
        return trackerExists;
    }

    /**
     * Copies name, color, preset id, photo, switch states and alert lists onto the tracker, then
     * updates it in edit mode or registers or adds it in add mode.
     */
    private void onMenuSaveButtonClicked() {
        Profiler.passCheckpoint("TRACKER_SAVE_BUTTON_TAPPED");

        TrackerDataSettings settings = trackerDataSettings;
        TrackerPreset preset = currentPreset;
        tracker.setName(settings.getName());
        // Stored without alpha in the same "#RRGGBB" form used for the picker.
        tracker.setColorString(String.format("#%06X", (0xFFFFFF & settings.getColor())));
        tracker.setSettingsPresetsID(m_currentPresetId);

        // A removed or never chosen photo leaves imageData null, which clears the photo.
        byte[] imageData = null;
        if (trackerBitmap != null) {
            imageData = BitmapCoder.encodeBitmap(trackerBitmap);
        }
        tracker.setPhoto(imageData);

        // Make sure tracker's misc alerts is initialized
        MiscAlertSettings miscAlertSettings = null;
        // Only an existing tracker can supply alert settings; a new tracker, or one without
        // settings, gets a fresh MiscAlertSettings.
        if (isEditingTracker()) {
            miscAlertSettings = tracker.getMiscAlertSettings();
        }
        if (miscAlertSettings == null) {
            miscAlertSettings = new MiscAlertSettings();
        }
        tracker.setTempMiscAlertSettings(miscAlertSettings);

        // The switches are written into the preset first, and the misc settings then read them
        // back from the preset.
        preset.setEnableBatteryAlert(trackerBatteryWarningsSwitch.isChecked());
        preset.setEnableSpeedAlert(trackerSpeedAlertsSwitch.isChecked());
        preset.setEnableGPSAlert(trackerNoGPSSignalAlertsSwitch.isChecked());

        miscAlertSettings.setBatteryAlertsEnabled(preset.isBatteryAlertEnabled());
        miscAlertSettings.setGpsSignalAlertEnabled(preset.isGPSAlertEnabled());
        miscAlertSettings.setSpeedAlertsEnabled(preset.isSpeedAlertEnabled());
        miscAlertSettings.setRealTimeTrackingEnabled(preset.isRealTimeTrackingEnabled());
        // The refresh interval moves from the preset's integer form to a float.
        miscAlertSettings.setRealTimeTrackingRefreshRate((float)preset.getRefreshInterval());

        // Battery thresholds are percents in the preset and fractions on the tracker: 20 becomes
        // 0.2.
        List<BatteryAlert> batteryAlerts = preset.getBatteryAlerts().getDictionaries();

        List<BatteryAlertSettings> alertSettingsArr = new ArrayList<BatteryAlertSettings>();

        for (BatteryAlert alert : batteryAlerts){
            BatteryAlertSettings settings1 = new BatteryAlertSettings();
            settings1.setEnabled(alert.isEnabled());
            settings1.setLabel(alert.getLabel());
            double val = alert.getValue()/100.0;
            settings1.setValue((float)val);
            alertSettingsArr.add(settings1);
        }

        tracker.setBatteryAlertSettings(alertSettingsArr);

        // Speed values are copied one to one, narrowed to float.
        List<SpeedAlert> speedAlerts = preset.getSpeedAlerts().getSpeedAlerts();
        List<SpeedAlertSettings> speedAlertSettings = new ArrayList<SpeedAlertSettings>();
        for (SpeedAlert speed: speedAlerts) {
            SpeedAlertSettings settings1 = new SpeedAlertSettings();
            settings1.setLabel(speed.getLabel());
            settings1.setValue((float)speed.getSpeed());
            settings1.setEnabled(speed.isEnabled());
            speedAlertSettings.add(settings1);
        }

        tracker.setSpeedAlertSettings(speedAlertSettings);

        WTSApplication app = (WTSApplication) getApplication();
        TraxService service = app.getService();
        TrackerHandler trackerHandler = service.getTrackerHandler();

        // The id is captured for the registration callback, which reloads the trackers and returns
        // this id.
        final String trackerId = tracker.getTrackerID();



        // Editing reports to didCompleteRequest on this instance, which closes with RESULT_OK on
        // success.
        if (isEditingTracker()) {
            showLoader();
            trackerHandler.updateTracker(tracker, this);
        }
        else { // add tracker
            Intent intent = getIntent();
            int addTrackerMode = intent.getIntExtra(KEY_ADD_TRACKER_MODE, MODE_ADD_DEVICE_TRACKER);

            showLoader();

            // Device registration needs the PIN passed in the launch intent; its callback reloads
            // the tracker list before closing.
            if (addTrackerMode == MODE_ADD_DEVICE_TRACKER) {
                String trackerPIN = getIntent().getStringExtra(KEY_TRACKER_PIN);
                trackerHandler.registerTracker(tracker, trackerPIN, new TrackerHandler.TrackerHandlerCallback() {
                    @Override
                    public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                        hideLoader();
                        if (success) {
                            reloadTrackersTrackerId(trackerId);
                        } else {
                            Log.d("TraxDebug", "ERROR MESSAGE: " + errorMessage);
                            showAlertDialog(errorMessage, null);
                        }
                    }
                });
            } else if (addTrackerMode == MODE_ADD_PHONE_TRACKER) {
                Log.d("TraxDebug", "ADD PHONE ENGAGED");

                // Phone tracking is requested with the number and message from the intent, and
                // completes through didCompleteRequest.
                String phoneNumber = intent.getStringExtra(KEY_TRACKER_REQ_PHONE_NUMBER);
                String message = intent.getStringExtra(KEY_TRACKER_REQ_MESSAGE);
                trackerHandler.addPhoneTracker(phoneNumber, message, tracker, this);
            }
        }
    }

    /**
     * Reloads all trackers from the server, then returns result code 100 with the tracker id; on
     * failure the screen stays open with an error.
     */
    public void reloadTrackersTrackerId(final String trackerId) {
        WTSApplication app = (WTSApplication) getApplication();
        TraxService service = app.getService();
        // The cast is needed because loadTrackersFromServer is called on ServiceTrackerHandler.
        ServiceTrackerHandler trackerHandler = (ServiceTrackerHandler) service.getTrackerHandler();

        showLoader();
        trackerHandler.loadTrackersFromServer(new TrackerHandler.TrackerHandlerCallback() {
            @Override
            public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                hideLoader();
                if (success) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_TRACKER_ID, trackerId);
                    setResult(100, intent);
                    finish();
                }
                else {
                    showAlertDialog(errorMessage, null);
                }
            }
        });
    }



    /**
     * Builds a copy of currentPreset holding the tracker's stored flags, refresh interval, and
     * battery and speed alert lists, each sorted highest value first, and makes it current.
     */
    private void initializeExistingTrackerPreset() {
        Log.d("TraxDebug", "TrackerSettingsActivity: initializeExistingTrackerPreset");
        // Round-tripping through JSON gives a separate object, so the matching entry in the preset
        // list is not modified.
        TrackerPreset preset = new TrackerPreset(currentPreset.toJSONString());
        MiscAlertSettings alertSettings = tracker.getMiscAlertSettings();

        if (alertSettings != null) {
            preset.setEnableBatteryAlert(alertSettings.getBatteryAlertsEnabled());
            // The geofence alert is always enabled when stored settings exist.
            preset.setEnableGeofenceAlert(true);
            preset.setEnableGPSAlert(alertSettings.getGpsSignalAlertEnabled());
            preset.setEnableSpeedAlert(alertSettings.getSpeedAlertsEnabled());
            preset.setEnableRealTimeTracking(alertSettings.getRealTimeTrackingEnabled());
            // The refresh rate is parsed from its text form and truncated to whole units; 30.5
            // becomes 30.
            long interval = (long) Float.parseFloat(alertSettings.getRealTimeTrackingRefreshRate().toString());
            preset.setRefreshInterval(interval);
        }

        List<BatteryAlertSettings> batAlertsTrax = tracker.getBatteryAlertSettings();

        // Keys are assigned in stored order before sorting, so after sorting they no longer match
        // list positions.
        int index = 0;
        List<BatteryAlert> alertsList = new ArrayList<BatteryAlert>();
        for (BatteryAlertSettings settings : batAlertsTrax) {
            BatteryAlert alert1 = new BatteryAlert();

            String key = index +"";
            alert1.setKey(key);
            alert1.setLabel(settings.getLabel());
            // Stored fractions become percents: 0.2 becomes 20.
            int value = (int)(settings.getValue() * 100);
            alert1.setValue(value);
            alert1.setEnabled(settings.getEnabled());
            alertsList.add(alert1);
            index++;
        }

        // With no stored alerts the preset keeps the template's battery list.
        if (index > 0) {

            // Highest value first
            Comparator<BatteryAlert> batComp = new Comparator<BatteryAlert>() {
                @Override
                public int compare(BatteryAlert lhs, BatteryAlert rhs) {
                    double lhsValue = lhs.getValue();
                    double rhsValue = rhs.getValue();
                    return (lhsValue > rhsValue ? -1 : (lhsValue == rhsValue ? 0 : 1));
                }
            };
            // Descending order: values 20, 50 and 10 end up as 50, 20, 10.
            Collections.sort(alertsList, batComp);

            BatteryDictionary batDict = preset.getBatteryAlerts();
            batDict.setDictionaries(alertsList);
            preset.setBatteryAlerts(batDict);
        }

        List<SpeedAlertSettings> speedList = tracker.getSpeedAlertSettings();
        index = 0;
        List<SpeedAlert> speedAlertList = new ArrayList<SpeedAlert>();
        for (SpeedAlertSettings settings : speedList) {
            SpeedAlert alert1 = new SpeedAlert();
            String key = index +"";
            alert1.setKey(key);
            alert1.setLabel(settings.getLabel());

            double value = settings.getValue();
            alert1.setSpeed(value);

            alert1.setEnable(settings.getEnabled());
            speedAlertList.add(alert1);
            index++;
        }

        // As with battery alerts, an empty stored speed list leaves the template's list in place.
        if (index > 0) {

            // Highest speed first
            Comparator<SpeedAlert> speedCom = new Comparator<SpeedAlert>() {
                @Override
                public int compare(SpeedAlert lhs, SpeedAlert rhs) {
                    double lhsValue = lhs.getSpeed();
                    double rhsValue = rhs.getSpeed();
                    return (lhsValue > rhsValue ? -1 : (lhsValue == rhsValue ? 0 : 1));
                }
            };
            Collections.sort(speedAlertList, speedCom);

            SpeedDictionary speedDictionary = preset.getSpeedAlerts();
            speedDictionary.setSpeedAlerts(speedAlertList);
            preset.setSpeedAlerts(speedDictionary);
        }

        // The switches in setupViews read their initial state from this preset.
        currentPreset = preset;
    }

    /**
     * Observer events other than removal are not acted on by this screen.
     */
    @Override
    public void didUpdateTracker(Tracker tracker, Set<String> changes) {
        // For now, ignore all changes.
    }

    @Override
    public void willLoadTrackers() { }

    @Override
    public void didLoadTrackers(List<Tracker> trackers) { }

    @Override
    public void didAddTracker(Tracker tracker) {
        // For now, ignore all changes.
    }

    /**
     * Closes the screen with a notice when this tracker is removed by something other than this
     * screen's own delete request.
     */
    @Override
    public void willRemoveTracker(Tracker removedTracker) {
        String ourID = tracker.getTrackerID();
        String removedID = removedTracker.getTrackerID();

        // The first check is made to see if the tracker being deleted is the one we're currently editing.
        // The second check is made so that we don't display this message if it was _us_ who deleted the tracker.
        if (ourID.equals(removedID) && !deletingTracker) {
            String title = getString(R.string.tracker_settings_external_delete_title);
            String message = getString(R.string.tracker_settings_external_delete_message);
            // Message choice: a shared tracker gets the unsharing text, otherwise a phone tracker
            // gets the tracking-disallowed text, otherwise the generic deletion text.
            if (removedTracker.getShared()) {
                message = getString(R.string.tracker_settings_external_unshare_message);
            }
            else if (removedTracker.getType().equals("phone")) {
                message = getString(R.string.tracker_settings_external_tracking_disallowed_message);
            }

            // The screen closes only after OK is pressed, returning RESULT_OK with the removed
            // tracker's id.
            CustomDialogFragment externalDeleteDialog = new CustomDialogFragment();

            externalDeleteDialog.setTitle(title);
            externalDeleteDialog.setMessage(message);
            externalDeleteDialog.setNegativeButton(R.string.ok, new CustomDialogFragment.OnClickListener() {
                @Override
                public void onClick(DialogFragment dialog) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra(KEY_TRACKER_ID, tracker.getTrackerID());
                    setResult(Activity.RESULT_OK, intent);
                    TrackerSettingsActivity.this.finish();
                }
            });
            externalDeleteDialog.show(getSupportFragmentManager());
        }
    }

    // TrackerHandlerCallback methods

    @Override
    public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
        // Shared completion for update, delete and phone add: success closes with RESULT_OK and no
        // data, failure shows the error and keeps the screen open.
        hideLoader();
        if (success) {
            setResult(Activity.RESULT_OK, null);
            finish();
        }
        else {
            showAlertDialog(errorMessage, null);
        }
    }

}
