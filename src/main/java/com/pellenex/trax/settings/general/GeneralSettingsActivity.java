/*
 * Builds a settings screen with two parts: a three-button map-type selector, and a list of alert
 * and app options read from a mutable copy of the account settings that the service's
 * AccountHandler holds. The inner adapter draws header, alert and checkbox rows from m_listItems
 * and writes user edits (enabled flags, chosen sounds) straight into those ListItem objects.
 * m_currentPosition records which alert row is expanded. On Save, the chosen map type is written
 * to MapPreference at once; hasChanges then copies the list state into m_accountSettings, and
 * commitAccountSettings sends it, closing the screen on success or showing the error title
 * otherwise.
 */
package com.pellenex.trax.settings.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.WTSLoginActivity;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.core.tools.TraxAudioHelper;
import com.pellenex.trax.foundation.CustomDialogFragment;
import com.pellenex.trax.main.map.preference.MapPreference;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.List;

public class GeneralSettingsActivity extends TraxMainActivity {

	// Intent Request Codes
	private static final int	REQ_CREATE_ACCOUNT	            = 200;
	/**
	 * Of the request codes, only these constants are declared here; none of them is read by the
	 * code in this class.
	 */
	private static final int	REQ_ACCOUNT_BENEFITS	            = 300;
	private static final int	REQ_INTEGRATE_MOBILE_NUMBER	= 400;

	// Views attributes
	private Toolbar		m_toolBar;
	private ListView		m_listView;
	/**
	 * Private copy of the account settings taken in onCreate; hasChanges writes list edits into
	 * it, and it is what gets committed on save.
	 */
	private AccountSettings.MutableAccountSettings	m_accountSettings;
	/**
	 * The three map-type toggles are kept mutually exclusive by changeToggle.
	 */
	private ToggleButton m_mapToggleButton;
	private ToggleButton m_hybridToggleButton;
	private ToggleButton m_satelliteToggleButton;

