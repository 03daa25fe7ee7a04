/*
 * Checks the battery and speed alert sub-screens of tracker settings: how edits there travel back
 * as preset JSON in a result intent, are sent with the tracker on save, and are kept in the local
 * database. The first test opens each sub-screen from tracker settings and edits rows. It then
 * presses back and hands the result to the settings screen through SettingsScreens.returnResult
 * before saving. The other two tests build a sub-screen straight from the first preset in the
 * preset_template.json asset. They read the TrackerPreset parsed back from the result intent,
 * covering speed units per locale and row recycling in the battery list.
 */
package com.pellenex.trax.settings.tracker;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.DaoMaster;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.settings.SettingsScreens;
import com.pellenex.trax.settings.tracker.dictionary.BatteryAlert;
import com.pellenex.trax.settings.tracker.dictionary.SpeedAlert;
import com.pellenex.trax.settings.tracker.dictionary.TrackerPreset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import static com.pellenex.trax.settings.tracker.TrackerSettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsSpeedAlertsActivityTest
{
    static final String ID = "356000000000002";

    @Test
    public void batteryAndSpeedAlertsAreAddedChangedRemovedKeptAndSentWithTheTracker() throws Exception
    {
        TraxActivity trax = SettingsScreens.mainScreen("alerts@mail.example");
        TraxService service = ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
        SettingsScreens.addDevice(service, ID);
        trax.getMainMapFragment().showTrackerSettings(ID);
        TestBackend.waitFor("the settings load", () -> shadowOf(trax).peekNextStartedActivity() != null);
        TrackerSettingsActivity settings = SettingsScreens.open(trax, TrackerSettingsActivity.class);

        click(settings, R.id.activity_tracker_settings_battery_warnings_options_button);
        TrackerSettingsBatteryAlertsActivity battery = SettingsScreens.open(settings, TrackerSettingsBatteryAlertsActivity.class);
        ListView batteryList = (ListView) battery.findViewById(R.id.settings_listview);
        // Clicking the first battery row switches that alert. It is sent as the first battery
        // alert, at level 0.5 and enabled.
        batteryList.performItemClick(batteryList.getChildAt(0), 0, 0);
        battery.onBackPressed();
        // Back ends the sub-screen with its preset as the result. returnResult hands it to the
        // settings screen before the next sub-screen opens, so both edits reach the save.
        SettingsScreens.returnResult(battery, settings);

        click(settings, R.id.activity_tracker_settings_speed_alerts_options_button);
        TrackerSettingsSpeedAlertsActivity speed = SettingsScreens.open(settings, TrackerSettingsSpeedAlertsActivity.class);
        ListView speedList = (ListView) speed.findViewById(R.id.settings_listview);
        // After the add, populating the list makes the new row reachable as index 3, behind the
        // three rows already there.
        speed.findViewById(R.id.settings_add_button_holder).performClick();
        shadowOf(speedList).populateItems();
        ((EditText) speedList.getChildAt(3).findViewById(R.id.settings_speed_alert_label_edittext)).setText("School");
        ((SeekBar) speedList.getChildAt(3).findViewById(R.id.settings_speed_alert_seekbar)).setProgress(25);
        // Long-pressing row 2 asks to remove it. Confirming leaves three alerts, with the new
        // School row moved up to index 2.
        speedList.getChildAt(2).findViewById(R.id.settings_speed_alert_top_holder).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        speed.onBackPressed();
        SettingsScreens.returnResult(speed, settings);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        TestBackend.waitFor("the save", settings::isFinishing);

        JSONObject sent = TestBackend.get().getTrackers("alerts@mail.example").getJSONObject(0).getJSONObject("settings");
        JSONArray batteryAlerts = sent.getJSONArray("battery");
        // Four battery alerts are sent. The first is at level 0.5 and enabled after the row click.
        assertEquals(4, batteryAlerts.length());
        assertEquals(0.5, batteryAlerts.getJSONObject(0).getDouble("battery_level"), 1e-6);
        assertTrue(batteryAlerts.getJSONObject(0).getBoolean("enabled"));
        JSONArray speedAlerts = sent.getJSONArray("speed");
        assertEquals(3, speedAlerts.length());
        assertEquals("School", speedAlerts.getJSONObject(2).getString("label"));
        // Progress 25 was sent as a limit of 30 miles an hour converted to kilometres: 30 ×
        // 1.609344 ≈ 48.28.
        assertEquals(30 * 1.609344, speedAlerts.getJSONObject(2).getDouble("speed_limit"), 1e-3);

        // kept: the tracker's stored rows, as a reload of the tracker reads them
        DaoSession db = new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "TraxDB", null).getReadableDb()).newSession();
        Tracker stored = db.getTrackerDao().queryBuilder().where(com.pellenex.trax.core.data.model.TrackerDao.Properties.TrackerID.eq(ID)).unique();
        List<SpeedAlertSettings> kept = stored.getSpeedAlertSettings();
        assertEquals(3, kept.size());
        assertEquals(4, stored.getBatteryAlertSettings().size());
        assertTrue(stored.getMiscAlertSettings().getBatteryAlertsEnabled());
        // Closes this separate connection to the database.
        db.getDatabase().close();
    }

    @Test
    public void oneSliderStepMovesTheStoredSpeedByOneStepInKilometresAndInMiles() throws Exception
    {
        TestBackend.get(); // before any connection class loads: the app reads the stand-in's URL once
        InputStream template = RuntimeEnvironment.getApplication().getAssets().open("preset_template.json");
        // The \A delimiter makes the Scanner return the whole asset as one token. The first
        // element of the JSON array is the preset handed to the screen.
        String preset = new JSONArray(new Scanner(template, "UTF-8").useDelimiter("\\A").next()).getJSONObject(0).toString();
        Locale[] locales = {Locale.GERMANY, Locale.US};
        // Raising the first slider by 5 gives 135 under the German locale and 85 mph under the US
        // one. Both are stored in kilometres an hour, hence 85 × 1.609344 ≈ 136.79.
        double[] expected = {135, 85 * 1.609344};
        for (int i = 0; i < locales.length; i++)
        {
            // The default locale is set before each screen is built, so each run picks up its own
            // unit.
            Locale.setDefault(locales[i]);
            TrackerSettingsSpeedAlertsActivity screen = Robolectric.buildActivity(TrackerSettingsSpeedAlertsActivity.class,
                    new Intent().putExtra(TrackerSettingsActivity.KEY_PRESET_DATA, preset)).setup().get();
            SeekBar slider = (SeekBar) ((ListView) screen.findViewById(R.id.settings_listview)).getChildAt(0).findViewById(R.id.settings_speed_alert_seekbar);
            slider.setProgress(slider.getProgress() + 5);
            screen.onBackPressed();
            // The preset comes back as a string extra in the result intent that back set.
            List<SpeedAlert> alerts = new TrackerPreset(shadowOf(screen).getResultIntent().getStringExtra(TrackerSettingsActivity.KEY_PRESET_DATA)).getSpeedAlerts().getSpeedAlerts();
            assertEquals(locales[i].toString(), expected[i], alerts.get(0).getSpeed(), 1e-6);
        }
    }

    @Test
    public void aRecycledBatteryRowLeavesTheAlertItShowedBefore() throws Exception
    {
        TestBackend.get(); // before any connection class loads: the app reads the stand-in's URL once
        InputStream template = RuntimeEnvironment.getApplication().getAssets().open("preset_template.json");
        String preset = new JSONArray(new Scanner(template, "UTF-8").useDelimiter("\\A").next()).getJSONObject(0).toString();
        TrackerSettingsBatteryAlertsActivity screen = Robolectric.buildActivity(TrackerSettingsBatteryAlertsActivity.class,
                new Intent().putExtra(TrackerSettingsActivity.KEY_PRESET_DATA, preset)).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.settings_listview);
        rows.getAdapter().getView(1, rows.getChildAt(0), rows); // the "Half full" (off) row reused for "Low" (on), as on scrolling
        screen.onBackPressed();
        List<BatteryAlert> alerts = new TrackerPreset(shadowOf(screen).getResultIntent().getStringExtra(TrackerSettingsActivity.KEY_PRESET_DATA)).getBatteryAlerts().getDictionaries();
        // The first alert, "Half full", must still be off. Binding position 1 into the reused view
        // must not write its on state back into the alert the view showed before.
        assertFalse(alerts.get(0).isEnabled());
    }
}
