/*
 * Hosts the main map screen: it lazily builds one map view and one retained map fragment, wires
 * them to a navigation drawer and toolbar, and passes service events on to them. Status, map-user
 * and notification observers are registered with the application's service handlers during start
 * and resume, and released in pause and destroy, so status changes, location and heading updates
 * and unread counts reach the UI while the screen is shown. Drawer items either stack a list
 * fragment over the map, tracked in m_showingFragment, or start another activity. Unread
 * notifications are split into two lists whose sizes become badges on the sharing and alerts
 * drawer items.
 */
package com.pellenex.trax;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.notification.BatteryNotificationInfo;
import com.pellenex.trax.core.data.notification.GPSNotificationInfo;
import com.pellenex.trax.core.data.notification.GeofenceNotificationInfo;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.data.notification.SharingNotificationInfo;
import com.pellenex.trax.core.data.notification.SpeedNotificationInfo;
import com.pellenex.trax.core.data.notification.TrackRequestNotificationInfo;
import com.pellenex.trax.core.data.notification.TrackerNotificationInfo;
import com.pellenex.trax.core.data.notification.TrackingNotificationInfo;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.MapUserHandler;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.handler.StatusHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.foundation.views.TraxMapView;
import com.pellenex.trax.gcm.GCMRegistry;
import com.pellenex.trax.login.RegisterGettingStartedGuide;
import com.pellenex.trax.main.map.FollowingTrackerController;
import com.pellenex.trax.main.map.MainMapFragment;
import com.pellenex.trax.main.map.MainMapSource;
import com.pellenex.trax.main.map.MainMapView;
import com.pellenex.trax.main.map.controller.ARModeController;
import com.pellenex.trax.main.map.geofence.GeofenceDrawModePickerFragment;
import com.pellenex.trax.main.menu.navigationdrawer.GeofenceListAdapter;
import com.pellenex.trax.main.menu.navigationdrawer.GeofenceListFragment;
import com.pellenex.trax.main.menu.navigationdrawer.NotificationListAdapter;
import com.pellenex.trax.main.menu.navigationdrawer.NotificationListFragment;
import com.pellenex.trax.main.menu.navigationdrawer.TrackerListFragment;
import com.pellenex.trax.settings.account.AccountSettingsActivity;
import com.pellenex.trax.settings.general.GeneralSettingsActivity;
import com.pellenex.trax.sharing.RequestsAndSharingActivity;
import com.pellenex.trax.utils.PaddingBackgroundColorSpan;
import com.pellenex.trax.zendesk.FAQActivity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class TraxActivity extends TraxMainActivity
		implements NavigationView.OnNavigationItemSelectedListener,
		StatusHandler.StatusObserver,
		MapUserHandler.MapUserObserver,
		NotificationHandler.NotificationListObserver {

	/**
	 * Key under which the map view's own saved Bundle is nested inside the activity state;
	 * onSaveInstanceState writes it and onCreate reads it back for the map view.
	 */
	public static final String MAP_VIEW_SAVED_STATE = "map_view_saved_state";
	private DrawerLayout m_navigationDrawerView;
	private ActionBarDrawerToggle m_toggle;
	public NavigationView m_navigationView;

	/**
	 * Last status taken by didChangeStatus; -1 means none seen yet, so the next status other than
	 * -1 is acted on. onCreate and onResume both reset it to -1.
	 */
	private int m_lastStatus;
	/**
	 * Posts status work to the main thread's queue; onDestroy clears and nulls it, and
	 * didChangeStatus checks for null so events arriving after destroy are dropped.
	 */
	private Handler m_handler;
	/**
	 * Unread notifications behind the sharing badge (m_sharingArray) and the alerts badge
	 * (m_trackingArray); filled by addNotificationToCount and rebuilt by didLoadNotifications.
	 */
	List<NotificationInfo> m_sharingArray;
	List<NotificationInfo> m_trackingArray;

	// Menu status
	private int m_arMode;

	/**
	 * Drawer list fragment currently stacked over the map, or null when only the map shows; each
	 * place that pops the back stack for it also clears it, so back and close handling know
	 * whether a popup layer is open.
	 */
	private Fragment m_showingFragment;
	private MainMapView m_mapView;
	private MainMapFragment m_mainMapFragment;
	private NotificationListAdapter.NotificationListItemListener m_notificationListItemListener;
	private GeofenceListAdapter.GeofenceListItemListener m_geofenceListItemListener;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trax);
		m_sharingArray = new ArrayList<NotificationInfo>();
		m_trackingArray = new ArrayList<NotificationInfo>();
		Log.d("TraxActivity", "onCreate");
		// Maps are initialized before the map view is created and its onCreate is called; on
		// recreation the nested Bundle saved under MAP_VIEW_SAVED_STATE is handed back so the view
		// restores its own state.
		MapsInitializer.initialize(this);
		if (savedInstanceState != null) {
			getMainMapView().onCreate(
					savedInstanceState.getBundle(MAP_VIEW_SAVED_STATE));
		} else {
			getMainMapView().onCreate(null);
		}
		m_navigationView = (NavigationView) findViewById(R.id.nav_view);
		m_navigationView.setNavigationItemSelectedListener(this);
		FrameLayout layout = (FrameLayout) findViewById(R.id.activity_trax_main_map_container);
		FrameLayout backgroundContainer = (FrameLayout) findViewById(R.id.activity_trax_main_map_background_container);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The singleton following controller gets this activity's private preferences here, before
		// onResume calls its initializeFlags.
		FollowingTrackerController.getInstance().setPreferences(getPreferences(MODE_PRIVATE));

		m_navigationDrawerView = (DrawerLayout) findViewById(R.id.drawer_layout);
		m_toggle = new ActionBarDrawerToggle(this, m_navigationDrawerView,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		// The toggle's own indicator is turned off and a custom hamburger icon is set instead, so
		// the drawer is opened by the explicit click listener below; the toggle is still added as
		// a drawer listener and synced.
		m_toggle.setDrawerIndicatorEnabled(false);
		toolbar.setNavigationIcon(R.drawable.tool_bar_hamburger_icon);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_navigationDrawerView.openDrawer(m_navigationView);
			}
		});

		m_navigationDrawerView.addDrawerListener(m_toggle);
		m_toggle.syncState();
		// The map starts outside AR mode.
		m_arMode = ARModeController.ModeOff;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment goes into the map container while the map view itself is added to a
		// separate background container; the fragment reaches the view through the MainMapSource
		// set up in getMainMapFragment.
		ft.replace(R.id.activity_trax_main_map_container, getMainMapFragment()).commit();
		backgroundContainer.addView(getMainMapView());

		m_handler = new Handler();
		m_lastStatus = -1;

		m_notificationListItemListener = new NotificationListAdapter.NotificationListItemListener() {
			@Override
			public void onNotificationItemClicked(NotificationInfo notificationInfo) {
			}
		};

		// Handles the actions of the geofence list shown from the drawer.
		m_geofenceListItemListener = new GeofenceListAdapter.GeofenceListItemListener() {
			@Override
			public void onGeofenceItemClicked(Geofence geofence) {
				// Selecting a geofence only acts while a popup list is showing: the list is
				// popped, the geofence shown and selected on the map, the toolbar reset and the
				// bottom drawer opened for that geofence.
				if (m_showingFragment != null) {
					getSupportFragmentManager().popBackStack();
					m_showingFragment = null;
					getMainMapFragment().showAndSelectGeofence(geofence, true);
					ToolbarController.getInstance().showNormalToolbarMode();
					getMainMapFragment().getBottomDrawerCtrl().showBottomNavigationDrawer(geofence);
				}
			}

			@Override
			public void onEditGeofenceButtonClicked(Geofence geofence) {
				// Editing pops an open list first, then starts editing and hides the geofence's
				// normal map drawing while it is edited; the toolbar switches to edit mode even
				// when geofence is null.
				if (m_showingFragment != null) {
					getSupportFragmentManager().popBackStack();
					m_showingFragment = null;
					getMainMapFragment().showAndSelectGeofence(geofence, false);
				}
				MainMapFragment mainMapFragment = getMainMapFragment();
				if (geofence != null) {
					mainMapFragment.getGeofenceModeCtrl().startEditingGeofence(geofence);
					mainMapFragment.getMainMapCtrl().setGeofenceVisible(geofence, false);
				}
				ToolbarController.getInstance().showGeofenceEditToolbarMode();
			}

			@Override
			public void onGeofenceSettingsButtonClicked(Geofence geofence) {
				// Settings are opened by the geofence's ID, so geofence must not be null here.
				getMainMapFragment().showGeofenceSettings(geofence.getGeofenceID());
			}

			@Override
			public void onDeleteGeofenceButtonClicked(final Geofence geofence) {
				// Deletion asks for confirmation first; the positive button shows the loader and
				// asks the service's geofence handler to remove it, the loader is hidden when the
				// callback returns, and a generic alert is shown when the request did not succeed.
				AlertDialog.Builder builder = new AlertDialog.Builder(TraxActivity.this);
				builder.setMessage(getString(R.string.geofence_settings_delete_message));
				builder.setTitle(getString(R.string.geofence_settings_delete_title));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showLoader();
						WTSApplication application = (WTSApplication) getApplication();
						GeofenceHandler geofenceHandler = application.getService().getGeofenceHandler();
						geofenceHandler.removeGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback() {
							@Override
							public void didCompleteRequest(boolean succeeded, String errorMessage, String errorCode) {
								hideLoader();
								if (!succeeded) {
									showAlertDialog();
								}
							}
						});

					}
				});

				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();

			}
		};

		// The singleton holds references to the fragment, drawer, toolbar, toggle and this
		// activity, so the toolbar mode calls made throughout this class act on these views.
		ToolbarController toolbarController = ToolbarController.getInstance();
		toolbarController.setMainMapFragment(getMainMapFragment());
		toolbarController.setNavigationDrawerView(m_navigationDrawerView);
		toolbarController.setToolbar(toolbar);
		toolbarController.setToggle(m_toggle);
		toolbarController.setTraxActivity(this);
		// Registers this activity as a service user; onDestroy releases it only when the activity
		// is finishing.
		startService();
	}

	@Override
	protected void onStart() {

		super.onStart();
		Log.d("TraxActivity", "onStart");
		((WTSApplication)getApplication()).registerServiceConnector(this);
		// This activity becomes an observer of the service's status and map-user handlers, which
		// drive initialStatus, didChangeStatus, didChangeLocation and didChangeDirection below.
		WTSApplication application = (WTSApplication)getApplication();
		StatusHandler statusHandler = application.getService().getStatusHandler();
		statusHandler.registerObserver(this);
		MapUserHandler mapUserHandler = application.getService().getMapUserHandler();
		mapUserHandler.registerObserver(this);
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d("TraxActivity", "onResume");
		Log.d("DEV", "Resuming map");

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes every status bar notification this app has posted once the main screen is in
		// front.
		notificationManager.cancelAll();
		FollowingTrackerController.getInstance().initializeFlags(this);
		WTSApplication application = (WTSApplication)getApplication();
		StatusHandler statusHandler = application.getService().getStatusHandler();
		TraxService service = ((WTSApplication)getApplication()).getService();

		NotificationHandler notificationHandler = service.getNotificationHandler();
		// The notification list observer is registered only here and removed in onPause, so badge
		// counts update just while the screen is resumed.
		notificationHandler.registerListObserver(this);
		statusHandler.registerObserver(this);
		// Reset so the first status after resuming is handled even if it equals the one seen
		// before the pause.
		m_lastStatus = -1;
		getMainMapView().onResume();
		MapUserHandler mapUserHandler = application.getService().getMapUserHandler();
		mapUserHandler.registerObserver(this);

		// When the application reports no login, the task is cleared and replaced by the login
		// screen and this activity finishes.
		if (!application.isLoggedIn()) {
			Intent intent = new Intent(this, WTSLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	public void startService() {
		WTSApplication app = (WTSApplication) getApplication();
		app.registerServiceUser(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The map view writes its state into its own Bundle, which is nested under
		// MAP_VIEW_SAVED_STATE before the super call saves the rest.
		Bundle mapViewSaveState = new Bundle();
		getMainMapView().onSaveInstanceState(mapViewSaveState);
		outState.putBundle(MAP_VIEW_SAVED_STATE, mapViewSaveState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		Log.d("TraxActivity", "onDestroy");
		FollowingTrackerController.getInstance().stopFollowing();
		((WTSApplication)getApplication()).unregisterServiceConnector(this);
		// Observers are released on every destroy. The service user is released only when the
		// activity is really finishing; on a configuration change it stays registered.
		WTSApplication application = (WTSApplication) getApplication();
		StatusHandler statusHandler = application.getService().getStatusHandler();
		statusHandler.unregisterObserver(this);
		MapUserHandler mapUserHandler = application.getService().getMapUserHandler();
		mapUserHandler.unregisterObserver(this);
		if (isFinishing()) {
			application.unregisterServiceUser(this);
		}
		// Pending status runnables are dropped and the handler nulled so didChangeStatus stops
		// posting; the map view is destroyed and both lazy fields cleared, so later calls to the
		// getters would build new ones.
		m_handler.removeCallbacksAndMessages(null);
		m_handler = null;
		getMainMapView().onDestroy();
		m_mapView = null;
		m_mainMapFragment = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {

		Log.d("TraxActivity", "onPause");
		WTSApplication application = (WTSApplication)getApplication();
		TraxService service = application.getService();
		// The status observer is removed and the map view paused only when both the service and
		// its status handler exist; the notification list observer is removed as well.
		if (service != null) {
			StatusHandler statusHandler = service.getStatusHandler();
			if (statusHandler != null) {
				statusHandler.unregisterObserver(this);
				getMainMapView().onPause();
			}
		}

		NotificationHandler notificationHandler = service.getNotificationHandler();
		notificationHandler.unregisterListObserver(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back closes the first open layer, in this order: the drawer, then the popup list
		// fragment, then the bottom drawer, then the floating button menu, then the map fragment's
		// AR mode or geofence editing. Only when none of these is open does the default behaviour
		// run.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (m_showingFragment != null) {
			getSupportFragmentManager().popBackStack();
			ToolbarController.getInstance().showNormalToolbarMode();
			m_showingFragment = null;
		} else if (m_mainMapFragment.getBottomDrawerCtrl().isVisible()) {
			m_mainMapFragment.getBottomDrawerCtrl().hideBottomNavigationDrawer();
		} else if (m_mainMapFragment.getFloatingActionButtonFragment().isOpened()) {
			m_mainMapFragment.getFloatingActionButtonFragment().close(true);
		} else if (m_mainMapFragment.onKeyBackPressed()) {
			// Leaving AR mode this way resets the toolbar as the AR button does.
			if (m_arMode == ARModeController.ModeOn) {
				ToolbarController.getInstance().showNormalToolbarMode();
				m_arMode = ARModeController.ModeOff;
				((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_augmented_reality).setIcon(R.drawable.tool_bar_augmented_camera);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is handed to ToolbarController before being inflated from R.menu.trax;
		// returning true lets it show.
		ToolbarController.getInstance().setMenu(menu);
		getMenuInflater().inflate(R.menu.trax, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false when the AR item is tapped but no controller exists or its animation runs;
		// true once the AR item is handled; otherwise the super result is returned.
		boolean result = false;
		int id = item.getItemId();

		if (id == R.id.action_augmented_reality) {
			MainMapFragment mainMapFragment = getMainMapFragment();
			if (mainMapFragment != null) {
				ARModeController arModeController = mainMapFragment.getARModeCtrl();
				// Taps are ignored while an AR animation runs, so the icon, m_arMode
				// and the controller's mode cannot get out of step.
				if (arModeController == null || arModeController.isAnimationRunning()) {
					return result;
				}

				// m_arMode toggles between ModeOff and ModeOn and is passed straight to
				// setARMode. Entering AR locks the drawer closed and hides the floating button.
				if (m_arMode == ARModeController.ModeOff) {
					m_navigationDrawerView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					mainMapFragment.showFloatingActionButton(false);
					item.setIcon(R.drawable.tool_bar_close_icon);
					m_arMode = ARModeController.ModeOn;
				} else {
					ToolbarController.getInstance().showNormalToolbarMode();
					m_arMode = ARModeController.ModeOff;
					item.setIcon(R.drawable.tool_bar_augmented_camera);
				}

				arModeController.setARMode(m_arMode);
			}
			// Reported as handled even when the map fragment is null.
			result = true;
		} else {

			// Allows us to close the active fragment
			if (id == R.id.action_close_active_fragment) {
				// The toolbar is reset on every close tap, while the back stack is popped only
				// when a list fragment is open.
				ToolbarController.getInstance().showNormalToolbarMode();
				if (m_showingFragment != null) {
					getSupportFragmentManager().popBackStack();
					m_showingFragment = null;
				}
			}

			if (id == R.id.action_geofence_mode) {
				// The picker opens with the current geofence tool mode preselected, is added over
				// the full-screen dialog container and put on the back stack so back removes it;
				// m_showingFragment is not set for it.
				GeofenceDrawModePickerFragment pickerFragment = new GeofenceDrawModePickerFragment();
				pickerFragment.setCurrentActiveMode(getMainMapFragment().getGeofenceModeCtrl().getGeofenceToolMode());

				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.activity_trax_main_map_dialog_full_container, pickerFragment);
				fragmentTransaction.addToBackStack("GeofenceTypeModePicker");
				fragmentTransaction.commit();
			}

			if (id == R.id.action_save) {
				// Save geofence
				if (getMainMapFragment().getGeofenceModeCtrl().isActivated()) {
					getMainMapFragment().getGeofenceModeCtrl().saveActiveGeofence();
				}
			}

			// Close, geofence mode and save still fall through to the superclass, whose result is
			// returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Any open list is popped first, so at most one drawer list stays stacked over the map.
		if (m_showingFragment != null) {
			popFragmentFromStack();
		}

		ToolbarController toolbarController = ToolbarController.getInstance();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment contentFragment;
		// Trackers, geofences and alerts break out of the switch to add a list fragment below;
		// every other item starts an activity or dialog and returns true early, leaving the drawer
		// as it is.
		switch (item.getItemId()) {
			case R.id.nav_tracker:
				contentFragment = new TrackerListFragment();
				toolbarController.showPopupFragmentToolbarMode(getString(R.string.nav_drawer_trackers_text));
				break;
			case R.id.nav_geofence:
				contentFragment = new GeofenceListFragment();
				((GeofenceListFragment) contentFragment).setListener(m_geofenceListItemListener);
				toolbarController.showPopupFragmentToolbarMode(getString(R.string.nav_drawer_geofences_text));
				break;
			case R.id.nav_alerts:
				contentFragment = new NotificationListFragment();
				((NotificationListFragment) contentFragment).setListener(m_notificationListItemListener);
				toolbarController.showPopupFragmentToolbarMode(getString(R.string.nav_drawer_alerts_text));
				// Opening alerts empties the unread alerts list; the alerts badge keeps its text
				// until setAlertsMenuCounter runs again.
				m_trackingArray = new ArrayList<NotificationInfo>();
				break;
			case R.id.nav_getting_started:
				Intent gettingStartIntent = new Intent(this, RegisterGettingStartedGuide.class);
				gettingStartIntent.putExtra("nologin", true);
				popFragmentFromStack();
				startActivity(gettingStartIntent);
				return true;
			case R.id.nav_settings:
				Intent gsLaunchActivity = new Intent(this, GeneralSettingsActivity.class);
				popFragmentFromStack();
				startActivity(gsLaunchActivity);
				return true;
			case R.id.nav_faq:
				Intent fqLaunchActivity = new Intent(this, FAQActivity.class);
				popFragmentFromStack();
				startActivity(fqLaunchActivity);
				return true;
			case R.id.nav_my_account:
				Intent msLaunchActivity = new Intent(this, AccountSettingsActivity.class);
				popFragmentFromStack();
				startActivity(msLaunchActivity);
				return true;
			case R.id.nav_sharing:
				Intent reqLaunchActivity = new Intent(this, RequestsAndSharingActivity.class);
				popFragmentFromStack();
				startActivity(reqLaunchActivity);
				// Opening sharing empties the unread sharing list; the sharing badge keeps its
				// text until setSharingMenuCounter runs again.
				m_sharingArray = new ArrayList<NotificationInfo>();
				return true;
			case R.id.nav_shop:
				// Opens the shop page with ACTION_VIEW in whatever app handles web links, without
				// popping the list.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.shop.example/select"));
				startActivity(intent);
				return true;
			case R.id.nav_logout:
				showLogoutDialog();
				return true;
			default:
				Intent defaultLaunchActivity = new Intent(this, GeneralSettingsActivity.class);
				popFragmentFromStack();
				startActivity(defaultLaunchActivity);
				return true;
		}
		// The list is added over the map in the dialog container and put on the back stack, so
		// back or a later pop removes it; it is then remembered and the drawer closed.
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(R.id.activity_trax_main_map_dialog_container, contentFragment);
		ft.addToBackStack("trackerList");
		ft.commit();
		m_showingFragment = contentFragment;
		m_navigationDrawerView.closeDrawer(GravityCompat.START);
		return true;
	}

	private void popFragmentFromStack() {
		ToolbarController.getInstance().showNormalToolbarMode();
		getSupportFragmentManager().popBackStack();
		m_showingFragment = null;
	}

	@Override
	public void didChangeDirection(float[] direction) {
		// Only the first value of the array is used as the map heading, so the array must not be
		// empty.
		getMainMapView().setDirection(direction[0]);
	}

	@Override
	public void didChangeLocation(Location location) {
		// The location goes both to the view and to the fragment, which keep their own copies.
		getMainMapView().setLocation(location);
		getMainMapFragment().setUserLocation(location);
	}

	private void showLogoutDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.account_settings_logout);
		builder.setMessage(R.string.account_settings_logout_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showLoader();
				final WTSApplication application = (WTSApplication)getApplication();
				TraxService traxService = application.getService();
				AccountHandler handler = traxService.getAccountHandler();
				handler.logoutAndClearAccount(new AccountHandler.AccountHandlerCallback() {
					@Override
					public void didCompleteRequest(boolean succeeded, String errorMessage, String errorCode) {
						// The loader is hidden in both cases. On failure the returned error
						// message is shown in an alert.
						if (succeeded) {
							hideLoader();
							application.setLoggedIn(false);
							startActivity(new Intent(TraxActivity.this, WTSLoginActivity.class));
						} else {
							hideLoader();
							showAlertDialog(errorMessage, null);
						}
					}
				});
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Lazily builds the single map view: not drawn on top of the window, no zoom buttons, with
	 * compass, rotate and tilt gestures on.
	 */
	private MainMapView getMainMapView() {
		if (m_mapView == null) {
			GoogleMapOptions options = new GoogleMapOptions();
			options.zOrderOnTop(false);
			options.zoomControlsEnabled(false);
			options.compassEnabled(true);
			options.rotateGesturesEnabled(true);
			options.tiltGesturesEnabled(true);

			m_mapView = new MainMapView(this, options);
		}

		return m_mapView;
	}

	/**
	 * Lazily builds the retained map fragment; its MainMapSource calls back into getMainMapView
	 * for the view and its GoogleMap observable, so the fragment uses whatever map view the
	 * activity holds when called.
	 */
	public MainMapFragment getMainMapFragment() {
		if (m_mainMapFragment == null) {
			m_mainMapFragment = new MainMapFragment();
			m_mainMapFragment.setRetainInstance(true);


			MainMapSource mainMapSource = new MainMapSource() {
				@Override
				public Observable<GoogleMap> getGoogleMapAsync() {
					return getMapView().getMapObservable();
				}

				@Override
				public TraxMapView getMapView() {
					return TraxActivity.this.getMainMapView();
				}
			};
			m_mainMapFragment.setMainMapSource(mainMapSource);
		}

		return m_mainMapFragment;
	}

	/**
	 * The snackbar is anchored to the coordinator view; lengthMode takes a Snackbar length value
	 * such as LENGTH_SHORT.
	 */
	public void showSnackBarMessage(String message, int lengthMode) {
		Snackbar.make(findViewById(R.id.activity_trax_main_map_coordinator_view), message, lengthMode)
				.show();
	}

	@Override
	public void initialStatus(int status) {
		// The first status from the handler goes through the same path as later changes.
		didChangeStatus(status);
	}

	public void didChangeStatus(final int status) {
		// Repeats are dropped: with m_lastStatus 2, another 2 is ignored and a 3 is stored and
		// posted. The status is stored before posting, so if the window is not active when the
		// runnable runs, that status is skipped until a different one arrives or onResume resets
		// the field.
		if (m_handler != null && m_lastStatus != status) {
			m_lastStatus = status;
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					// The switch runs only while the window is active.
					if (getWindow().isActive()) {
						final WTSApplication application = (WTSApplication) getApplication();
						switch(status) {
							// A status asking for credentials marks the application logged out,
							// clears the task and opens the login screen, then finishes this
							// activity.
							case StatusRequireUserPass:

								application.setLoggedIn(false);
								Intent intent = new Intent(TraxActivity.this, WTSLoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
										Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
								break;
							case StatusAuthenticated:
								// Once authenticated, push registration is checked with the server
								// token from the account settings and the status updates service
								// is started.
								AccountHandler accountHandler = application.getService().getAccountHandler();
								AccountSettings accountSettings = accountHandler.getAccountSettings();
								GCMRegistry.checkRegistration(TraxActivity.this, accountSettings.getServerToken(), null);

								startService(new Intent(TraxActivity.this, WTSStatusUpdatesService.class));
								break;
						}
					}
				}
			});
		}
	}

	public void didAddNotification(NotificationInfo notif) {
		// Read notifications leave the counts unchanged; an unread one is sorted into a list and
		// then both badges are refreshed.
		if (!notif.getReadStatus()) {
			addNotificationToCount(notif);
			setSharingMenuCounter(m_sharingArray.size());
			setAlertsMenuCounter(m_trackingArray.size());
		}
	}

	public void willLoadNotifications() {
	}

	public void didLoadNotifications(List<NotificationInfo> notifs) {
		// Counts are rebuilt from scratch from the full list, so a reload never adds to old
		// counts.
		m_sharingArray = new ArrayList<NotificationInfo>();
		m_trackingArray = new ArrayList<NotificationInfo>();
		for (NotificationInfo info : notifs) {
			if (!info.getReadStatus()) {
				addNotificationToCount(info);
			}
		}

		setSharingMenuCounter(m_sharingArray.size());
		setAlertsMenuCounter(m_trackingArray.size());
	}

	public void willRemoveNotification(NotificationInfo notif) {
	}

	public void addNotificationToCount(NotificationInfo info) {
		// The alerts list takes tracking, tracker, geofence, battery, speed and GPS notifications
		// plus unread sharing ones; the sharing list takes only unread track requests.
		if (info instanceof TrackingNotificationInfo
				|| info instanceof TrackerNotificationInfo
				|| info instanceof GeofenceNotificationInfo
				|| info instanceof BatteryNotificationInfo
				|| info instanceof SpeedNotificationInfo
				|| info instanceof GPSNotificationInfo
				|| (info instanceof SharingNotificationInfo && !info.getReadStatus())) {
			m_trackingArray.add(info);
		}

		if (info instanceof TrackRequestNotificationInfo
				&& !info.getReadStatus()) {
			m_sharingArray.add(info);
		}
	}

	/**
	 * Sets the sharing drawer title from its label, adding a badge when count is positive.
	 */
	public void setSharingMenuCounter(int count) {
		MenuItem element = m_navigationView.getMenu().findItem(R.id.nav_sharing);
		String before = getResources().getString(R.string.nav_drawer_sharing_text);
		// Example: count 12 makes the title the label, six spaces and "12"; the span covers only
		// the last two characters, s.length(), drawn on the primary colour. A count of zero or
		// less restores the plain label.
		if (count > 0) {
			SpannableString s = new SpannableString(Integer.toString(count));
			SpannableString sColored = new SpannableString(before + "      " + s);
			sColored.setSpan(new PaddingBackgroundColorSpan(ContextCompat.getColor(this, R.color.ColorPrimary), 8),sColored.length() - s.length(), sColored.length(), 0);
			element.setTitle(sColored);
		} else {
			element.setTitle(before);
		}
	}

	/**
	 * Sets the alerts drawer title the same way as setSharingMenuCounter.
	 */
	public void setAlertsMenuCounter(int count) {
		MenuItem element = m_navigationView.getMenu().findItem(R.id.nav_alerts);
		String before = getResources().getString(R.string.nav_drawer_alerts_text);
		// Same layout as the sharing badge but drawn on red; a count of zero or less restores the
		// plain label.
		if(count > 0) {
			SpannableString s = new SpannableString(Integer.toString(count));
			SpannableString sColored = new SpannableString(before + "      " + s);
			sColored.setSpan(new PaddingBackgroundColorSpan(ContextCompat.getColor(this, R.color.color_red), 8),sColored.length() - s.length(), sColored.length(),0);
			element.setTitle(sColored);
		}
		else {
			element.setTitle(before);
		}
	}

}