	// View Attributes
	private GeneralSettingsAdapter	m_adapter;
	/**
	 * Row models in display order: header, battery, speed, geofence, gps, header, position
	 * reporting. Row positions matter, because getView hides the divider at position 4, the gps
	 * row.
	 */
	private List<ListItem>		m_listItems;
	/**
	 * Set only between onResume and onPause; the activity's dialog helpers check it so they don't
	 * open while the screen is not in the foreground.
	 */
	private boolean			      m_isResumed	= false;
	/**
	 * Map type chosen in the toggles (1 normal, 2 satellite, 4 hybrid); it is only persisted when
	 * Save is tapped.
	 */
	private int                 m_type;
	/**
	 * Index of the expanded alert row, or -1 when none is expanded; the sound picker also writes
	 * its choice to the item at this index.
	 */
	private int                 m_currentPosition;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_settings_main);
		// Set Toolbar
		m_toolBar = (Toolbar) findViewById(R.id.toolbar);
		// Runs before setSupportActionBar, and restores the toggles from the saved map preference.
		setupToggleButtons();
		setSupportActionBar(m_toolBar);
		getSupportActionBar().setTitle(getString(R.string.activity_general_settings_tool_bar_title));
		m_toolBar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tool_bar_back_icon));
		m_toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		final WTSApplication application = (WTSApplication) getApplication();
		final TraxService traxService = application.getService();
		final AccountHandler accountHandler = traxService.getAccountHandler();
		final AccountSettings settings = accountHandler.getAccountSettings();
		// Edits go to a mutable copy, so the handler's settings stay unchanged until
		// commitAccountSettings succeeds.
		m_accountSettings = settings.mutableCopy();
		m_listItems = new ArrayList<>();

		final ListItem notificationsHeader = new ListItem();
		// Header keys are empty strings rather than null, because hasChanges calls item.key.equals
		// on every row.
		notificationsHeader.key = "";
		notificationsHeader.title = getString(R.string.general_settings_all_notification);
		notificationsHeader.type = GeneralSettingsAdapter.TYPE_HEADER;
		m_listItems.add(notificationsHeader);

		final ListItem batteryListItem = new ListItem();
		batteryListItem.key = "batteryAlertEnabled";
		batteryListItem.title = getString(R.string.general_settings_battery);
		batteryListItem.subTitle = getString(R.string.general_settings_battery_sublabel);
		batteryListItem.enabled = settings.isBatteryAlertsEnabled();
		batteryListItem.notificationSound = settings.getBatteryAlertSound();
		batteryListItem.type = GeneralSettingsAdapter.TYPE_LIST_ITEM_ALERTS;
		m_listItems.add(batteryListItem);

		final ListItem speedListItem = new ListItem();
		speedListItem.key = "speedAlertEnabled";
		speedListItem.title = getString(R.string.general_settings_speed);
		speedListItem.subTitle = getString(R.string.general_settings_speed_sublabel);
		speedListItem.enabled = settings.isSpeedAlertsEnabled();
		speedListItem.notificationSound = settings.getSpeedAlertSound();
		speedListItem.type = GeneralSettingsAdapter.TYPE_LIST_ITEM_ALERTS;
		m_listItems.add(speedListItem);

		final ListItem geofenceListItem = new ListItem();
		geofenceListItem.key = "geofenceAlertEnabled";
		geofenceListItem.title = getString(R.string.general_settings_geofence);
		geofenceListItem.enabled = settings.isGeofenceAlertsEnabled();
		geofenceListItem.notificationSound = settings.getGeofenceAlertSound();
		geofenceListItem.type = GeneralSettingsAdapter.TYPE_LIST_ITEM_ALERTS;
		m_listItems.add(geofenceListItem);

		final ListItem gpsListItem = new ListItem();
		gpsListItem.key = "gpsSignalEnabled";
		gpsListItem.title = getString(R.string.general_settings_gps);
		gpsListItem.subTitle = getString(R.string.general_settings_gps_sublabel);
		gpsListItem.enabled = settings.isGpsSignalAlertsEnabled();
		gpsListItem.notificationSound = settings.getGpsSignalAlertSound();
		gpsListItem.type = GeneralSettingsAdapter.TYPE_LIST_ITEM_ALERTS;
		m_listItems.add(gpsListItem);

		final ListItem appSettingsHeader = new ListItem();
		appSettingsHeader.key = "";
		appSettingsHeader.title = getString(R.string.general_settings_app_settings);
		appSettingsHeader.type = GeneralSettingsAdapter.TYPE_HEADER;
		m_listItems.add(appSettingsHeader);

		final ListItem positionReportingListItem = new ListItem();
		positionReportingListItem.key = "positionReportingEnabled";
		positionReportingListItem.title = getString(R.string.general_settings_background_location_titel);
		// Unlike the alert rows, this flag is read through a static accessor on AccountSettings
		// and not from the settings instance.
		positionReportingListItem.enabled = AccountSettings.isSendUserLocationEnabled();
		positionReportingListItem.notificationSound = settings.getGeofenceAlertSound();
		positionReportingListItem.type = GeneralSettingsAdapter.TYPE_BASIC_ITEM_CHECKBOX;
		m_listItems.add(positionReportingListItem);
		m_listView = (ListView) findViewById(R.id.general_settings_listview);
		final TextView appVersionFooterTextView;
		// Inflated against the list view with attachToRoot false, so the footer gets the list's
		// layout params without being added twice.
		final View footer = getLayoutInflater().inflate(R.layout.general_settings_footer, m_listView, false);

		appVersionFooterTextView = (TextView) footer.findViewById(R.id.general_settings_app_version);
		appVersionFooterTextView.setTypeface(WTSTypefaceFactory.getTypeFaceForId(getApplicationContext(), WTSTypefaceFactory.ROBOTO_REGULAR));
		// If the package lookup fails, packageInfo stays null and the version text is never set.
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// ignore
		}
		String version = null;
		if (packageInfo != null) {
			version = packageInfo.versionName;
			// Only the first underscore in versionName is replaced; for example "3_1_2" becomes
			// "3.1_2".
			final int underlineIndex = version.indexOf("_");
			if (underlineIndex >= 0) {
				version = version.replaceFirst("_", ".");
			}
		}
		if (version != null) { appVersionFooterTextView.setText(String.format("%s %s", getString(R.string.general_settings_trax_version), version)); }
		// The footer is added with isSelectable false, so tapping the version line does nothing.
		m_listView.addFooterView(footer, null, false);
		// The footer must be added before setAdapter, which is why the adapter is created last.
		m_adapter = new GeneralSettingsAdapter();
		m_listView.setAdapter(m_adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		m_isResumed = true;
		// Records profiler events each time the screen comes to the front, not only on first
		// creation.
		Profiler.passCheckpoint("GENERAL_SETTINGS_PAGE_DISPLAYED");
		Profiler.passScreen("General settings");
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause so that no dialog helper opens once pausing has begun.
		m_isResumed = false;
		super.onPause();
	}

	private void setupToggleButtons() {
		m_mapToggleButton = (ToggleButton) findViewById(R.id.general_settings_map_toggle_button);
		m_hybridToggleButton = (ToggleButton) findViewById(R.id.general_settings_hybrid_toggle_button);
		m_satelliteToggleButton = (ToggleButton) findViewById(R.id.general_settings_sattelite_toggle_button);
		
		// Reads the stored map type and falls back to 1 (normal) when none is set.
		MapPreference prefs = MapPreference.get();
		changeToggle(prefs.mapType.isSet() ? prefs.mapType.get().intValue() : 1);

		// Each button sets its own type through changeToggle; tapping the selected button again
		// keeps it checked rather than clearing it.
		m_mapToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeToggle(1);
			}
		});

		m_satelliteToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeToggle(2);
			}
		});

		m_hybridToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeToggle(4);
			}
		});
	}

	// Map type: 1 = normal, 2 = satellite, 4 = hybrid
	private void changeToggle(int type) {
		// A value other than 1, 2 or 4 leaves all three buttons as they are, but it is still
		// stored in m_type below.
		if (type == 1) {
			m_mapToggleButton.setChecked(true);
			m_hybridToggleButton.setChecked(false);
			m_satelliteToggleButton.setChecked(false);
		}
		else if (type == 4) {
			m_mapToggleButton.setChecked(false);
			m_hybridToggleButton.setChecked(true);
			m_satelliteToggleButton.setChecked(false);
		}
		else if (type == 2) {
			m_mapToggleButton.setChecked(false);
			m_hybridToggleButton.setChecked(false);
			m_satelliteToggleButton.setChecked(true);
		}
		
		m_type = type;
	}

	public void onMenuSaveButtonClicked() {
		MapPreference prefs = MapPreference.get();
		// The map type is saved before the account check runs, so it persists even if the account
		// commit later fails.
		prefs.mapType.set(m_type);
		// hasChanges also copies every list edit into m_accountSettings, so it must run before the
		// commit below.
		if (hasChanges()) {
			showLoader(getString(R.string.dialog_basic_loading_topic), getString(R.string.dialog_basic_loading_description));
			final WTSApplication application = (WTSApplication) getApplication();
			final TraxService traxService = application.getService();
			final AccountHandler accountHandler = traxService.getAccountHandler();
			accountHandler.commitAccountSettings(m_accountSettings, new AccountHandler.AccountHandlerCallback() {
				@Override
				public void didCompleteRequest(final boolean success, final String errorTitle, final String errorDetails) {
					// The loader is hidden before checking the result, so it is dismissed on both
					// success and failure.
					hideLoader();
					if (success) {
						finish();
					}
					else {
						// Only the error title is shown; errorDetails is not displayed.
						showAlertDialog(errorTitle);
					}
				}
			});
		}
		else {
			finish();
		}
	}

	/**
	 * Walks every row, compares it with m_accountSettings, and writes any differing value into
	 * that copy, so calling it changes state as well as reporting. It returns true if any alert
	 * flag or sound differs.
	 */
	protected boolean hasChanges() {
		boolean hasChanges = false;
		final AccountSettings.MutableAccountSettings accountSettings = m_accountSettings;
		for (final ListItem item : m_listItems) {
			// This branch sets hasChanges without comparing values, so whenever the position
			// reporting row is in the list, the result is true and save always commits.
			if (item.key.equals("positionReportingEnabled")) {
				hasChanges = true;
				final boolean enabled = item.enabled;
				accountSettings.setSendUserLocationEnabled(enabled);
			}
			if (item.key.equals("batteryAlertEnabled")) {
				if (accountSettings.isBatteryAlertsEnabled() != item.enabled) {
					hasChanges = true;
					accountSettings.setBatteryAlertsEnabled(item.enabled);
				}
				final String sound = item.notificationSound;
				// Sounds are compared as strings; for example, picking the same sound name that
				// was loaded counts as no change.
				if (!accountSettings.getBatteryAlertSound().equals(sound)) {
					hasChanges = true;
					accountSettings.setBatteryAlertSound(sound);
				}
			}
			if (item.key.equals("speedAlertEnabled")) {
				if (accountSettings.isSpeedAlertsEnabled() != item.enabled) {
					hasChanges = true;
					accountSettings.setSpeedAlertsEnabled(item.enabled);
				}
				final String sound = item.notificationSound;
				if (!accountSettings.getSpeedAlertSound().equals(sound)) {
					hasChanges = true;
					accountSettings.setSpeedAlertSound(sound);
				}
			}
			if (item.key.equals("geofenceAlertEnabled")) {
				if (accountSettings.isGeofenceAlertsEnabled() != item.enabled) {
					hasChanges = true;
					accountSettings.setGeofenceAlertsEnabled(item.enabled);
				}
				final String sound = item.notificationSound;
				if (!accountSettings.getGeofenceAlertSound().equals(sound)) {
					hasChanges = true;
					accountSettings.setGeofenceAlertSound(sound);
				}
			}
			if (item.key.equals("gpsSignalEnabled")) {
				if (accountSettings.isGpsSignalAlertsEnabled() != item.enabled) {
					hasChanges = true;
					accountSettings.setGpsSignalAlertsEnabled(item.enabled);
				}
				final String sound = item.notificationSound;
				if (!accountSettings.getGpsSignalAlertSound().equals(sound)) {
					hasChanges = true;
					accountSettings.setGpsSignalAlertSound(sound);
				}
			}
		}
		return hasChanges;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Supplies the save action that onOptionsItemSelected sends to onMenuSaveButtonClicked.
		getMenuInflater().inflate(R.menu.trax_basic_save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case R.id.action_save:
				onMenuSaveButtonClicked();
				retValue = true;
			break;
			default:
				// Other items, such as the home button, go to the base activity.
				retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	private void showLogoutDialog() {
		// Shows nothing when the activity is paused, so a logout prompt is never queued for a
		// hidden screen.
		if (m_isResumed) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettingsActivity.this);
			builder.setTitle(R.string.account_settings_logout);
			builder.setMessage(R.string.account_settings_logout_message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					showLoader();
					final WTSApplication application = (WTSApplication) getApplication();
					final TraxService traxService = application.getService();
					final AccountHandler accountHandler = traxService.getAccountHandler();
					accountHandler.logoutAndClearAccount(new AccountHandler.AccountHandlerCallback() {
						@Override
						public void didCompleteRequest(final boolean success, final String errorTitle, final String errorDetails) {
							// On success, the login flag is cleared and the login screen is
							// started; this activity is not finished here.
							if (success) {
								hideLoader();
								application.setLoggedIn(false);
								startActivity(new Intent(GeneralSettingsActivity.this, WTSLoginActivity.class));
							}
							else {
								hideLoader();
								showAlertDialog(errorTitle);
							}
						}
					});
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * Activity-level error dialog, shown through the support fragment manager with a single OK
	 * button that dismisses it.
	 */
	private void showAlertDialog(final String title) {
		if (m_isResumed) {
			final CustomDialogFragment alertDialog = new CustomDialogFragment();
			alertDialog.setTag("AlertDialog");
			alertDialog.setNegativeButton(R.string.ok, new CustomDialogFragment.OnClickListener() {
				@Override
				public void onClick(final DialogFragment customDialogFragment) {
					customDialogFragment.dismiss();
				}
			});
			alertDialog.setMessage(title);
			alertDialog.show(getSupportFragmentManager());
		}
	}

	/**
	 * Lists TraxAudioHelper's playlist in a dialog, pre-checks the entry equal to sound, and plays
	 * each tapped sound as a preview. It writes the choice to the row at m_currentPosition.
	 */
	private void showSoundPickerDialog(final String title, final String sound) {
		if (this.m_isResumed) {

			List<String> m_data = TraxAudioHelper.getPlayList();

			final CharSequence[] cs = m_data.toArray(new CharSequence[m_data.size()]);
			// At most one entry starts checked; if sound matches no name, none is checked.
			final boolean[] checkedItems = new boolean[cs.length];
			for (int i = 0; i < cs.length; i++) {
				if (cs[i].toString().equals(sound)) {
					checkedItems[i] = true;
					break;
				}
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettingsActivity.this);
			builder.setTitle(title);
			// A multi-choice list is used, but the handler below unchecks every other entry so
			// that only one stays selected.
			builder.setMultiChoiceItems(cs, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					final int size = cs.length;
					final AlertDialog d = (AlertDialog) dialog;
					final ListView listView = d.getListView();
					// Keep only the tapped sound checked
					for (int i = 0; i < size; i++) {
						if (i != which) {
							// Both the visible list and the checkedItems array are updated so they
							// stay in step if the dialog redraws.
							listView.setItemChecked(i, false);
							checkedItems[i] = false;
						}
					}

					TraxAudioHelper.play(GeneralSettingsActivity.this, cs[which].toString());
					// The choice is stored in the ListItem at once, so it takes effect on the next
					// save even if the dialog is closed with back instead of OK.
					final ListItem listItem = m_adapter.getItem(m_currentPosition);
					listItem.notificationSound = cs[which].toString();
					m_adapter.notifyDataSetChanged();
				}
			});
			// OK only closes the dialog; the choice has already been applied when it was tapped.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	public GeneralSettingsAdapter getGeneralSettingsAdapter() {
		return m_adapter;
	}

	/**
	 * Plain row model; the adapter and the sound picker edit enabled and notificationSound in
	 * place, and hasChanges reads them back.
	 */
	private static class ListItem {
		int type;
		String key;
		boolean enabled;
		String title;
		String subTitle;
		String notificationSound;
	}

	/**
	 * Renders m_listItems by row type and attaches click handlers that edit the ListItem objects
	 * directly. It shares m_currentPosition with the activity for the expanded alert row.
	 */
	protected class GeneralSettingsAdapter extends BaseAdapter {
		/**
		 * These values are returned by getItemViewType and must stay between 0 and
		 * getViewTypeCount() - 1 for ListView view recycling to work.
		 */
		private static final int	TYPE_HEADER                = 0;
		private static final int	TYPE_LIST_ITEM_ACCOUNTS    = 1;
		private static final int	TYPE_LIST_ITEM_STARTER     = 2;
		private static final int	TYPE_LIST_ITEM_ALERTS      = 3;
		private static final int	TYPE_BASIC_ITEM_CHECKBOX	 = 4;

		LayoutInflater	im_inflater;
		Typeface		im_robotoBold;
		Typeface		im_robotoNormal;

		public GeneralSettingsAdapter() {
			// Every alert row starts collapsed each time an adapter is created.
			m_currentPosition = -1;
			this.im_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.im_robotoNormal = WTSTypefaceFactory.getTypeFaceForId(GeneralSettingsActivity.this, WTSTypefaceFactory.ROBOTO_REGULAR);
			this.im_robotoBold = WTSTypefaceFactory.getTypeFaceForId(GeneralSettingsActivity.this, WTSTypefaceFactory.ROBOTO_BOLD);
		}

		@Override
		public int getCount() {
			return m_listItems.size();
		}

		@Override
		public ListItem getItem(final int position) {
			return m_listItems.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public int getItemViewType(final int position) {
			return m_listItems.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the largest type constant plus one (4 + 1); a type outside this range
			// breaks recycling.
			return 5;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(final int position) {
			// Rows are not selectable through the ListView; all interaction goes through the click
			// listeners set on views inside each row.
			return false;
		}

		/**
		 * Same dialog as the activity's showAlertDialog, but without the m_isResumed check; it is
		 * called only from a checkbox click handler.
		 */
		private void showAlertDialog(final String title) {
				final CustomDialogFragment alertDialog = new CustomDialogFragment();
				alertDialog.setTag("AlertDialog");
				alertDialog.setNegativeButton(R.string.ok, new CustomDialogFragment.OnClickListener() {
					@Override
					public void onClick(final DialogFragment customDialogFragment) {
						customDialogFragment.dismiss();
					}
				});
				alertDialog.setMessage(title);
				alertDialog.show(getSupportFragmentManager());
		}

		/**
		 * Inflates a layout and caches its views in an ItemHolder only when convertView is null;
		 * otherwise it reuses the holder from the view tag. It then binds data and listeners on
		 * every call, because recycled views belong to a different position.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final ItemHolder itemHolder;
			final int itemViewType = getItemViewType(position);
			// ListView passes back only views of the same view type, so the cached holder always
			// matches the layout of itemViewType.
			if (convertView == null) {
				itemHolder = new ItemHolder();
				switch (itemViewType) {
					case TYPE_HEADER:
						convertView = im_inflater.inflate(R.layout.general_settings_header, null);
						itemHolder.title = (TextView) convertView.findViewById(R.id.general_settings_header_textview);
						itemHolder.title.setTypeface(im_robotoBold);
					break;
					case TYPE_BASIC_ITEM_CHECKBOX:
						convertView = im_inflater.inflate(R.layout.general_settings_basic_checkbox_row, null);
						itemHolder.rowHolder = convertView.findViewById(R.id.general_settings_basic_checkbox_row_checkbox_holder);
						itemHolder.title = (TextView) convertView.findViewById(R.id.general_settings_basic_checkbox_row_label);
						itemHolder.subTitle = (TextView) convertView.findViewById(R.id.general_settings_basic_checkbox_row_subtitle);
						itemHolder.checkBox = (CheckBox) convertView.findViewById(R.id.general_settings_basic_checkbox_row_enable_checkbox);
						itemHolder.divider = convertView.findViewById(R.id.general_settings_basic_checkbox_row_divider);
						itemHolder.checkboxHolder = convertView.findViewById(R.id.general_settings_basic_checkbox_row_checkbox_holder);
						itemHolder.title.setTypeface(im_robotoNormal);
					break;
					case TYPE_LIST_ITEM_ALERTS:
						convertView = this.im_inflater.inflate(R.layout.general_settings_alert_row, null);
						itemHolder.rowHolder = convertView.findViewById(R.id.general_settings_alert_row_alert_top_holder);
						itemHolder.title = (TextView) convertView.findViewById(R.id.general_settings_alert_row_alert_label);
						itemHolder.subTitle = (TextView) convertView.findViewById(R.id.general_settings_alert_row_alert_subtitle);
						itemHolder.imageView = (ImageView) convertView.findViewById(R.id.general_settings_alert_row_alert_imageview);
						itemHolder.checkBox = (CheckBox) convertView.findViewById(R.id.general_settings_alert_row_alert_enable_checkbox);
						itemHolder.detailsHolder = convertView.findViewById(R.id.general_settings_alert_details_holder);
						itemHolder.notificationSound = (TextView) convertView.findViewById(R.id.general_settings_alert_row_alert_entry_sound_title);
						itemHolder.divider = convertView.findViewById(R.id.general_settings_alert_row_divider);
						itemHolder.soundHolder = convertView.findViewById(R.id.general_settings_alert_sound_holder);
						itemHolder.checkboxHolder = convertView.findViewById(R.id.general_settings_alert_row_checkbox_holder);
						final TextView sound = (TextView) convertView.findViewById(R.id.general_settings_alert_row_alert_entry_sound);
						itemHolder.title.setTypeface(im_robotoNormal);
						itemHolder.notificationSound.setTypeface(im_robotoNormal);
						sound.setTypeface(im_robotoNormal);
					break;
				}
				// The holder is kept in the tag so recycled views skip the findViewById calls.
				convertView.setTag(itemHolder);
			}
			else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			final ListItem listItem = getItem(position);
			switch (itemViewType) {
				case TYPE_HEADER: {
					itemHolder.title.setText(listItem.title);
				}
				break;
				case TYPE_LIST_ITEM_ALERTS: {
					itemHolder.title.setText(listItem.title);
					// A null or empty sound is shown as the "none" label.
					itemHolder.notificationSound.setText(listItem.notificationSound != null && listItem.notificationSound.length() != 0 ? listItem.notificationSound : getString(R.string.general_settings_sound_none));
					itemHolder.checkBox.setChecked(listItem.enabled);
					// Only the row whose position equals m_currentPosition shows its details and
					// the collapse icon; the others show the expand icon.
					itemHolder.detailsHolder.setVisibility(m_currentPosition == position ? View.VISIBLE : View.GONE);
					itemHolder.imageView.setImageResource(m_currentPosition == position ? R.drawable.ui_list_collapse : R.drawable.ui_list_expand);
					// Position 4 is the gps row, the last alert before the app settings header, so
					// its divider is hidden.
					itemHolder.divider.setVisibility(position == 4 ? View.GONE : View.VISIBLE);
					// The geofence row has no subtitle and cannot expand; its listener is cleared
					// so a recycled row doesn't keep an older handler.
					if (listItem.key.equals("geofenceAlertEnabled")) {
						itemHolder.subTitle.setVisibility(View.GONE);
						itemHolder.imageView.setVisibility(View.INVISIBLE);
						itemHolder.rowHolder.setOnClickListener(null);
						itemHolder.rowHolder.setClickable(false);
					} else {
						itemHolder.subTitle.setText(listItem.subTitle);
						itemHolder.subTitle.setVisibility(View.VISIBLE);
						itemHolder.imageView.setVisibility(View.VISIBLE);
						itemHolder.rowHolder.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								if (!listItem.key.equals("geofenceAlertEnabled")) {
									// Tapping the expanded row collapses it (-1); tapping another
									// row expands that one instead. For example, with row 2 open,
									// tapping row 1 sets m_currentPosition to 1.
									m_currentPosition = m_currentPosition == position ? -1 : position;
									notifyDataSetChanged();
								}
							}
						});
						itemHolder.rowHolder.setClickable(true);
					}
					// Copied to a final local so the click listener can reach the holder for this
					// binding.
					final ItemHolder holder = itemHolder;
					itemHolder.checkboxHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Toggles from the model value rather than the checkbox state, so the
							// model and the view stay in step.
							final boolean checked = listItem.enabled ? false : true;
							holder.checkBox.setChecked(checked);
							listItem.enabled = checked;
						}
					});
					// The picker writes to the item at m_currentPosition, not to the listItem
					// captured here.
					itemHolder.soundHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							showSoundPickerDialog(listItem.title, listItem.notificationSound);
						}
					});
				}
				break;
				case TYPE_BASIC_ITEM_CHECKBOX: {
					itemHolder.title.setText(listItem.title);
					itemHolder.checkBox.setChecked(listItem.enabled);
					itemHolder.divider.setVisibility(View.VISIBLE);
					// A basic row with no subtitle has its subtitle view hidden.
					if (listItem.subTitle != null && !listItem.subTitle.isEmpty()) {
						itemHolder.subTitle.setText(listItem.subTitle);
					} else {
						itemHolder.subTitle.setVisibility(View.GONE);
					}
					final ItemHolder holder = itemHolder;
					itemHolder.checkboxHolder.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							final boolean checked = listItem.enabled ? false : true;
							// Turning position reporting off shows a warning first, but the change
							// still goes through.
							if (!checked) {
								GeneralSettingsAdapter.this.showAlertDialog(getString(R.string.general_settings_background_location_warning));
							}
							holder.checkBox.setChecked(checked);
							listItem.enabled = checked;
						}
					});
				}
				break;
			}
			return convertView;
		}

		/**
		 * Views cached per row; the fields used depend on the row type, and the rest stay null.
		 */
		private class ItemHolder {
			ImageView	imageView;
			TextView	title;
			TextView	notificationSound;
			TextView	subTitle;
			View		detailsHolder;
			CheckBox	checkBox;
			View		checkboxHolder;
			View		rowHolder;
			View		divider;
			Button		integrateButton;
			View		soundHolder;
		}
	}
}
