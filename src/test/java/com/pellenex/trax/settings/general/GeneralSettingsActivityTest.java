/*
 * Changes the general settings as a user does: it turns off battery alerts, picks the Bell sound,
 * flips location reporting, switches the map to satellite and saves. It then checks the server's
 * stored settings and the map type of the main screen's map. Last, it checks that a fresh
 * TraxService loading the account reads the same values back.
 */
package com.pellenex.trax.settings.general;

import android.support.v7.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.AccountSettings;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.TraxAudioHelper;
import com.pellenex.trax.settings.SettingsScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest
{
    @Test
    public void alertsSoundsAndLocationAreSavedReadBackOnTheNextStartAndTheMapTypeReachesTheMap() throws Exception
    {
        WTSApplication app = (WTSApplication) RuntimeEnvironment.getApplication();
        TraxActivity trax = SettingsScreens.mainScreen("general@mail.example");
        ((NavigationView) trax.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        GeneralSettingsActivity screen = SettingsScreens.open(trax, GeneralSettingsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.general_settings_listview);
        // Read before the row 6 tap flips it, because the final check compares against its
        // negation.
        boolean reporting = AccountSettings.isSendUserLocationEnabled();

        // battery row (1): switch off, open it, choose "Bell" in the sound picker (played as a preview)
        list.getChildAt(1).findViewById(R.id.general_settings_alert_row_checkbox_holder).performClick();
        list.getChildAt(1).findViewById(R.id.general_settings_alert_row_alert_top_holder).performClick();
        // The tap opens the row; populateItems lays the list out again so the sound holder view
        // can be found.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.general_settings_alert_sound_holder).performClick();
        // The shadow media player needs media info for the Bell data source, here 500 ms long,
        // before the preview can play. The listener records each player created after this point.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TraxAudioHelper.getAudioUri(app, "Bell")), new ShadowMediaPlayer.MediaInfo(500, 0));
        final List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, TraxAudioHelper.getPlayList().indexOf("Bell"), 0);
        // The first player created is the preview, and it must be playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        picker.dismiss();
        // location reporting (row 6) and the satellite map
        list.getChildAt(6).findViewById(R.id.general_settings_basic_checkbox_row_checkbox_holder).performClick();
        screen.findViewById(R.id.general_settings_sattelite_toggle_button).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Waiting until the screen finishes lets the save complete before the server's settings
        // are read.
        TestBackend.waitFor("the save", screen::isFinishing);

        JSONObject settings = TestBackend.get().getSettings("general@mail.example");
        assertFalse(settings.getBoolean("battery_alert"));
        assertEquals("Bell", settings.getString("battery_alert_sound"));
        final GoogleMap[] map = {null};
        ((MapView) ((ViewGroup) trax.findViewById(R.id.activity_trax_main_map_background_container)).getChildAt(0)).getMapAsync(m -> map[0] = m);
        // getMapAsync hands the map over in a callback, so the test waits for it before checking
        // that the satellite choice reached it.
        TestBackend.waitFor("the map", () -> map[0] != null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());

        // the next start: a new service logs in with the stored token and loads the account
        final TraxService next = new TraxService(app, app);
        next.onCreate();
        next.connectService();
        TestBackend.waitFor("the next start", () -> next.getAccountHandler().getAccountSettings().isLoaded());
        AccountSettings loaded = next.getAccountHandler().getAccountSettings();
        assertFalse(loaded.isBatteryAlertsEnabled());
        assertEquals("Bell", loaded.getBatteryAlertSound());
        // Speed alerts were not touched and stay enabled.
        assertTrue(loaded.isSpeedAlertsEnabled());
        // isSendUserLocationEnabled is static and read after the new service loaded; it must equal
        // the flipped value.
        assertEquals(!reporting, AccountSettings.isSendUserLocationEnabled());
        // onDestroy pairs with the onCreate above for this extra service.
        next.onDestroy();
    }
}
