/*
 * Edits one geofence, either a new one built from points and a radius passed in the launching
 * intent or a working copy of a stored one, together with its first schedule: weekdays, monitoring
 * window, entry and exit alerts, and which trackers the alerts apply to. initResources builds the
 * geofence and a one-element schedule list, and the setup methods then bind every control so that
 * it writes straight into that geofence or into schedules.get(0). Saving sends the geofence to the
 * service's GeofenceHandler, registering a new one or updating an existing one, and pushes the
 * schedules only after that call reports success. The tracker rows come from the TrackerHandler's
 * list observer, which is registered while the screen is active and removed in onPause.
 */
package com.pellenex.trax.settings.geofence;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.foundation.SimpleTextWatcher;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.settings.picker.ColorPickerDialogFragment;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.ImageUtils;
import com.pellenex.trax.utils.StringUtils;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceSettingsActivity extends TraxMainActivity implements GeofenceHandler.GeofenceHandlerCallback, TrackerHandler.TrackerListObserver {
	/**
	 * Intent extra holding the stored geofence id; a missing extra or 0 makes the screen create a
	 * new geofence (see isAddingGeofence).
	 */
	public static final String KeyGeofenceId = "geofenceID";
	/**
	 * The points and radius extras are read only when a new geofence is being created.
	 */
	public static final String KeyPoints = "geofencePoints";
	public static final String KeyRadius = "geofenceRadius";

	public static final String KEY_PHOTO_URI = "photo_uri";

	@BindView(R.id.activity_geofence_settings_profile_image_color_border)
	ImageView profileImageColorBorder;
	@BindView(R.id.activity_geofence_settings_profile_image_container_background)
	ImageView profileImageBackgroundView;
	@BindView(R.id.activity_geofence_settings_geofence_name)
	EditText geofenceNameView;
	@BindView(R.id.activity_geofence_settings_color_picker)
	ImageView colorPickerView;
	@BindView(R.id.activity_geofence_settings_profile_image_camera_icon)
	ImageView profileCameraView;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.activity_geofence_schedule_start_time_container)
	RelativeLayout scheduleStartTimeContainer;
	@BindView(R.id.activity_geofence_schedule_stop_time_container)
	RelativeLayout scheduleStopTimeContainer;
	@BindView(R.id.activity_geofence_schedule_start_time_description)
	TextView scheduleStartTimeText;
	@BindView(R.id.activity_geofence_schedule_stop_time_description)
	TextView scheduleEndTimeText;
	@BindView(R.id.activity_geofence_schedule_all_day_switch)
	Switch scheduleAllDay;
	@BindView(R.id.activity_geofence_schedule_alert_entry_switch)
	Switch scheduleAlertOnEntry;
	@BindView(R.id.activity_geofence_schedule_alert_exit_switch)
	Switch scheduleAlertOnExit;
	@BindView(R.id.activity_geofence_schedule_alerts_for_trackers_switch)
	Switch scheduleAlertsAppliesForAll;
	@BindView(R.id.activity_geofence_schedule_alerts_for_trackers_list)
	LinearLayout allTrackersListContainerView;

	/**
	 * The seven day toggles in display order, starting from the locale's first weekday; filled by
	 * setupToggleDays.
	 */
	ToggleButton[] daysToggleButtons;

	/**
	 * The working geofence that the controls edit; it goes to the handler only when the user
	 * saves.
	 */
	Geofence geofence;
	/**
	 * Camera output URI from ImageUtils.takePhotoFromCamera, later passed to
	 * ImageUtils.handleActivityResult in onActivityResult.
	 */
	Uri photoUri;
	Bitmap geofenceIconBitmap;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why the listeners check it before using
	 * it.
	 */
	MenuItem saveButton;
	/**
	 * Holds exactly one schedule after initResources, and every control reads and writes index 0.
	 */
	List<GeofenceSchedule> schedules;
	GeofenceSettingsScheduleAdapter adapter;
	/**
	 * Tracker list shared with the adapter: didAddTracker and willRemoveTracker change it, then
	 * notify the adapter.
	 */
	List<Tracker> allTrackers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geofence_settings_main);
		ButterKnife.bind(this);

		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.activity_geofence_settings_tool_bar_title));

		toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_white));
		toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// initResources must run first, because setupViews and setupToggleDays both read geofence
		// and schedules.get(0).
		initResources();
		setupViews();

		setupToggleDays();
		registerObserver();

	}
	
	/**
	 * Subscribes this activity to tracker list events; onPause removes the subscription.
	 */
	protected void registerObserver() {
		WTSApplication application = (WTSApplication) this.getApplication();
		TraxService service = application.getService();
		TrackerHandler trackerHandler = service.getTrackerHandler();
		trackerHandler.registerListObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerObserver();
		Profiler.passScreen("Geofence editor");
	}

	@Override
	protected void onPause() {
		WTSApplication application = (WTSApplication) getApplication();
		TraxService service = application.getService();
		TrackerHandler handler = service.getTrackerHandler();
		handler.unregisterListObserver(this);
		
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The camera result can arrive after the activity has been recreated, so the pending URI
		// is saved and restored here for onActivityResult.
		if (photoUri != null) {
			outState.putString(KEY_PHOTO_URI, photoUri.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey(KEY_PHOTO_URI)) {
			photoUri = Uri.parse(savedInstanceState.getString(KEY_PHOTO_URI));
		}
	}

	private void initResources() {
		// New geofence: its shape comes from the intent, and its single default schedule covers
		// every day, all day, with both alerts on and all trackers selected.
		if (isAddingGeofence()) {
			geofence = new Geofence();
			float radius = getIntent().getFloatExtra(KeyRadius, 0);
			String points = getIntent().getStringExtra(KeyPoints);
			geofence.setRadius(radius);
			geofence.setPoints(points);
			geofence.setColorString(getResources().getString(R.string.controller_geofence_mode_geofence_color_string));
			geofence.setType("poly");

			GeofenceSchedule schedule = new GeofenceSchedule();
			// 127 is seven low bits set.
			schedule.setWeeklySchedule(127);
			schedule.setAllDay(true);
			schedule.setEntryAlertEnabled(true);
			schedule.setExitAlertEnabled(true);
			schedule.setMonitoringStart(0);
			// Minutes since midnight: 1439 is 23 * 60 + 59, so with the /60 and %60 split used by
			// the time pickers the window runs from 0:00 to 23:59.
			schedule.setMonitoringEnd(1439);
			schedule.setEntrySound("");
			schedule.setExitSound("");
			schedule.setAllTrackers(true);
			schedule.setTrackers(new ArrayList<Tracker>());

			schedules = new ArrayList<>();
			schedules.add(schedule);
		} else {
			WTSApplication application = (WTSApplication) getApplication();
			GeofenceHandler handler = application.getService().getGeofenceHandler();
			Geofence existingGeofence = handler.existingGeofence(getIntent().getLongExtra(KeyGeofenceId, 0));

			// Existing geofence: a new Geofence is filled field by field from the stored one, so
			// edits land on this object and not on the one the handler returned.
			geofence = new Geofence();
			geofence.setColorString(existingGeofence.getColorString());
			geofence.setGeofenceID(existingGeofence.getGeofenceID());
			geofence.setId(existingGeofence.getId());
			geofence.setName(existingGeofence.getName());
			geofence.setPhoto(existingGeofence.getPhoto());
			geofence.setPoints(existingGeofence.getPoints());
			geofence.setRadius(existingGeofence.getRadius());
			geofence.setType(existingGeofence.getType());

			schedules = new ArrayList<>(existingGeofence.getGeofenceSchedules());

			// Create new schedule if there is no schedule created in the fence.
			if (schedules.isEmpty()) {
				GeofenceSchedule schedule = new GeofenceSchedule();
                schedule.setWeeklySchedule(127);
				schedule.setAllDay(true);
				schedule.setEntryAlertEnabled(true);
				schedule.setExitAlertEnabled(true);
				schedule.setMonitoringStart(0);
				schedule.setMonitoringEnd(1439);
				schedule.setEntrySound("");
				schedule.setExitSound("");
				schedule.setAllTrackers(true);
				schedule.setTrackers(new ArrayList<Tracker>());

				schedules.add(schedule);
			}

			// Only the first schedule is kept, so any later schedules are absent from the list
			// that is saved.
			if (schedules != null && !schedules.isEmpty()) {
				GeofenceSchedule temp = schedules.get(0);
				schedules.clear();
				schedules.add(temp);
			}
		}
		
		// Starts empty; the shared list is handed to the adapter so that later tracker events show
		// up through it.
		this.allTrackers = new ArrayList<Tracker>();
		this.adapter = new GeofenceSettingsScheduleAdapter();
		this.adapter.setTrackers(this.allTrackers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trax_basic_save_menu, menu);
		saveButton = menu.getItem(0);
		// The save item starts disabled while the name is null or blank; the name watcher in
		// setupViews turns it on or off afterwards.
		if (geofence != null) {
			if (geofence.getName() == null || geofence.getName().trim().isEmpty()) {
				saveButton.setEnabled(false);
			} else {
				saveButton.setEnabled(true);
			}
		}
		return true;
	}

	private void setupViews() {
		// Setting the opposite state before the listener is attached, then the real state after,
		// makes the switch change once more. That fires the listener, which syncs the time rows'
		// visibility and calls handleMonitorTimeChange to fill in the time texts.
		scheduleAllDay.setChecked(!schedules.get(0).getAllDay());

		scheduleAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// A checked switch means all day, so the start and stop rows are hidden.
				scheduleStartTimeContainer.setVisibility(b ? View.GONE : View.VISIBLE);
				scheduleStopTimeContainer.setVisibility(b ? View.GONE : View.VISIBLE);
				schedules.get(0).setAllDay(b);

				handleMonitorTimeChange();
			}
		});
		scheduleAllDay.setChecked(schedules.get(0).getAllDay());

		// Same trick as the all-day switch: the second setChecked fires the listener, which shows
		// or hides the per-tracker list.
		scheduleAlertsAppliesForAll.setChecked(!schedules.get(0).getAllTrackers());
		scheduleAlertsAppliesForAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				schedules.get(0).setAllTrackers(b);
				if (!b) {
					allTrackersListContainerView.setVisibility(View.VISIBLE);
				} else {
					allTrackersListContainerView.setVisibility(View.GONE);
				}
			}
		});
		scheduleAlertsAppliesForAll.setChecked(schedules.get(0).getAllTrackers());

		geofenceNameView.setText(geofence.getName());
		// The geofence color themes the border, the toolbar and, from Lollipop on, darker status
		// and navigation bars.
		int geofenceColor = ColorUtils.parseColor(geofence.getColorString().trim());
		profileImageColorBorder.setBackgroundColor(geofenceColor);
		toolbar.setBackgroundColor(geofenceColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(WTSUtils.darkenColor(geofenceColor));
			getWindow().setStatusBarColor(WTSUtils.darkenColor(geofenceColor));
		}

		Bitmap bitmap = null;
		byte[] photo = geofence.getPhoto();
		if (photo != null && photo.length > 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// decodeByteArray gives null for undecodable bytes, and the branch below then falls
			// back to the color fill.
			bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		}

		if (bitmap != null) {
			profileImageBackgroundView.setImageBitmap(bitmap);
			geofenceIconBitmap = bitmap;
			profileCameraView.setVisibility(View.GONE);
		} else {
			profileImageBackgroundView.setBackgroundColor(geofenceColor);
		}

		geofenceNameView.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				super.afterTextChanged(editable);
				String name = editable.toString();
				// An empty name disables save. A non-empty name goes through
				// handleMonitorTimeChange, so save is enabled only when the time window is valid
				// as well.
				if (StringUtils.isNullOrEmpty(name)) {
					if (saveButton != null) {
						saveButton.setEnabled(false);
					}
				} else {
					if (saveButton != null) {
						handleMonitorTimeChange();
					}
				}
                geofence.setName(editable.toString());

			}
		});

		// Re-applies the schedule's stored flags to all four switches after the listeners are
		// attached.
		GeofenceSchedule schedule = schedules.get(0);
		scheduleAllDay.setChecked(schedule.getAllDay());
		scheduleAlertOnEntry.setChecked(schedule.getEntryAlertEnabled());
		scheduleAlertOnExit.setChecked(schedule.getExitAlertEnabled());
		scheduleAlertsAppliesForAll.setChecked(schedule.getAllTrackers());
	}

	@OnClick(R.id.activity_geofence_settings_delete)
	void onDeleteGeofenceClicked() {
		showDeleteDialog();
	}

	@OnClick(R.id.activity_geofence_settings_profile_image_container)
	void onImageContainerClicked() {
		showPhotoDialog();
	}

	@OnClick(R.id.activity_geofence_settings_color_picker)
	void onColorPickerClicked() {
		showColorPickerDialog();
	}

	@OnClick(R.id.activity_geofence_schedule_start_time_container)
	void onScheduleStartTimeContainerClicked() {
		// Splits stored minutes into hour and minute, for example 570 gives 9 and 30; the picker's
		// result is joined back as hour * 60 + minute.
		int hour = (schedules.get(0).getMonitoringStart() / 60);
		int minute = (schedules.get(0).getMonitoringStart() % 60);
		showTimePickerDialog(hour, minute, getString(R.string.activity_geofence_settings_schedule_all_day_start_time_text), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minute) {
				schedules.get(0).setMonitoringStart(hour * 60 + minute);

				handleMonitorTimeChange();
			}
		});
	}

	@OnClick(R.id.activity_geofence_schedule_stop_time_container)
	void onScheduleStopTimeContainerClicked() {
		int hour = (schedules.get(0).getMonitoringEnd() / 60);
		int minute = (schedules.get(0).getMonitoringEnd() % 60);

		showTimePickerDialog(hour, minute, getString(R.string.activity_geofence_settings_schedule_all_day_stop_time_text), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minute) {
				schedules.get(0).setMonitoringEnd((hour * 60 + minute));

				handleMonitorTimeChange();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_save) {
			onMenuSaveButtonClicked();
		}

		return true;
	}

	private void setupToggleDays() {
		ViewGroup daysToggleHolder = (ViewGroup) findViewById(R.id.activity_geofence_schedule_days_holder);
		daysToggleButtons = new ToggleButton[7];

		Calendar cal = Calendar.getInstance();
        int currWeekDayIndex = cal.getFirstDayOfWeek();

		// Each button's weekday value is captured in the final local day, so every listener adds
		// or removes its own day. For example, with Monday (2) as the first day, the buttons map
		// to 2, 3, 4, 5, 6, 7, 1.
		for (int i = 0; i < 7; i++) {
            final int day = currWeekDayIndex;
			ToggleButton dayToggleButton = (ToggleButton) (daysToggleHolder.getChildAt(i));
			daysToggleButtons[i] = dayToggleButton;

			dayToggleButton.setChecked(schedules.get(0).getWeeklyScheduleSet().contains(day));

			dayToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (b) {
						// The set is read, changed and written back through setWeeklyScheduleSet,
						// so the schedule gets the change through its setter.
						Set<Integer> schedule = schedules.get(0).getWeeklyScheduleSet();
						schedule.add(day);
						schedules.get(0).setWeeklyScheduleSet(schedule);
					} else {
						Set<Integer> schedule = schedules.get(0).getWeeklyScheduleSet();
						schedule.remove(day);
						schedules.get(0).setWeeklyScheduleSet(schedule);
					}
				}
			});
            // Advance to the next Calendar weekday (1..7), wrapping after Saturday.
            currWeekDayIndex = (currWeekDayIndex % 7) + 1;
		}
	}

	/**
	 * Refreshes both time labels and decides whether saving is allowed: the window is valid when
	 * the schedule is all day or start < end. For example, start 540 (9:00) with end 480 (8:00)
	 * greys out both labels and disables save.
	 */
	void handleMonitorTimeChange() {
		boolean timeAreBetweenInterval = false;

		GeofenceSchedule schedule = schedules.get(0);

		int startMinutes = schedule.getMonitoringStart();
		int endMinutes = schedule.getMonitoringEnd();

		if (schedule.getAllDay() || (startMinutes < endMinutes)) {
			timeAreBetweenInterval = true;
		}

		scheduleStartTimeText.setEnabled(timeAreBetweenInterval);
		// ValueFormat.formatDayTime takes milliseconds, so minutes are multiplied by 60000; the
		// long literals keep the product in long arithmetic.
		scheduleStartTimeText.setText(ValueFormat.formatDayTime(this, startMinutes * 60L * 1000L));

		scheduleEndTimeText.setEnabled(timeAreBetweenInterval);
		scheduleEndTimeText.setText(ValueFormat.formatDayTime(this, endMinutes * 60L * 1000L));

		if (saveButton != null) {
			saveButton.setEnabled(timeAreBetweenInterval);
		}
	}

	void showTimePickerDialog(int hour, int minute, String title, TimePickerDialog.OnTimeSetListener listener) {
		boolean is24 = DateFormat.is24HourFormat(this);
		TimePickerDialog dialog = new TimePickerDialog(this, listener, hour, minute, is24);
		dialog.setTitle(title);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ImageUtils returns the cropped image URI, or null when the result does not belong to a
		// photo request or was cancelled; only a non-null URI is loaded.
		Uri croppedPhoto = ImageUtils.handleActivityResult(photoUri, this, requestCode, resultCode, data);
		if (croppedPhoto != null) {
			loadImageUri(croppedPhoto);
		}
	}

	/**
	 * Reads the image through java.net.URI into a File, so any URI that is not a file URI throws
	 * and is only printed. The bitmap is decoded to 89 dp square (178 px at density 2.0), scaled,
	 * and encoded to bytes for the geofence.
	 */
	protected void loadImageUri(Uri cameraPhotoUri) {
		try {
			File file = new File(new URI(cameraPhotoUri.toString()));

			float density = getResources().getDisplayMetrics().density;
			int targetSize = (int) (89 * density);
			geofenceIconBitmap = BitmapCoder.createBitmap(file.getAbsolutePath(), targetSize, targetSize);
			geofenceIconBitmap = WTSUtils.scaleBitmap(geofenceIconBitmap);
			byte[] photo = geofenceIconBitmap != null ? BitmapCoder.encodeBitmap(geofenceIconBitmap) : null;
			if (photo != null && photo.length > 0) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				Bitmap defaultIcon = geofenceIconBitmap;

				profileImageBackgroundView.setImageBitmap(defaultIcon);
				geofenceIconBitmap = defaultIcon;
				profileCameraView.setVisibility(View.GONE);
				profileImageBackgroundView.postInvalidate();
			}

			// Runs even when encoding yields null, so a failed decode leaves the geofence with no
			// photo.
			geofence.setPhoto(photo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a newly chosen color to the chrome. The image background is filled only when there
	 * is no photo, so a loaded photo stays visible.
	 */
	void changeColorThemeOnView(int color) {
		toolbar.setBackgroundColor(color);
		profileImageColorBorder.setBackgroundColor(color);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(WTSUtils.darkenColor(color));
			getWindow().setStatusBarColor(WTSUtils.darkenColor(color));
		}

		byte[] photo = geofence.getPhoto();
		if (photo == null || photo.length <= 0) {
			profileImageBackgroundView.setBackgroundColor(color);
		}

		profileImageColorBorder.postInvalidate();
		profileImageBackgroundView.postInvalidate();
		toolbar.postInvalidate();
	}

	void showColorPickerDialog() {
		ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance();

		colorPickerDialog.setOnColorSelectedListener(new ColorPickerDialogFragment.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int position, int color, String colorString) {
				// Both forms of the picked color are used: the string is stored on the geofence
				// and the int recolors the views.
				geofence.setColorString(colorString);
				changeColorThemeOnView(color);
			}

			@Override
			public void onDismiss() {
			}
		});

		colorPickerDialog.setCurrentColor(geofence.getColorString());
		colorPickerDialog.show(getFragmentManager(), "colorPicker");
	}

	void showPhotoDialog() {
		final CustomDialogFragment photoPickerDialog = new CustomDialogFragment();
		photoPickerDialog.setTag("photoDialog");
		photoPickerDialog.setTitle(R.string.photo_dialog_title);

		View view = getLayoutInflater().inflate(R.layout.photo_choice_dialog, null);
		TextView camera = (TextView) view.findViewById(R.id.photo_choice_dialog_camera);
		TextView gallery = (TextView) view.findViewById(R.id.photo_choice_dialog_gallery);
		TextView Remove = (TextView) view.findViewById(R.id.photo_choice_dialog_delete);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Camera returns the URI the capture will write to, kept for onActivityResult;
				// gallery needs none. Remove clears the photo bytes before changeColorThemeOnView
				// so that the color fill is shown again.
				if (view == camera) {
					photoUri = ImageUtils.takePhotoFromCamera(GeofenceSettingsActivity.this);
				} else if (view == gallery) {
					ImageUtils.takePhotoFromGallery(GeofenceSettingsActivity.this);
				} else if (view == Remove) {

					profileImageBackgroundView.setImageBitmap(null);

					int geofenceColor = ColorUtils.parseColor(geofence.getColorString().trim());
					geofence.setPhoto(null);
					changeColorThemeOnView(geofenceColor);
					geofenceIconBitmap = null;

					profileCameraView.setVisibility(View.VISIBLE);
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

	void showDeleteDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getString(R.string.geofence_settings_delete_message));
		alertBuilder.setTitle(getString(R.string.geofence_settings_delete_title));

		alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The loader shows while the removal request is sent, and the screen then finishes
				// without waiting; the result arrives in didCompleteRequest.
				GeofenceSettingsActivity.this.showLoader();

				WTSApplication application = (WTSApplication) getApplication();
				GeofenceHandler handler = application.getService().getGeofenceHandler();
				handler.removeGeofence(geofence, GeofenceSettingsActivity.this);
				GeofenceSettingsActivity.this.finish();
			}
		});

		alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertBuilder.show();
	}

	private boolean isAddingGeofence() {
		// An id of 0, which is also the default for a missing extra, marks the create path;
		// initResources and the save method both use this test.
		return getIntent().getLongExtra(KeyGeofenceId, 0) == 0;
	}

	private void onMenuSaveButtonClicked() {
		// The switch states are copied into schedules.get(0) here as well, in case any listener
		// update was missed.
		if (geofence.getName() != null && !geofence.getName().isEmpty()) {
			schedules.get(0).setAllTrackers(scheduleAlertsAppliesForAll.isChecked());
			schedules.get(0).setAllDay(scheduleAllDay.isChecked());
			schedules.get(0).setEntryAlertEnabled(scheduleAlertOnEntry.isChecked());
			schedules.get(0).setExitAlertEnabled(scheduleAlertOnExit.isChecked());

			WTSApplication application = (WTSApplication) getApplication();
			final GeofenceHandler handler = application.getService().getGeofenceHandler();

			// Saving happens in two steps: the geofence is registered or updated first, and only
			// on success are the schedules sent, with this activity as their callback. On failure
			// the loader is hidden and the error message is shown.
			GeofenceHandler.GeofenceHandlerCallback saveCallback = new GeofenceHandler.GeofenceHandlerCallback() {
				@Override
				public void didCompleteRequest(boolean success, String error, String message) {
					if (success) {
						handler.updateSchedulesInGeofence(GeofenceSettingsActivity.this.geofence, GeofenceSettingsActivity.this.schedules, GeofenceSettingsActivity.this);
						GeofenceSettingsActivity.this.hideLoader();
						GeofenceSettingsActivity.this.finish();
					} else {
						GeofenceSettingsActivity.this.hideLoader();
						showAlertDialog(error, null);
					}
				}
			};

			showLoader();

			if (isAddingGeofence()) {
				handler.registerGeofence(geofence, saveCallback);
			} else {
				handler.updateGeofence(geofence, saveCallback);
			}
		} else  {
            Toast.makeText(this, getString(R.string.geofence_no_name_hint), Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public void didCompleteRequest(boolean success, String error, String message) {
		// Receives the results of updateSchedulesInGeofence and removeGeofence and hides the
		// loader they showed.
		hideLoader();
		if (success && !isAddingGeofence()) {
			Intent intent = new Intent();
			intent.putExtra(KeyGeofenceId, geofence.getGeofenceID());
		}
	}
	
	@Override
	public void willLoadTrackers() {
		
	}

	@Override
	public void didLoadTrackers(final List<Tracker> trackers) {
		populateTrackerExpand(trackers);
	}
	
	/**
	 * Rebuilds the rows from scratch on each load. IDs of trackers already attached to
	 * schedules.get(0) are gathered first so that each row's switch starts in the right state;
	 * trackers with a null ID are skipped.
	 */
	private void populateTrackerExpand(final List<Tracker> trackers) {
		LinearLayout listContainer = this.allTrackersListContainerView;
		LayoutInflater inflater = this.getLayoutInflater();
		
		listContainer.removeAllViews();
		
		// Tracker rows are built for every schedule; the all-trackers switch shows or hides them.
		Set<String> trackerIDs = new HashSet<String>();
		{
			List<Tracker> existingTrackers = schedules.get(0).getTrackers();
			if (trackers != null) {
				for (Tracker tracker : existingTrackers) {
					String trackerID = tracker.getTrackerID();
                    if(trackerID != null)
					    trackerIDs.add(trackerID);
				}
				
				for (int i = 0; i < trackers.size(); i++) {
					View row = inflater.inflate(R.layout.geofence_settings_trackers_list_row, listContainer, false);
					row = fillTrackerRowWithContent(row, trackers.get(i), trackerIDs);
					listContainer.addView(row);
				}
			}
			
		}
	}
	
	/**
	 * Rows are matched to the schedule by tracker ID, but toggling adds or removes the Tracker
	 * object itself from the schedule's list, so removal uses that list's equals matching.
	 */
	private View fillTrackerRowWithContent(View row, final Tracker tracker, Set<String> trackerIDs) {
		TextView trackerNameText = (TextView) row.findViewById(R.id.geofence_settings_tracker_list_row_tracker_name_text);
		final Switch trackerSwitch = (Switch) row.findViewById(R.id.geofence_settings_tracker_list_row_switch);

		ImageView trackerProfileTint = (ImageView) row.findViewById(R.id.geofence_settings_item_profile_background_holder);

		int trackerColor = ColorUtils.parseColor(tracker.getColorString());
		
		if (trackerIDs != null && trackerIDs.contains(tracker.getTrackerID())) {
			trackerSwitch.setChecked(true);
		} else {
			trackerSwitch.setChecked(false);
		}
		
		trackerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("GeofenceDebug", "am i getting in here");

                List<Tracker> trackers = schedules.get(0).getTrackers();

				if (isChecked) {
					trackers.add(tracker);
				} else {
					trackers.remove(tracker);
				}

				Log.d("GeofenceDebug", "Temp trackers size: " +  trackers.size());
				schedules.get(0).setTrackers(trackers);

				Log.d("GeofenceDebug", "Size in function: " + schedules.get(0).getTrackers().size());
			}
		});
		
		trackerNameText.setText(tracker.getName());
		trackerNameText.setTextColor(trackerColor);

		// mutate gives this row its own drawable state, so tinting one row's shared resource does
		// not recolor the others; SRC_IN paints the tracker color over the drawable's shape.
		Drawable d = trackerProfileTint.getDrawable().mutate();
		d.setColorFilter(new PorterDuffColorFilter(trackerColor, PorterDuff.Mode.SRC_IN));
		
		// Tagging the row with the tracker ID lets other code find a row by its tracker.
		row.setTag(tracker.getTrackerID());
		return row;
	}

	@Override
	public void didUpdateTracker(Tracker tracker, Set<String> properties) {
	}
	
	@Override
	public void didAddTracker(Tracker tracker) {
        Log.d("GeofenceDebug", "didAddTracker");
		getAllTrackers().add(tracker);
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void willRemoveTracker(Tracker tracker) {
        Log.d("GeofenceDebug", "willRemoveTracker");
		String trackerID = tracker.getTrackerID();
		List<Tracker> trackers = getAllTrackers();
		// Finds the first tracker with the same ID by linear search, removes it, and refreshes the
		// adapter once; nothing changes when no ID matches.
		for (int i = 0; i < trackers.size(); i++) {
			if (trackers.get(i).getTrackerID().contentEquals(trackerID)) {
				trackers.remove(i);
				getAdapter().notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Returns the live list the adapter uses, not a copy, so changes made through it need
	 * notifyDataSetChanged.
	 */
	public List<Tracker> getAllTrackers() {
		return this.allTrackers;
	}

	public void setAdapter(GeofenceSettingsScheduleAdapter adapter) {
		this.adapter = adapter;
	}
	
	public GeofenceSettingsScheduleAdapter getAdapter() {
		return this.adapter;
	}

}
