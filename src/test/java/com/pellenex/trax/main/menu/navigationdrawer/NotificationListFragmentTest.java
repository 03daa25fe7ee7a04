/*
 * Feeds notifications for an account through the test backend and checks the alerts list opened
 * from the navigation drawer. It covers the badge count in the menu title, the row texts and the
 * read marks sent to the server on opening. It also checks that later alerts join the open list
 * while track requests do not.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.main.MainScreen;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.pellenex.trax.main.MainScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationListFragmentTest
{
    /**
     * Payload of a track request notification, fed twice below; neither feeding adds an alert row.
     */
    private static final String REQUEST = "{\"request_id\":7,\"email_address\":\"bob@mail.example\",\"firstname\":\"Bob\",\"lastname\":\"Roe\",\"message\":\"\"}";

    private static String text(RecyclerView list, int row)
    {
        return ((TextView) list.getChildAt(row).findViewById(R.id.fragment_alert_list_item_alert_name_text)).getText().toString();
    }

    @Test
    public void alertsWithTheirTextsReadOnOpening() throws Exception
    {
        final String email = "alerts@mail.example";
        final TraxActivity activity = MainScreen.open(email);
        MainScreen.addTracker("A1", "Rex");
        TestBackend.get().feedNotification(email, "battery", "A1", "{\"battery_level_limit\":0.2}");
        TestBackend.get().feedNotification(email, "track_request", email, REQUEST);
        final MenuItem alerts = activity.m_navigationView.getMenu().findItem(R.id.nav_alerts);
        // Only the battery alert counts: the title ends in 1 although two notifications were fed.
        TestBackend.waitFor("the badge", () -> alerts.getTitle().toString().endsWith("1"));

        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_alerts, 0);
        idle();
        RecyclerView list = activity.findViewById(R.id.fragment_notification_list_recycler_view);
        assertEquals(1, list.getChildCount());
        // The battery limit 0.2 shows as 20%, and the tracker's name Rex replaces its id A1.
        assertEquals("Rex battery is at 20%", text(list, 0));
        // Opening the list marks server entry 1 read, leaves entry 0 unread, and drops the badge
        // from the menu title.
        TestBackend.waitFor("the read marks", () -> TestBackend.get().getNotifications(email).getJSONObject(1).getBoolean("read"));
        JSONArray onServer = TestBackend.get().getNotifications(email);
        assertFalse(onServer.getJSONObject(0).getBoolean("read"));
        TestBackend.waitFor("the badge reset", () -> activity.getString(R.string.nav_drawer_alerts_text).equals(alerts.getTitle().toString()));

        // new alerts join the open list; track requests stay out of it
        TestBackend.get().feedNotification(email, "track_request", email, REQUEST);
        TestBackend.get().feedNotification(email, "gps", "A1", "{}");
        TestBackend.waitFor("the new alert", () -> list.getChildCount() == 2);
        // idle runs any further pending work, so the repeated assertion confirms the count stayed
        // at 2 and the track request was not added.
        idle();
        assertEquals(2, list.getChildCount());
        assertTrue(text(list, 0).contains("Rex") && text(list, 1).contains("Rex"));
    }
}
