package com.pellenex.trax.core.service;

import android.content.SharedPreferences;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.StatusHandler;
import com.pellenex.trax.core.tools.TraxAudioHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the service: the connection is one static socket shared by every service of the
 * sandbox, so a test that follows the status from the start closes it first.
 */
final class TestService
{
    private TestService()
    {
    }

    static WTSApplication app()
    {
        return (WTSApplication)RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs()
    {
        return app().getSharedPreferences("TraxSettings", 0);
    }

    /** The app's service, its shared socket closed. */
    static TraxService fresh() throws Exception
    {
        TestBackend.get();
        TraxService service = app().getService();
        close(service);
        return service;
    }

    /** A new start of the service on the stored data, as WTSApplication starts it. */
    static TraxService start()
    {
        TraxService service = new TraxService(app(), app());
        service.onCreate();
        return service;
    }

    static void close(final TraxService service) throws Exception
    {
        service.disconnectService();
        TestBackend.waitFor("the socket to close", () -> !service.getConnection().isOpen());
    }

    /** Adds a tracker device to the logged-in account through the app, as TrackerSettingsActivity does. */
    static void addTracker(TraxService service, String trackerId, String name) throws Exception
    {
        TestBackend.get().registerDevice(trackerId, "1234");
        final boolean[] added = {false};
        Tracker tracker = new Tracker();
        tracker.setTrackerID(trackerId);
        tracker.setName(name);
        tracker.setBatteryAlertSettings(new ArrayList<BatteryAlertSettings>());
        tracker.setSpeedAlertSettings(new ArrayList<SpeedAlertSettings>());
        service.getTrackerHandler().registerTracker(tracker, "1234", (success, error, serverMessage) -> added[0] = success);
        TestBackend.waitFor("the tracker " + trackerId, () -> added[0]);
    }

    /** Lets Robolectric's MediaPlayer play the app's sounds, as a device decodes them. */
    static void sounds()
    {
        for (String name : TraxAudioHelper.getPlayList())
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), TraxAudioHelper.getAudioUri(app(), name)), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /** The methods the stand-in has received since the mark (a size of its request log). */
    static List<String> methods(int mark) throws Exception
    {
        List<String> methods = new ArrayList<>();
        List<JSONObject> received = TestBackend.get().getReceived();
        for (JSONObject request : received.subList(mark, received.size()))
        {
            methods.add(request.optString("method"));
        }
        return methods;
    }

    /** The statuses the service reports from now on, the current one first. */
    static List<Integer> statuses(TraxService service)
    {
        final List<Integer> statuses = new ArrayList<>();
        service.getStatusHandler().registerObserver(new StatusHandler.StatusObserver()
        {
            @Override
            public void didChangeStatus(int newStatus)
            {
                statuses.add(newStatus);
            }

            @Override
            public void initialStatus(int newStatus)
            {
                statuses.add(newStatus);
            }
        });
        return statuses;
    }
}
