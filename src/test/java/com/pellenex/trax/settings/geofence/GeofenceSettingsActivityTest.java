/*
 * Drives the geofence settings screen under Robolectric against a local test backend and checks
 * what the screen sends and stores. Most tests sign in through SettingsScreens. They open the
 * screen either from the main map fragment's geofence settings call or directly with drawn points
 * in the intent, change views, save from the menu, and then poll TestBackend until the server-side
 * JSON shows the change. The static helpers pickTime and click idle the main looper after each UI
 * action, so posted callbacks and dialogs exist before the next step reads them. Schedules use
 * weekday bit flags, where the full week is 127, and times in minutes after midnight.
 */
package com.pellenex.trax.settings.geofence;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.main.MainScreen;
import com.pellenex.trax.settings.SettingsScreens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceSettingsActivityTest
{
    /**
     * Device id added through the service. The second test registers it on the backend with pin
     * 1234 instead. ID + "1" in the first test is a second, separate device.
     */
    static final String ID = "356000000000004";
    /**
     * Three coordinate pairs as a JSON array, the form taken by both the KeyPoints extra and
     * MainScreen.addGeofence. The saved geofence keeps all 3 points.
     */
    static final String POINTS = "[[59.91,10.75],[59.92,10.75],[59.92,10.76]]";

    @Test
    public void aDrawnGeofenceIsCreatedWithItsScheduleEditedAndDeleted() throws Exception
    {
        // The service comes from the application so devices can be added and removed through its
        // handlers while the screens are open.
        TraxActivity trax = SettingsScreens.mainScreen("geofence@mail.example");
        TraxService service = ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
        // The schedule's tracker list needs a stored tracker, so the device is added before the
        // screen opens. It becomes the first row of that list.
        SettingsScreens.addDevice(service, ID);
        // what the map's drawing tools hand over for three drawn points
        trax.startActivity(new Intent(trax, GeofenceSettingsActivity.class).putExtra(GeofenceSettingsActivity.KeyPoints, POINTS));
        // Takes the screen the main activity just started as a live activity, so the views below
        // belong to the new-geofence form.
        GeofenceSettingsActivity screen = SettingsScreens.open(trax, GeofenceSettingsActivity.class);
        ((EditText) screen.findViewById(R.id.activity_geofence_settings_geofence_name)).setText("Home");
        ((ToggleButton) ((ViewGroup) screen.findViewById(R.id.activity_geofence_schedule_days_holder)).getChildAt(0)).setChecked(false);
        ((Switch) screen.findViewById(R.id.activity_geofence_schedule_all_day_switch)).setChecked(false);
        // 8:00 is stored as 8 × 60 = 480 minutes.
        pickTime(screen, R.id.activity_geofence_schedule_start_time_container, 8, 0);
        // 17:30 becomes 17 × 60 + 30 = 1050. The stop picker is titled with the screen's all-day
        // stop time text, and the assertion checks that title.
        assertEquals(screen.getString(R.string.activity_geofence_settings_schedule_all_day_stop_time_text),
                pickTime(screen, R.id.activity_geofence_schedule_stop_time_container, 17, 30));
        ((Switch) screen.findViewById(R.id.activity_geofence_schedule_alert_entry_switch)).setChecked(false);
        ((Switch) screen.findViewById(R.id.activity_geofence_schedule_alerts_for_trackers_switch)).setChecked(false);
        // Turning the all-trackers switch off is what makes the per-tracker list visible. Its
        // first row is the tracker added above.
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.activity_geofence_schedule_alerts_for_trackers_list);
        assertEquals(View.VISIBLE, rows.getVisibility());
        ((Switch) rows.getChildAt(0).findViewById(R.id.geofence_settings_tracker_list_row_switch)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // The wait needs both one geofence and one schedule on it before the checks below read
        // them.
        TestBackend.waitFor("the schedule", () -> TestBackend.get().getGeofences("geofence@mail.example").length() == 1
                && TestBackend.get().getGeofences("geofence@mail.example").getJSONObject(0).getJSONArray("schedules").length() == 1);

        JSONObject geofence = TestBackend.get().getGeofences("geofence@mail.example").getJSONObject(0);
        assertEquals("Home", geofence.getString("name"));
        assertEquals(3, geofence.getJSONArray("points").length());
        JSONObject schedule = geofence.getJSONArray("schedules").getJSONObject(0);
        // Unchecking the first day button clears the 64 flag from the full week of 127, which
        // leaves 63.
        assertEquals(63, schedule.getInt("weekdays"));
        // Start and end are the picked times in minutes: 480 and 1050.
        assertEquals(480, schedule.getInt("start_time"));
        assertEquals(1050, schedule.getInt("end_time"));
        assertFalse(schedule.getBoolean("all_day"));
        // Entry alerts were switched off and exit alerts left as they were, giving 0 and 1.
        // all_trackers is 0, and the only named tracker is the row that was switched on.
        assertEquals(0, schedule.getInt("notify_entry"));
        assertEquals(1, schedule.getInt("notify_exit"));
        assertEquals(0, schedule.getInt("all_trackers"));
        assertEquals(ID, schedule.getJSONArray("trackers").getString(0));

        // edit, from the geofence list's settings button; a tracker comes and goes meanwhile
        long geofenceId = geofence.getLong("geofence_id");
        // Reopening goes through the map fragment. The wait polls until it has started the
        // settings screen.
        trax.getMainMapFragment().showGeofenceSettings(geofenceId);
        TestBackend.waitFor("the schedule load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        GeofenceSettingsActivity edit = SettingsScreens.open(trax, GeofenceSettingsActivity.class);
        // The loaded schedule fills the form again: all-day stays off and the saved tracker's row
        // is on.
        assertFalse(((Switch) edit.findViewById(R.id.activity_geofence_schedule_all_day_switch)).isChecked());
        assertTrue(((Switch) ((ViewGroup) edit.findViewById(R.id.activity_geofence_schedule_alerts_for_trackers_list)).getChildAt(0)
                .findViewById(R.id.geofence_settings_tracker_list_row_switch)).isChecked());
        // A second device is added and then removed while the edit screen is open. The removal
        // callback's first argument is its success flag, and the wait needs it to be true. The
        // save below must still go through afterwards.
        SettingsScreens.addDevice(service, ID + "1");
        final boolean[] removed = {false};
        service.getTrackerHandler().removeTracker(service.getTrackerHandler().existingTracker(ID + "1"), (s, e, m) -> removed[0] = s);
        TestBackend.waitFor("the tracker to go", () -> removed[0]);
        ((EditText) edit.findViewById(R.id.activity_geofence_settings_geofence_name)).setText("Home 2");
        // The colour picker is a fragment found by its tag. Clicking list item 2 selects the
        // colour the server later reports as color_hex_2.
        click(edit, R.id.activity_geofence_settings_color_picker);
        DialogFragment picker = (DialogFragment) edit.getFragmentManager().findFragmentByTag("colorPicker");
        ((ListView) picker.getView().findViewById(R.id.color_picker_listview)).performItemClick(null, 2, 2);
        click(edit, R.id.activity_geofence_settings_profile_image_container);
        SettingsScreens.pickPhoto(edit, true);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The wait keys on the new name. Colour and photo are then read from the geofence fetched
        // afterwards.
        TestBackend.waitFor("the edit", () -> "Home 2".equals(TestBackend.get().getGeofences("geofence@mail.example").getJSONObject(0).getString("name")));
        geofence = TestBackend.get().getGeofences("geofence@mail.example").getJSONObject(0);
        assertEquals(screen.getString(R.string.color_hex_2), geofence.getString("color"));
        assertFalse(geofence.getString("photo").isEmpty());

        trax.getMainMapFragment().showGeofenceSettings(geofenceId);
        TestBackend.waitFor("the schedule load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        GeofenceSettingsActivity delete = SettingsScreens.open(trax, GeofenceSettingsActivity.class);
        // Delete asks for confirmation, and the positive button of the latest AlertDialog confirms
        // it.
        click(delete, R.id.activity_geofence_settings_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the server copy and the local copy must go. existingGeofence returns null once the
        // handler has dropped it.
        TestBackend.waitFor("the delete", () -> TestBackend.get().getGeofences("geofence@mail.example").length() == 0);
        TestBackend.waitFor("the local delete", () -> service.getGeofenceHandler().existingGeofence(geofenceId) == null);
    }

    /** A schedule naming a tracker that this phone has not stored yet still loads, without that tracker. */
    @Test
    public void aScheduleNamingATrackerNotStoredHereStillLoads() throws Exception
    {
        TraxActivity trax = SettingsScreens.mainScreen("elsewhere@mail.example");
        // The geofence is created on this account first so its id can be named in the backend
        // actions below.
        Geofence home = MainScreen.addGeofence("Home", "poly", POINTS, 0f);
        // the tracker is added, and put in the schedule, from another phone
        TestBackend.get().registerDevice(ID, "1234");
        // The backend action adds the tracker to the account without the app's tracker handler
        // storing it.
        TestBackend.get().act("elsewhere@mail.example", "trackers_add_full", new JSONObject().put("tracker_id", ID).put("pin", "1234"));
        // 127 sets all seven day flags. all_trackers 0 with one named tracker ties the schedule to
        // that tracker alone.
        JSONObject schedule = new JSONObject().put("weekdays", 127).put("all_trackers", 0).put("trackers", new JSONArray().put(ID));
        TestBackend.get().act("elsewhere@mail.example", "geofences_update_schedules",
                new JSONObject().put("geofence_id", home.getGeofenceID()).put("schedules", new JSONArray().put(schedule)));
        trax.getMainMapFragment().showGeofenceSettings(home.getGeofenceID());
        TestBackend.waitFor("the schedule load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        // After the load, the local geofence holds the one schedule, but the tracker link that
        // could not be matched is left out.
        Geofence stored = MainScreen.service().getGeofenceHandler().existingGeofence(home.getGeofenceID());
        assertEquals(1, stored.getGeofenceSchedules().size());
        assertTrue(stored.getGeofenceSchedules().get(0).getTrackerGeofenceSchedules().isEmpty());
    }

    @Test
    public void theDayFlagsFollowTheLocalesWeekAndTheTimesMustRunForwardWithinTheDay() throws Exception
    {
        // The default schedule covers all seven days. 96 decodes to Sunday and Monday, so those
        // two days hold the flags 64 and 32 between them.
        assertEquals(7, GeofenceSchedule.createDefaultSchedule().getWeeklyScheduleSet().size());
        assertEquals(new HashSet<>(Arrays.asList(Calendar.SUNDAY, Calendar.MONDAY)), GeofenceSchedule.weeklyScheduleBitsToSet(96));
        // Saturday and Friday give 3, so they hold the two lowest flags. 0 and 9 are not Calendar
        // day values and add nothing.
        assertEquals(3, GeofenceSchedule.weeklyScheduleSetToBits(new HashSet<>(Arrays.asList(Calendar.SATURDAY, Calendar.FRIDAY, 0, 9))));

        TestBackend.get(); // before any connection class loads: the app reads the stand-in's URL once
        // German weeks start on Monday, so the first day button is Monday and the seventh is
        // Sunday. The assertion below checks this by subtracting exactly those two flags.
        Locale.setDefault(Locale.GERMANY);
        // Built straight from an intent carrying drawn points, because only the form's in-memory
        // schedule is checked here.
        GeofenceSettingsActivity screen = Robolectric.buildActivity(GeofenceSettingsActivity.class,
                new Intent().putExtra(GeofenceSettingsActivity.KeyPoints, POINTS)).setup().get();
        ViewGroup days = (ViewGroup) screen.findViewById(R.id.activity_geofence_schedule_days_holder);
        ((ToggleButton) days.getChildAt(0)).setChecked(false);
        ((ToggleButton) days.getChildAt(6)).setChecked(false);
        // The form holds one schedule. Taking the Monday and Sunday flags from 127 leaves the five
        // other days.
        assertEquals(127 - GeofenceSchedule.DayOfWeekFlagMonday - GeofenceSchedule.DayOfWeekFlagSunday, (int) screen.schedules.get(0).getWeeklySchedule());

        ((Switch) screen.findViewById(R.id.activity_geofence_schedule_all_day_switch)).setChecked(false);
        // 22:00 is 22 × 60 = 1320 minutes.
        pickTime(screen, R.id.activity_geofence_schedule_start_time_container, 22, 0);
        // A 6:00 stop falls before the 22:00 start. The start description then becomes disabled,
        // while the start value stays at 1320.
        pickTime(screen, R.id.activity_geofence_schedule_stop_time_container, 6, 0);
        assertFalse(screen.findViewById(R.id.activity_geofence_schedule_start_time_description).isEnabled());
        assertEquals(1320, (int) screen.schedules.get(0).getMonitoringStart());
        // 23:59 comes after the start, and the stop description is enabled again.
        pickTime(screen, R.id.activity_geofence_schedule_stop_time_container, 23, 59);
        assertTrue(screen.findViewById(R.id.activity_geofence_schedule_stop_time_description).isEnabled());
    }

    @Test
    public void aRefusedSaveHidesTheLoader() throws Exception
    {
        TraxActivity trax = SettingsScreens.mainScreen("refused@mail.example");
        Geofence home = MainScreen.addGeofence("Home", "poly", POINTS, 0f);
        trax.getMainMapFragment().showGeofenceSettings(home.getGeofenceID());
        TestBackend.waitFor("the schedule load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        GeofenceSettingsActivity edit = SettingsScreens.open(trax, GeofenceSettingsActivity.class);
        // deleted on another phone meanwhile, so the server refuses the update
        TestBackend.get().act("refused@mail.example", "geofences_delete", new JSONObject().put("geofence_id", home.getGeofenceID()));
        // alertAfter runs the save and returns the alert shown afterwards. A non-null result means
        // the refusal reached the user.
        assertNotNull(SettingsScreens.alertAfter(edit, () -> shadowOf(edit).clickMenuItem(R.id.action_save)));
        // Every dialog shown in the test is checked, so no progress dialog may still be showing
        // after the refused save.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** Sets a time in the picker the container opens; returns the picker's title. */
    static String pickTime(GeofenceSettingsActivity screen, int container, int hour, int minute)
    {
        click(screen, container);
        // The latest dialog must be the time picker opened by the click. updateTime followed by
        // the positive button commits the value.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the screen's posted reaction to the new time before the caller checks the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(picker).getTitle().toString();
    }

    static void click(android.app.Activity screen, int id)
    {
        // Idles the main looper after the click, so handlers and dialogs posted by the click have
        // run before the caller looks.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
