/*
 * Covers what the service does after login: the load chain, reconnecting after a dropped
 * connection, a time zone change, and requests made while the socket is closed. Each test takes a
 * mark, the size of the backend's request log, and compares the method names sent after it, so
 * earlier traffic does not count. The first test creates a tracker, a geofence and a notification,
 * logs out, and logs in again. The load chain must then bring all of them back into the service's
 * handlers.
 */
package com.pellenex.trax.core.service;

import android.content.Intent;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.backend.BackendServer;
import com.pellenex.trax.core.data.model.Geofence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static com.pellenex.trax.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest
{
    @Test
    public void afterLoginTheLoadChainFillsTheDatabase() throws Exception
    {
        BackendServer server = TestBackend.get();
        TraxService service = TestBackend.login("fay@mail.example");
        // Registers media info for the app's sounds, because the notification fed below may play
        // one.
        TestService.sounds();
        TestService.addTracker(service, "T4", "Rex");
        Geofence home = new Geofence(new JSONObject("{\"name\":\"Home\",\"type\":\"poly\",\"color\":\"#ff0000\",\"radius\":0}"));
        boolean[] added = {false};
        service.getGeofenceHandler().registerGeofence(home, (success, error, serverMessage) -> added[0] = success);
        waitFor("the geofence", () -> added[0]);
        long notificationId = server.feedNotification("fay@mail.example", "battery", "T4", "{\"battery_level_limit\":0.2}");
        service.getAccountHandler().logoutAndClearAccount(null);
        // Waits for both status 4 and observer_end, so the next login starts from a finished
        // logout; methods(0) searches the whole log.
        waitFor("the logout", () -> service.getServiceStatusHandler().getCurrentStatus() == 4 && TestService.methods(0).contains("observer_end"));

        int mark = server.getReceived().size();
        // No callback is passed; progress is followed through the server's observation of the
        // account.
        service.getAccountHandler().loginAccount("fay@mail.example", TestBackend.PASSWORD, null);
        waitFor("the load chain", () -> server.isObserving("fay@mail.example"));
        // The full load chain, in order: login, platform, time offset, then account, settings,
        // trackers, geofences and notifications, and finally observer_start.
        assertEquals(Arrays.asList("accounts_login", "accounts_set_platform", "accounts_update_time_offset", "accounts_get_account",
                "accounts_get_settings", "trackers_get_for_account", "geofences_get_for_account", "notifications_get_for_account",
                "observer_start"), TestService.methods(mark));
        assertEquals("Ann", service.getAccountHandler().getAccountSettings().getFirstName());
        assertEquals("Rex", service.getTrackerHandler().existingTracker("T4").getName());
        assertEquals("Home", service.getGeofenceHandler().existingGeofence(home.getGeofenceID()).getName());
        assertNotNull(service.getNotificationHandler().existingNotification(notificationId));
    }

    @Test
    public void whenTheServerDropsTheConnectionTheServiceReconnectsAndLogsInAgain() throws Exception
    {
        BackendServer server = TestBackend.get();
        TestService.fresh();
        TraxService service = TestBackend.login("ivy@mail.example");
        // The list starts with the current status, 6, because the observer reports it on
        // registration.
        List<Integer> statuses = TestService.statuses(service);
        int mark = server.getReceived().size();

        server.dropConnections("ivy@mail.example");
        // Waiting for at least four statuses and for the account to be observed keeps the checks
        // from running in the middle of the chain.
        waitFor("the new login", () -> statuses.size() >= 4 && server.isObserving("ivy@mail.example"));
        assertEquals(Arrays.asList(6, 3, 5, 6), statuses);
        // The reconnect sends only login, platform, time offset and observer_start, without the
        // get requests of a full load chain.
        assertEquals(Arrays.asList("accounts_login", "accounts_set_platform", "accounts_update_time_offset", "observer_start"),
                TestService.methods(mark));
    }

    @Test
    public void aTimeZoneChangeSendsTheNewTimeOffset() throws Exception
    {
        TestBackend.login("jo@mail.example");
        int mark = TestBackend.get().getReceived().size();
        TimeZone zone = TimeZone.getDefault();
        try
        {
            // Kathmandu is five hours and 45 minutes ahead of UTC; the old default is restored in
            // finally so other tests keep their zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
            TestService.app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            waitFor("the time offset", () -> TestService.methods(mark).contains("accounts_update_time_offset"));
            long now = System.currentTimeMillis();
            // Local wall-clock time in seconds: UTC milliseconds plus the zone's offset, divided
            // by 1000. A +5:45 offset of 20,700,000 ms adds 20,700 s.
            long expected = (now + TimeZone.getDefault().getOffset(now)) / 1000;
            List<JSONObject> all = TestBackend.get().getReceived();
            // A delta of 5 seconds allows for the clock moving between the send and this check.
            assertEquals(expected, all.get(all.size() - 1).getJSONObject("data").getLong("time_offset"), 5);
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void whileClosedAOneTimeRequestFailsAtOnceAndADeferredOneIsSentAfterTheNextLogin() throws Exception
    {
        TraxService service = TestBackend.login("kim@mail.example");
        TestService.close(service);
        boolean[] oneTime = {true};
        // A one-time request on a closed socket fails its callback at once, so no wait is needed
        // before the assertion.
        service.getServiceAccountHandler().updateTimeOffset((success, error, serverMessage) -> oneTime[0] = success);
        assertFalse(oneTime[0]);

        Boolean[] deferred = {null};
        // This request is deferred. Its callback only fires once the service has connected and
        // logged in again, and the status afterwards must be 6.
        service.getAccountHandler().resetPassword("kim@mail.example", (success, error, serverMessage) -> deferred[0] = success);
        waitFor("the deferred request", () -> deferred[0] != null);
        assertTrue(deferred[0]);
        assertEquals(6, service.getServiceStatusHandler().getCurrentStatus());
    }
}
