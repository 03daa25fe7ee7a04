/*
 * Robolectric tests of the tracker history screen. Each test adds a device through
 * SettingsScreens, opens its history from the main screen and reads the GoogleMap held by the
 * screen's MapView to count markers and polyline points. Tapping an hour in the side index, or
 * calling the map fragment's setPlacesOfInterestWithTimeFrame, narrows the pins. Clicking a marker
 * opens a bottom drawer, and its time text is compared with the place the marker stands for.
 * Marker titles are read as indexes into getPlacesOfInterest, where entry 0 is the newest place.
 */
package com.pellenex.trax.settings.tracker.history;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.tracker.PointOfInterest;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.settings.tracker.data.PlaceOfInterest;
import com.pellenex.trax.settings.SettingsScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerHistoryActivityTest
{
    /**
     * The second test appends "1" to this id so it works on a separate device that has had no
     * statuses fed, which is why its map starts with a single pin.
     */
    static final String ID = "356000000000003";

    @Test
    public void thePointsAreShownAsPinsAndALineFilteredByHourAndAPinOpensItsDrawer() throws Exception
    {
        TraxActivity trax = SettingsScreens.mainScreen("history@mail.example");
        TraxService service = ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
        SettingsScreens.addDevice(service, ID);
        TestBackend.get().feedStatus(ID, 59.92, 10.76, 0.7, 30);
        TestBackend.get().feedStatus(ID, 59.93, 10.77, 0.6, 40);
        TrackerHistoryActivity history = SettingsScreens.open(SettingsScreens.historyOf(trax, ID), TrackerHistoryActivity.class);
        GoogleMap map = map(history);
        // Three pins are expected: the one point the device has after being added (the second test
        // sees exactly one pin from that alone), plus the two fed statuses. The line joins all
        // three.
        TestBackend.waitFor("the pins", () -> map.getMarkers().size() == 3);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        ViewGroup index = (ViewGroup) history.findViewById(R.id.history_side_index);
        // Child 1 of the side index is used as an hour label. After the tap, its text must be the
        // newest place's hour padded to two digits, so a 9 o'clock point reads 09.
        TextView hour = (TextView) index.getChildAt(1);
        // The press goes to the hour label and the release goes to the index container, both at
        // coordinate 0,0.
        hour.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Calendar newest = Calendar.getInstance();
        newest.setTime(history.getPlacesOfInterest().get(0).getTimeStamp());
        assertEquals(String.format(Locale.ROOT, "%02d", newest.get(Calendar.HOUR_OF_DAY)), hour.getText().toString());
        // The statuses were fed moments apart, so filtering on the newest hour is expected to keep
        // all three pins.
        TestBackend.waitFor("the filtered pins", () -> map.getMarkers().size() == 3);

        Marker pin = map.getMarkers().get(1);
        map.performMarkerClick(pin);
        // Runs the main looper's queued work for 100 ms of simulated time so the drawer can be
        // attached before the test polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestBackend.waitFor("the pin's drawer", () -> history.findViewById(R.id.fragment_bottom_drawer_poi_time_text) != null);
        // The clicked pin's title is parsed as an index into the screen's places, so the drawer is
        // checked against that exact place, formatted to the minute in the default locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(history.getPlacesOfInterest().get(Integer.parseInt(pin.getTitle())).getTimeStamp());
        assertEquals(time, ((TextView) history.findViewById(R.id.fragment_bottom_drawer_poi_time_text)).getText().toString());
        assertTrue(history.findViewById(R.id.bottombar_view_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anHourShowsItsPinsOfTheLastDayOnlyAndEachPinOpensItsOwnPlace() throws Exception
    {
        TraxActivity trax = SettingsScreens.mainScreen("hours@mail.example");
        SettingsScreens.addDevice(((WTSApplication) RuntimeEnvironment.getApplication()).getService(), ID + "1");
        TrackerHistoryActivity history = SettingsScreens.open(SettingsScreens.historyOf(trax, ID + "1"), TrackerHistoryActivity.class);
        GoogleMap map = map(history);
        TestBackend.waitFor("the history", () -> history.getPlacesOfInterest() != null && map.getMarkers().size() == 1);
        // newest first, as the screen holds them, but one older than a day sits between
        List<PlaceOfInterest> places = Arrays.asList(place(2024, 10, 12), place(2024, 9, 6), place(2024, 10, 11));
        // Drives the map fragment directly, so the hour filter is tested without the side index.
        TrackerHistoryMapFragment pins = history.getMapFragment();

        // Hour -1 applies no hour filter, so all three places become pins.
        pins.setPlacesOfInterestWithTimeFrame(places, -1);
        assertEquals(3, map.getMarkers().size());
        // Hour 6 matches only the place on day 9. That place is 30 hours older than the newest one
        // (day 10, 12:30), so it is dropped and no pin remains.
        pins.setPlacesOfInterestWithTimeFrame(places, 6);
        assertEquals(0, map.getMarkers().size());
        // Hour 11 matches the place at 11:30 on day 10, one hour before the newest, which gives
        // exactly one pin.
        pins.setPlacesOfInterestWithTimeFrame(places, 11);
        assertEquals(1, map.getMarkers().size());
        map.performMarkerClick(map.getMarkers().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestBackend.waitFor("the pin's drawer", () -> history.findViewById(R.id.fragment_bottom_drawer_poi_time_text) != null);
        // The single pin stands for list entry 2, not entry 0, so this text shows that the pin
        // opens its own place.
        assertEquals("2024-05-10 11:30", ((TextView) history.findViewById(R.id.fragment_bottom_drawer_poi_time_text)).getText().toString());
    }

    static PlaceOfInterest place(int year, int day, int hour)
    {
        // The month is fixed to May and the minute to 30, so an hour argument of 11 yields an
        // 11:30 timestamp in the default time zone.
        Calendar time = new GregorianCalendar(year, Calendar.MAY, day, hour, 30);
        // Coordinates are derived from the day and hour so each place sits on its own spot. For
        // example, day 10 and hour 12 give 60.0, 10.82.
        return new PlaceOfInterest(new PointOfInterest(59.9 + day / 100.0, 10.7 + hour / 100.0, time.getTimeInMillis(), 0));
    }

    static GoogleMap map(TrackerHistoryActivity history) throws Exception
    {
        // A one-element array lets the asynchronous callback lambda hand the map back to this
        // method.
        final GoogleMap[] map = {null};
        // The MapView is reached as the first child of the first child of the map content view.
        ViewGroup content = (ViewGroup) ((ViewGroup) history.findViewById(R.id.tracker_history_map_content)).getChildAt(0);
        ((MapView) content.getChildAt(0)).getMapAsync(m -> map[0] = m);
        // Polls until getMapAsync's callback has stored the map.
        TestBackend.waitFor("the history map", () -> map[0] != null);
        return map[0];
    }
}
