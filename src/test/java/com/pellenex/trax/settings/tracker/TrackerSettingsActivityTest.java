/*
 * Exercises the tracker settings screen and the paths into it, against a local test backend and
 * the live main map. Most tests add a device through the service, open its settings from the map
 * fragment, change views and save from the menu. They then read the tracker JSON the backend
 * holds, the local tracker handler and the map's markers. settingsOf can first push stored misc
 * and battery alert settings through an update so the screen opens on them. map and pin find the
 * tracker's marker, and click idles the main looper after each tap. Other tests call the update
 * frequency helpers directly and check that add mode guards saving and the purchase step.
 */
package com.pellenex.trax.settings.tracker;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.MiscAlertSettings;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.main.menu.AddTrackerActivity;
import com.pellenex.trax.settings.SettingsScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsActivityTest
{
    /**
     * The marker that pin() looks for carries this id as its title. ID + "5", "6" and "7" are
     * further devices for the tests that open a single screen.
     */
    static final String ID = "356000000000001";

    @Test
    public void nameColourPhotoAlertsAndFrequencyAreSavedAndShownOnTheMapAndDeleteRemovesTheTracker() throws Exception
    {
        TraxActivity trax = SettingsScreens.mainScreen("tracker@mail.example");
        TraxService service = ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
        SettingsScreens.addDevice(service, ID);
        // The map is fetched first so pin() can be polled. The device's marker must show before
        // its settings are opened.
        GoogleMap map = map(trax);
        TestBackend.waitFor("the pin", () -> pin(map) != null);

        // The map fragment starts the settings screen, and the wait polls until that start has
        // happened.
        trax.getMainMapFragment().showTrackerSettings(ID);
        TestBackend.waitFor("the settings load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        TrackerSettingsActivity screen = SettingsScreens.open(trax, TrackerSettingsActivity.class);
        ((EditText) screen.findViewById(R.id.activity_tracker_settings_tracker_name_text)).setText("Fido");
        // Colour list item 1 is saved as the pin colour #E53935.
        click(screen, R.id.activity_tracker_settings_color_picker_button);
        DialogFragment picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag("colorPicker");
        ListView colours = (ListView) picker.getView().findViewById(R.id.color_picker_listview);
        colours.performItemClick(null, 1, 1);
        click(screen, R.id.activity_tracker_settings_profile_image_container);
        SettingsScreens.pickPhoto(screen, false);
        // On this new device both alert switches start off, so one click each turns them on, as
        // speed_enabled and gps_enabled show.
        click(screen, R.id.activity_tracker_settings_speed_alerts_switch);
        click(screen, R.id.activity_tracker_settings_lost_gps_alert_switch);
        // The advanced settings row opens a list of update frequencies. Item 2 is saved as 60
        // seconds, the third of the seven values a capability-7 tracker is offered.
        click(screen, R.id.activity_tracker_settings_advance_settings_container);
        AlertDialog frequencies = (AlertDialog) ShadowDialog.getLatestDialog();
        frequencies.getListView().performItemClick(null, 2, 2);
        // Idling lets the dialog's selection reach the screen before the save.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // The test treats the screen finishing as the end of the save before it reads the backend.
        TestBackend.waitFor("the save", screen::isFinishing);

        JSONObject saved = TestBackend.get().getTrackers("tracker@mail.example").getJSONObject(0);
        assertEquals("Fido", saved.getString("name"));
        assertEquals("#E53935", saved.getString("pin_color"));
        assertFalse(saved.getString("photo").isEmpty());
        assertEquals(60, saved.getInt("update_frequency"));
        assertTrue(saved.getJSONObject("settings").getBoolean("speed_enabled"));
        assertTrue(saved.getJSONObject("settings").getBoolean("gps_enabled"));
        // The new name reaches the local tracker too, and the marker is still visible after the
        // save.
        assertEquals("Fido", service.getTrackerHandler().existingTracker(ID).getName());
        assertTrue(pin(map) != null);

        trax.getMainMapFragment().showTrackerSettings(ID);
        TestBackend.waitFor("the settings load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        screen = SettingsScreens.open(trax, TrackerSettingsActivity.class);
        // The reopened screen shows the saved name, which shows the edit was stored and reloaded.
        assertEquals("Fido", ((EditText) screen.findViewById(R.id.activity_tracker_settings_tracker_name_text)).getText().toString());
        // Delete asks for confirmation first, and its positive button confirms it.
        click(screen, R.id.activity_tracker_settings_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("the delete", screen::isFinishing);
        assertEquals(0, TestBackend.get().getTrackers("tracker@mail.example").length());
        // pin() returns null for a missing marker or a hidden one, so either outcome ends this
        // wait.
        TestBackend.waitFor("the pin to go", () -> pin(map) == null);
    }

    @Test
    public void addModeIsReachedFromAddTrackerOnlyPastThePurchaseCheck() throws Exception
    {
        // The device must exist on the backend with this pin for the add form to accept it.
        TestBackend.get().registerDevice("356000000000009", "4321");
        TraxActivity trax = SettingsScreens.mainScreen("adding@mail.example");
        ((NavigationView) trax.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tracker, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(trax, R.id.fragment_tracker_list_fab);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddTrackerActivity add = SettingsScreens.open(trax, AddTrackerActivity.class);
        ((EditText) add.findViewById(R.id.activity_add_tracker_device_id_input)).setText("356000000000009");
        ((EditText) add.findViewById(R.id.activity_add_tracker_device_pin_input)).setText("4321");
        // A valid id and pin move the add screen on to its subscription page, which the wait
        // detects by its key input appearing.
        shadowOf(add).clickMenuItem(R.id.action_save);
        TestBackend.waitFor("the subscription page", () -> add.findViewById(R.id.fragment_add_subscription_sub_input) != null);

        ((EditText) add.findViewById(R.id.fragment_add_subscription_sub_input)).setText("NOT-A-KEY");
        assertEquals(add.getString(R.string.dialog_add_subscription_failed_wrong_key_topic),
                SettingsScreens.alertAfter(add, () -> shadowOf(add).clickMenuItem(R.id.action_save)));
        assertEquals(null, shadowOf(add).getNextStartedActivity());
        assertEquals(0, TestBackend.get().getTrackers("adding@mail.example").length());
    }

    @Test
    public void updateFrequenciesFollowTheCapabilitiesAndALongOneWarns() throws Exception
    {
        TrackerSettingsActivity screen = settingsOf(SettingsScreens.mainScreen("frequency@mail.example"), ID + "5", null);
        // Offered frequencies in seconds, paired by index with capability values. 0 gets only 60;
        // 1 gets 10 and 30; 2 gets 300, 600 and 1800; 5 gets 60 and 120 on top of what 1 gets; 7
        // gets all seven.
        int[][] offered = {{60}, {10, 30}, {300, 600, 1800}, {10, 30, 60, 120}, {10, 30, 60, 120, 300, 600, 1800}};
        int[] capabilities = {0, 1, 2, 5, 7};
        for (int i = 0; i < capabilities.length; i++)
        {
            // A bare Tracker with only its capabilities set is enough for the method.
            Tracker tracker = new Tracker();
            tracker.setCapabilities(capabilities[i]);
            assertArrayEquals(offered[i], screen.availableUpdateFrequenciesForTracker(tracker));
        }
        // Seconds become text. 0 gives empty text, and values under a minute stay in seconds.
        // Larger values are cut down to whole units: 90 s is 1.5 min shown as 1 min, and 3660 s is
        // 61 min shown as 1 hour.
        assertEquals("", screen.getUpdateFreq(0));
        assertEquals("45 sec", screen.getUpdateFreq(45));
        assertEquals("1 min", screen.getUpdateFreq(90));
        assertEquals("1 hour", screen.getUpdateFreq(3660));

        click(screen, R.id.activity_tracker_settings_advance_settings_container);
        AlertDialog frequencies = (AlertDialog) ShadowDialog.getLatestDialog();
        // This device's dialog offers all seven values, and item 4 is 300 seconds.
        assertEquals(7, frequencies.getListView().getCount());
        frequencies.getListView().performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking 300 seconds opens a second dialog titled with the important string. The tooltip
        // then ends with the chosen value, 300 s shown as 5 min.
        TextView warning = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(screen.getString(R.string.important), warning.getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.activity_tracker_settings_tooltip)).getText().toString().endsWith(" 5 min"));
    }

    @Test
    public void storedAlertsAreShownThroughTheTrackersPresetNewestValuesFirstAndInPercent() throws Exception
    {
        // Battery on, speed off and GPS on. The screen's switches must open in exactly that state.
        MiscAlertSettings misc = new MiscAlertSettings();
        misc.setBatteryAlertsEnabled(true);
        misc.setSpeedAlertsEnabled(false);
        misc.setGpsSignalAlertEnabled(true);
        misc.setGeofenceAlertsEnabled(true);
        misc.setRealTimeTrackingEnabled(false);
        misc.setRealTimeTrackingRefreshRate(30f);
        TrackerSettingsActivity screen = settingsOf(SettingsScreens.mainScreen("preset@mail.example"), ID + "6", misc);
        assertTrue(((Switch) screen.findViewById(R.id.activity_tracker_settings_battery_warnings_switch)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.activity_tracker_settings_speed_alerts_switch)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.activity_tracker_settings_lost_gps_alert_switch)).isChecked());

        // The stored alerts were at 0.2, 0.05 and 0.5. The options list shows them as 50%, 20% and
        // 5%, with only the 0.5 one off.
        click(screen, R.id.activity_tracker_settings_battery_warnings_options_button);
        TrackerSettingsBatteryAlertsActivity battery = SettingsScreens.open(screen, TrackerSettingsBatteryAlertsActivity.class);
        ListView rows = (ListView) battery.findViewById(R.id.settings_listview);
        String[] percent = {"50%", "20%", "5%"};
        boolean[] enabled = {false, true, true};
        for (int i = 0; i < 3; i++)
        {
            assertEquals(percent[i], ((TextView) rows.getChildAt(i).findViewById(R.id.settings_battery_alerts_row_descr)).getText().toString());
            assertEquals(enabled[i], ((CheckBox) rows.getChildAt(i).findViewById(R.id.settings_battery_alerts_row_checkbox)).isChecked());
        }
    }

    @Test
    public void aNewTrackerCannotBeSavedBeforeItHasAName() throws Exception
    {
        SettingsScreens.mainScreen("unnamed@mail.example");
        // as AddTrackerActivity opens it once the device is accepted
        Intent intent = new Intent().putExtra(TrackerSettingsActivity.KEY_TRACKER_ID, ID + "7").putExtra(TrackerSettingsActivity.KEY_TRACKER_PIN, "1234")
                .putExtra(TrackerSettingsActivity.KEY_ADD_TRACKER_MODE, TrackerSettingsActivity.MODE_ADD_DEVICE_TRACKER);
        // Built straight from an add-mode intent. Idling lets the toolbar menu be set up before
        // the save item is read.
        TrackerSettingsActivity screen = Robolectric.buildActivity(TrackerSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem save = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
        // With no name, save is disabled. Typing a name enables it with no other step.
        assertFalse(save.isEnabled());
        ((EditText) screen.findViewById(R.id.activity_tracker_settings_tracker_name_text)).setText("Rex");
        assertTrue(save.isEnabled());
    }

    /** Tracker settings of a device on a new account, opened from the map; with misc settings, the device first gets stored alerts through an update. */
    static TrackerSettingsActivity settingsOf(TraxActivity trax, String trackerId, MiscAlertSettings misc) throws Exception
    {
        TraxService service = ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
        Tracker tracker = SettingsScreens.addDevice(service, trackerId);
        // Without misc settings, the device opens with whatever addDevice stored.
        if (misc != null)
        {
            // Sets pending misc alerts and three battery alerts, then sends them with
            // updateTracker. The callback's first argument is success, and the wait needs it to be
            // true.
            tracker.setTempMiscAlertSettings(misc);
            tracker.setBatteryAlertSettings(Arrays.asList(new BatteryAlertSettings(null, true, "Low", 0.2f, null),
                    new BatteryAlertSettings(null, true, "Critically low", 0.05f, null), new BatteryAlertSettings(null, false, "Half full", 0.5f, null)));
            final boolean[] updated = {false};
            service.getTrackerHandler().updateTracker(tracker, (success, error, message) -> updated[0] = success);
            TestBackend.waitFor("the update", () -> updated[0]);
        }
        trax.getMainMapFragment().showTrackerSettings(trackerId);
        TestBackend.waitFor("the settings load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        return SettingsScreens.open(trax, TrackerSettingsActivity.class);
    }

    static void click(android.app.Activity screen, int id)
    {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GoogleMap map(TraxActivity trax) throws Exception
    {
        // The map arrives by callback, so the holder array is filled there and polled. The MapView
        // is the first child of the map container.
        final GoogleMap[] map = {null};
        ((MapView) ((ViewGroup) trax.findViewById(R.id.activity_trax_main_map_background_container)).getChildAt(0)).getMapAsync(m -> map[0] = m);
        TestBackend.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    static Marker pin(GoogleMap map)
    {
        // Returns the first visible marker titled with the class ID, whatever tracker id a test
        // added. A hidden marker counts as no pin.
        for (Marker marker : map.getMarkers())
        {
            if (ID.equals(marker.getTitle()) && marker.isVisible())
            {
                return marker;
            }
        }
        return null;
    }
}
