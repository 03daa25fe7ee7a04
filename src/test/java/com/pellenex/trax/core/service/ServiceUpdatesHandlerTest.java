/*
 * Checks that pushes from the backend reach the service's handlers while an account is logged in.
 * A fed tracker status updates the stored tracker and reports the changed keys to a list observer.
 * A fed notification is stored, raises the unread count and plays a sound; marking it read reaches
 * the server and brings the count back to 0. A tracking_allowed push makes the service ask for the
 * status of the tracker named in the push's data. The service then logs in again after the server
 * drops the connection.
 */
package com.pellenex.trax.core.service;

import android.media.MediaPlayer;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.backend.BackendServer;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.handler.TrackerHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.pellenex.trax.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceUpdatesHandlerTest
{
    @Test
    public void aPushedTrackerStatusUpdatesTheTrackerAndReachesTheObservers() throws Exception
    {
        TraxService service = TestBackend.login("gus@mail.example");
        TestService.addTracker(service, "T5", "Max");
        final List<Set<String>> updates = new ArrayList<>();
        service.getTrackerHandler().registerListObserver(new TrackerHandler.TrackerListObserver()
        {
            public void willLoadTrackers() {}
            public void didLoadTrackers(List<Tracker> trackerList) {}
            public void didUpdateTracker(Tracker newTracker, Set<String> modifiedKeys) { updates.add(modifiedKeys); }
            public void didAddTracker(Tracker newTracker) {}
            public void willRemoveTracker(Tracker oldTracker) {}
        });

        // 52.5 and 0.75 are exact in float, so the getters below can be compared with a delta of
        // 0.
        TestBackend.get().feedStatus("T5", 52.5, 13.25, 0.75, 12);
        waitFor("the tracker update", () -> !updates.isEmpty());
        Tracker tracker = service.getTrackerHandler().existingTracker("T5");
        assertEquals(52.5f, tracker.getLatitude(), 0);
        assertEquals(0.75f, tracker.getBatteryLevel(), 0);
        // containsAll lets the update report more keys than these four, but none of the four may
        // be missing.
        assertTrue(updates.get(0).containsAll(Arrays.asList("latitude", "longitude", "speed", "battery_level")));
    }

    @Test
    public void aPushedNotificationIsStoredCountedAndPlayedAndMarkingItReadReachesTheServer() throws Exception
    {
        BackendServer server = TestBackend.get();
        TraxService service = TestBackend.login("hal@mail.example");
        TestService.addTracker(service, "T6", "Bea");
        TestService.sounds();
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so the test can check that the first one is
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        List<Long> added = new ArrayList<>();
        int[] unread = {-1};
        service.getNotificationHandler().registerListObserver(observer(added, unread));

        long id = server.feedNotification("hal@mail.example", "battery", "T6", "{\"battery_level_limit\":0.2}");
        // Both conditions are awaited, because adding the notification and counting it may be
        // reported at different times.
        waitFor("the notification", () -> added.contains(id) && unread[0] == 1);
        assertTrue(players.get(0).isPlaying());

        boolean[] done = {false};
        // The read update takes a list of ids, so the single id is wrapped in a one-element list.
        service.getNotificationHandler().updateNotificationToReadStatus(Collections.singletonList(id), (success, error, serverMessage) -> done[0] = success);
        waitFor("the read mark", () -> done[0]);
        assertEquals(0, unread[0]);
        // Index 0 is this notification, the only one fed to this account.
        assertTrue(server.getNotifications("hal@mail.example").getJSONObject(0).getBoolean("read"));
    }

    @Test
    public void aTrackingAllowedPushTakesTheTrackerIdFromItsDataAndARefusedStatusRequestLeavesTheReconnectWorking() throws Exception
    {
        BackendServer server = TestBackend.get();
        TestService.fresh();
        TestBackend.login("ida@mail.example");
        int mark = server.getReceived().size();
        // No tracker id is given to the feed, so the id can only come from cached_tracker_id in
        // the data.
        server.feedNotification("ida@mail.example", "tracking_allowed", null, "{\"cached_tracker_id\":\"P7\",\"cached_tracker_name\":\"Pat\"}");
        waitFor("the status request", () -> TestService.methods(mark).contains("trackers_get_status"));
        // methods lists the log from the mark on, so the request's index in the full log is mark
        // plus its position in that list.
        JSONObject request = server.getReceived().get(mark + TestService.methods(mark).indexOf("trackers_get_status"));
        assertEquals("P7", request.getJSONObject("data").getString("tracker_id"));

        // the stand-in refuses the status of a tracker it doesn't show this account (404)
        server.dropConnections("ida@mail.example");
        // The mark comes after the first login, so an observer_start after it, with the account
        // observed again, shows that the reconnect's login completed.
        waitFor("the new login", () -> TestService.methods(mark).contains("observer_start") && server.isObserving("ida@mail.example"));
    }

    /**
     * Builds an observer that records the id of each added notification and keeps the latest info
     * count, ignoring the action count.
     */
    private static NotificationHandler.NotificationCountObserver observer(final List<Long> added, final int[] unread)
    {
        return new NotificationHandler.NotificationCountObserver()
        {
            public void willLoadNotifications() {}
            public void didLoadNotifications(List<NotificationInfo> notifications) {}
            public void didAddNotification(NotificationInfo newNotification) { added.add(newNotification.getNotificationID()); }
            public void willRemoveNotification(NotificationInfo newNotification) {}
            public void didUpdateNotificationUnreadCount(int infoCount, int actionCount) { unread[0] = infoCount; }
        };
    }
}
