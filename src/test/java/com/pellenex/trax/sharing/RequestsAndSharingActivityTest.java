/*
 * Robolectric tests of the requests-and-sharing screens, with one account logged into the app and
 * other accounts acting directly on the backend through act. A test seeds accounts, devices,
 * requests and shares on the server, then opens RequestsAndSharingActivity from the drawer, from
 * the tracker list or by building it directly. It picks one of the four tabs with tab and drives
 * rows with row and a dialog answer. Results are checked both on screen, by polling texts and find
 * inside until, which runs the main looper before every check, and on the server. Tab indexes
 * follow the indicator's order: 0 track requests, 1 my devices, 2 tracking me, 3 shared with me.
 * The static helpers are also used by ShareTrackerActivityTest.
 */
package com.pellenex.trax.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.backend.BackendServer;
import com.pellenex.trax.core.service.ServiceTrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.settings.tracker.TrackerSettingsActivity;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sharing flows with two accounts: the app's account, the other acting through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestsAndSharingActivityTest
{
    // MARK: - Sharing flows

    @Test
    public void drawerOpensTheFourTabsWithTheirIndicator() throws Exception
    {
        // An account with no shares, so the shared-with-me page must show its empty text.
        TestBackend.login("tabs@mail.example");
        ActivityController<RequestsAndSharingActivity> c = openFromDrawer();
        View indicator = c.get().findViewById(R.id.requests_and_sharing_tab_page);
        // The indicator's labels, read in tree order, must match the tab order that tab() indexes
        // into.
        assertEquals(Arrays.asList("Track requests", "Sharing my devices", "Tracking me", "Shared with me"), texts(indicator));

        View page = tab(c.get(), 3, SharedWithMeFragment.class);
        assertEquals(3, ((ViewPager) c.get().findViewById(R.id.requests_and_sharing_pager)).getCurrentItem());
        // The selected tab's label is drawn in the app theme color.
        assertEquals(c.get().getResources().getColor(R.color.app_theme_color), find(indicator, "Shared with me").getCurrentTextColor());
        until("the empty list", () -> texts(page).contains("Nothing here yet"));

        ((Toolbar) c.get().findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void trackRequestIsAllowedOrDenied() throws Exception
    {
        server().addAccount("al2@mail.example", "x", "Al", "Ask");
        server().addAccount("cy2@mail.example", "x", "Cy", "Ask");
        // The app is logged in as the account both others ask to track.
        TraxService service = TestBackend.login("bo2@mail.example");
        act("al2@mail.example", "accounts_add_phone_tracker", "email_address", "bo2@mail.example", "message", "");
        act("cy2@mail.example", "accounts_add_phone_tracker", "email_address", "bo2@mail.example", "message", "");
        JSONArray pushed = server().getNotifications("bo2@mail.example");
        // The notification ids are read once from the server's pushes to the logged-in account.
        // The wait ends only when the app's notification handler knows both entries 0 and 1.
        until("the request pushes", () -> service.getNotificationHandler().existingNotification(pushed.getJSONObject(0).getLong("notification_id")) != null
                && service.getNotificationHandler().existingNotification(pushed.getJSONObject(1).getLong("notification_id")) != null);

        ActivityController<RequestsAndSharingActivity> c = openFromDrawer();
        View list = tab(c.get(), 0, TrackRequestsFragment.class);
        until("the requests", () -> texts(list).containsAll(Arrays.asList("Al Ask", "Cy Ask")));
        // An unread request row is drawn with the typeface of id 0.
        assertEquals("unread is bold", WTSTypefaceFactory.getTypeFaceForId(c.get(), 0), find(list, "Al Ask").getTypeface());

        row(list, "Al Ask").findViewById(R.id.track_requests_row_approve_btn).performClick();
        // Approving clears is_pending on the asker's tracker and pushes tracking_allowed. type()
        // returns an empty string while no notification exists yet, so the poll keeps waiting
        // instead of throwing.
        until("A tracks the phone", () -> server().getTrackers("al2@mail.example").getJSONObject(0).getInt("is_pending") == 0
                && type(server().getNotifications("al2@mail.example"), 0).equals("tracking_allowed"));
        until("the row goes", () -> !texts(list).contains("Al Ask"));

        // Deny asks for confirmation first. Answering Yes removes the asker's tracker and pushes a
        // notification of type tracking to the asker.
        row(list, "Cy Ask").findViewById(R.id.track_requests_row_deny_btn).performClick();
        answerDialog("Yes");
        until("C is told", () -> type(server().getNotifications("cy2@mail.example"), 0).equals("tracking")
                && server().getTrackers("cy2@mail.example").length() == 0);
        until("the list empties", () -> texts(list).contains("No track requests"));
    }

    /** Also the status rule: requested ones only under Track requests, allowed ones only under Tracking me. */
    @Test
    public void trackingMeIsRevoked() throws Exception
    {
        server().addAccount("al3@mail.example", "x", "Al", "Ask");
        server().addAccount("cy3@mail.example", "x", "Cy", "Ask");
        TestBackend.login("bo3@mail.example");
        // One request is approved before the screen opens and one is left pending, so each tab can
        // be checked for holding only its own status.
        allowTracking("al3@mail.example", "bo3@mail.example");
        act("cy3@mail.example", "accounts_add_phone_tracker", "email_address", "bo3@mail.example", "message", "");

        ActivityController<RequestsAndSharingActivity> c = openFromDrawer();
        View requests = tab(c.get(), 0, TrackRequestsFragment.class);
        until("the requests", () -> texts(requests).contains("Cy Ask"));
        assertFalse(texts(requests).contains("Al Ask"));
        View list = tab(c.get(), 2, TrackingMeFragment.class);
        until("who tracks me", () -> texts(list).contains("Al Ask"));
        assertFalse(texts(list).contains("Cy Ask"));

        row(list, "Al Ask").findViewById(R.id.track_me_row_revoke_btn).performClick();
        answerDialog("Yes");
        until("the tracker leaves A", () -> server().getTrackers("al3@mail.example").length() == 0);
        until("the list empties", () -> texts(list).contains("Nothing here yet"));
    }

    @Test
    public void myDeviceStopsSharingFromTrackerSettings() throws Exception
    {
        server().addAccount("bo4@mail.example", "x", "Bo", "Bee");
        loginWithDevice("al4@mail.example", "T4", "Car");
        // The share runs for 3600 seconds from now, with date_time given in seconds.
        act("al4@mail.example", "trackers_share_tracker", "tracker_id", "T4", "email_address", "bo4@mail.example",
                "time_interval", 3600, "date_time", System.currentTimeMillis() / 1000);

        TraxActivity main = trackerOption("Car", "Settings").get();
        // Peeking leaves the intent queued, so started() below can still take it.
        until("the tracker settings", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The share button on the tracker settings screen must start the requests-and-sharing
        // screen.
        started(TrackerSettingsActivity.class).get().findViewById(R.id.activity_tracker_settings_share_button).performClick();
        ActivityController<RequestsAndSharingActivity> c = started(RequestsAndSharingActivity.class);
        View list = tab(c.get(), 1, ShareMyDevicesFragment.class);
        until("the sharee", () -> texts(list).containsAll(Arrays.asList("Car", "Shared with 1 person")));
        // A device row shows only its summary until its holder is tapped, which reveals the sharee
        // rows.
        list.findViewById(R.id.share_my_devices_holder).performClick();
        until("the open tracker", () -> texts(list).contains("Bo Bee"));

        row(list, "Bo Bee").findViewById(R.id.share_my_devices_revoke_btn).performClick();
        answerDialog("Yes");
        // trackers_get_shared lists the logged-in owner's shares, so an empty array means the
        // revoke reached the server.
        until("the share ends", () -> ((JSONArray) act("al4@mail.example", "trackers_get_shared")).length() == 0);
        until("the row goes", () -> texts(list).contains("Not shared"));
    }

    @Test
    public void trackerIsSharedFromTheTrackerList() throws Exception
    {
        server().addAccount("bo5@mail.example", "x", "Bo", "Bee");
        loginWithDevice("al5@mail.example", "T5", "Van");
        trackerOption("Van", "Share");
        ActivityController<RequestsAndSharingActivity> c = started(RequestsAndSharingActivity.class);
        View list = tab(c.get(), 1, ShareMyDevicesFragment.class);
        until("my devices", () -> texts(list).contains("Not shared"));

        find(list, "Share").performClick();
        // The share screen is started for a result. The list screen is paused and stopped while it
        // runs, as it would be in the background.
        ShadowActivity.IntentForResult share = shadowOf(c.get()).getNextStartedActivityForResult();
        c.pause().stop();
        ActivityController<ShareTrackerActivity> st = Robolectric.buildActivity(ShareTrackerActivity.class, share.intent).setup();
        ShareTrackerActivityTest.type(st.get(), "bo5@mail.example");
        until("the address check", () -> texts(st.get().findViewById(R.id.share_tracker_list_holder)).contains("Ready to share"));
        shadowOf(st.get()).clickMenuItem(R.id.action_save);
        until("the share", () -> st.get().isFinishing());

        // Feeds the share screen's result code and intent back to the list screen before it
        // restarts, so it reloads with the new sharee.
        shadowOf(c.get()).receiveResult(share.intent, shadowOf(st.get()).getResultCode(), shadowOf(st.get()).getResultIntent());
        c.restart().resume();
        until("the new sharee", () -> texts(list).containsAll(Arrays.asList("Shared with 1 person", "Bo Bee")));
        JSONObject shared = ((JSONArray) act("bo5@mail.example", "trackers_get_shared_for_account")).getJSONObject(0);
        assertEquals("T5", shared.getString("tracker_id"));
        // The allowed gap is 60, so the value must be within a minute of now in seconds. A value
        // in milliseconds would be about a thousand times larger and fail.
        assertEquals("date_time in seconds", System.currentTimeMillis() / 1000, shared.getLong("date_time"), 60);
    }

    @Test
    public void sharedWithMeListsOthersTrackers() throws Exception
    {
        server().addAccount("al6@mail.example", "x", "Al", "Ask");
        addDevice("al6@mail.example", "T6", "Bike");
        TraxService service = TestBackend.login("bo6@mail.example");
        act("al6@mail.example", "trackers_share_tracker", "tracker_id", "T6", "email_address", "bo6@mail.example",
                "time_interval", 3600, "date_time", System.currentTimeMillis() / 1000);
        // The shared tracker has to reach the app's tracker handler before the page can list it.
        until("the shared tracker", () -> service.getTrackerHandler().existingTracker("T6") != null);

        ActivityController<RequestsAndSharingActivity> c = openFromDrawer();
        View list = tab(c.get(), 3, SharedWithMeFragment.class);
        until("the sharer", () -> texts(list).contains("Bike"));
    }

    // MARK: - Rules

    /** The app's account shares a tracker and is shared with; expired shares and gone trackers leave both lists. */
    @Test
    public void expiredSharesLeaveBothLists() throws Exception
    {
        // Epoch seconds, the unit the share calls take for date_time.
        long now = System.currentTimeMillis() / 1000;
        server().addAccount("bo8@mail.example", "x", "Bo", "Bee");
        server().addAccount("cy8@mail.example", "x", "Cy", "Sea");
        addDevice("bo8@mail.example", "T9", "Kart");
        addDevice("bo8@mail.example", "T10", "Raft");
        TraxService service = loginWithDevice("al8@mail.example", "T8", "Boat");
        act("al8@mail.example", "trackers_share_tracker", "tracker_id", "T8", "email_address", "bo8@mail.example", "time_interval", 3600, "date_time", now);
        // This share lasted 60 seconds and began 61 seconds ago, so it has already ended. The same
        // holds for the T10 share below.
        act("al8@mail.example", "trackers_share_tracker", "tracker_id", "T8", "email_address", "cy8@mail.example", "time_interval", 60, "date_time", now - 61);
        act("bo8@mail.example", "trackers_share_tracker", "tracker_id", "T9", "email_address", "al8@mail.example", "time_interval", 3600, "date_time", now);
        act("bo8@mail.example", "trackers_share_tracker", "tracker_id", "T10", "email_address", "al8@mail.example", "time_interval", 60, "date_time", now - 61);
        // Waits until even the expired tracker has reached the app, so its absence from the list
        // below is checked after loading.
        until("the shared trackers", () -> service.getTrackerHandler().existingTracker("T10") != null);

        // Built directly, so no drawer intent is involved.
        ActivityController<RequestsAndSharingActivity> c = Robolectric.buildActivity(RequestsAndSharingActivity.class).setup();
        View mine = tab(c.get(), 1, ShareMyDevicesFragment.class);
        until("the live share", () -> texts(mine).contains("Shared with 1 person"));
        mine.findViewById(R.id.share_my_devices_holder).performClick();
        until("the open tracker", () -> texts(mine).contains("Bo Bee"));
        assertFalse(texts(mine).contains("Cy Sea"));

        View others = tab(c.get(), 3, SharedWithMeFragment.class);
        until("the live sharer", () -> texts(others).contains("Kart") && !texts(others).contains("Raft"));
        // Revokes the first share the server lists for that account. The page must then fall back
        // to its empty text.
        JSONObject share = ((JSONArray) act("bo8@mail.example", "trackers_get_shared")).getJSONObject(0);
        act("bo8@mail.example", "trackers_revoke_shared", "share_id", share.getLong("share_id"));
        until("the gone tracker", () -> texts(others).contains("Nothing here yet"));
    }

    /** A reply that arrives after the screen closed (the stand-in is held meanwhile) is dropped without a crash. */
    @Test
    public void repliesAfterTheScreenClosedAreDropped() throws Exception
    {
        server().addAccount("al9@mail.example", "x", "Al", "Ask");
        server().addAccount("cy9@mail.example", "x", "Cy", "Ask");
        TraxService service = loginWithDevice("bo9@mail.example", "T11", "Kite");
        allowTracking("al9@mail.example", "bo9@mail.example");
        act("cy9@mail.example", "accounts_add_phone_tracker", "email_address", "bo9@mail.example", "message", "");
        act("bo9@mail.example", "trackers_share_tracker", "tracker_id", "T11", "email_address", "al9@mail.example", "time_interval", 3600,
                "date_time", System.currentTimeMillis() / 1000);

        // Each call opens a page, starts an action on a row and destroys the screen before the
        // reply can be handled. The boolean says whether the action needs a Yes in a dialog.
        closeDuringReply(2, TrackingMeFragment.class, "Al Ask", R.id.track_me_row_revoke_btn, true);
        closeDuringReply(0, TrackRequestsFragment.class, "Cy Ask", R.id.track_requests_row_approve_btn, false);
        closeDuringReply(1, ShareMyDevicesFragment.class, "Al Ask", R.id.share_my_devices_revoke_btn, true);
        final boolean[] done = {false};
        // A later request from the service. Its callback is the point after which the server state
        // of the three earlier actions is checked.
        service.getTrackingHandler().loadTrackRequest((requests, error) -> done[0] = true);
        until("the replies before it", () -> done[0]);
        // The revoke, the approval and the share revoke all took effect on the server even though
        // their screens were gone.
        assertEquals(0, server().getTrackers("al9@mail.example").length());
        assertEquals(0, server().getTrackers("cy9@mail.example").getJSONObject(0).getInt("is_pending"));
        assertEquals(0, ((JSONArray) act("bo9@mail.example", "trackers_get_shared")).length());
    }

    private static void closeDuringReply(int index, Class<? extends Fragment> page, String name, int button, boolean confirm) throws Exception
    {
        ActivityController<RequestsAndSharingActivity> c = Robolectric.buildActivity(RequestsAndSharingActivity.class).setup();
        View list = tab(c.get(), index, page);
        // On the my-devices page the sharee rows appear only after the holder is tapped. The tap
        // is made only while the name is still missing, so a later poll does not toggle the rows
        // closed. Other pages have no holder, so the check simply waits for the name.
        until(name, () -> {
            View holder = list.findViewById(R.id.share_my_devices_holder);
            if (holder != null && !texts(list).contains(name))
            {
                holder.performClick();
            }
            return texts(list).contains(name);
        });
        // The click, the confirmation and the destroy all happen while this thread holds the
        // server object's monitor. Any server work that synchronizes on that object can only
        // proceed after the screen is destroyed.
        synchronized (server())
        {
            row(list, name).findViewById(button).performClick();
            if (confirm)
            {
                answerDialog("Yes");
            }
            c.pause().stop().destroy();
        }
    }

    // MARK: - Helpers (shared with the other tests of this package)

    static BackendServer server() throws Exception
    {
        return TestBackend.get();
    }

    /** Runs a request as the other account; asserts status 200 and returns the content. */
    static Object act(String email, String method, Object... keysAndValues) throws Exception
    {
        // Arguments are read as key, value pairs: each even position must be a String key, and the
        // value follows it.
        JSONObject data = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Object[] reply = server().act(email, method, data);
        // reply[0] is the status and reply[1] the content. The content is part of the failure
        // message.
        assertEquals(method + ": " + reply[1], 200, reply[0]);
        return reply[1];
    }

    /** A device that has reported once (without every status value the app's tracker list load fails). */
    static void addDevice(String owner, String trackerId, String name) throws Exception
    {
        // The device is registered with "1", the same pin the add call below passes.
        server().registerDevice(trackerId, "1");
        act(owner, "trackers_add_full", "tracker_id", trackerId, "pin", "1", "name", name, "latitude", 52.5, "longitude", 13.4,
                "speed", 0, "battery_level", 0.9, "battery_left", 10, "last_updated", 1, "gps_signal", 1, "firmware", "1");
    }

    static TraxService loginWithDevice(String email, String trackerId, String name) throws Exception
    {
        TraxService service = TestBackend.login(email);
        // The device is added after login, so the app's tracker list is reloaded from the server.
        // The wait ends on the callback whether or not the reload succeeded.
        addDevice(email, trackerId, name);
        final boolean[] done = {false};
        ((ServiceTrackerHandler) service.getTrackerHandler()).loadTrackersFromServer((ok, error, message) -> done[0] = true);
        until("the tracker list", () -> done[0]);
        return service;
    }

    /** asker asks to track target's phone and target allows it. */
    static void allowTracking(String asker, String target) throws Exception
    {
        act(asker, "accounts_add_phone_tracker", "email_address", target, "message", "");
        JSONArray requests = (JSONArray) act(target, "accounts_get_phone_tracker_subscribers");
        // The request just made is taken to be the last entry of the target's subscriber list.
        act(target, "accounts_approve_phone_tracker", "request_id", requests.getJSONObject(requests.length() - 1).getString("request_id"));
    }

    static ActivityController<RequestsAndSharingActivity> openFromDrawer()
    {
        TraxActivity main = Robolectric.buildActivity(TraxActivity.class).setup().get();
        // Fires the drawer's sharing entry, which must start the requests-and-sharing screen.
        main.m_navigationView.getMenu().performIdentifierAction(R.id.nav_sharing, 0);
        return started(RequestsAndSharingActivity.class);
    }

    /** Opens the tracker list from the drawer and picks an entry of the tracker's options. */
    static ActivityController<TraxActivity> trackerOption(String tracker, String option) throws Exception
    {
        ActivityController<TraxActivity> main = Robolectric.buildActivity(TraxActivity.class).setup();
        main.get().m_navigationView.getMenu().performIdentifierAction(R.id.nav_tracker, 0);
        // Waits for the tracker's name to be shown anywhere in the window.
        until("the tracker list", () -> find(main.get().getWindow().getDecorView(), tracker) != null);
        View item = find(main.get().getWindow().getDecorView(), tracker);
        // Climbs from the name label to the list row, the child whose parent is the RecyclerView,
        // so the options button of that row is the one clicked.
        while (!(item.getParent() instanceof RecyclerView))
        {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.fragment_tracker_list_item_options_image).performClick();
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Lets the dialog's list lay out its items before they are read and clicked.
        settle();
        // The option is picked by the position of its text among the list's shown texts.
        options.performItemClick(null, texts(options).indexOf(option), 0);
        settle();
        return main;
    }

    /** Builds the activity the app started last. */
    static <A extends Activity> ActivityController<A> started(Class<A> type)
    {
        // Takes the most recent start intent off the application's queue, so each started activity
        // can be taken only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Taps the tab and returns the view of its page. */
    static View tab(Activity activity, int index, Class<? extends Fragment> page) throws Exception
    {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.requests_and_sharing_tab_page)).getChildAt(0)).getChildAt(index).performClick();
        settle();
        // The first fragment of the requested class is used. Its root view stays the same object,
        // so later polls see the page's updates.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
        {
            if (page.isInstance(fragment))
            {
                return fragment.getView();
            }
        }
        // Fails when no fragment of that class is attached after the tap.
        throw new AssertionError("no page " + page);
    }

    static void answerDialog(String button) throws Exception
    {
        // The button is found by its shown text in the most recent dialog.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
        settle();
    }

    static void settle() throws Exception
    {
        // The main looper is paused under Robolectric. This runs its queued and delayed tasks for
        // 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits as TestBackend.waitFor does, letting the screens lay themselves out meanwhile. */
    static void until(String what, Callable<Boolean> condition) throws Exception
    {
        // Settling before every check lets the replies and layout passes that the condition
        // depends on run between polls.
        TestBackend.waitFor(what, () -> {
            settle();
            return condition.call();
        });
    }

    static String type(JSONArray notifications, int index) throws Exception
    {
        // Returns an empty string when the list has no entry at that index, so a comparison inside
        // a wait simply fails until the notification arrives.
        return notifications.length() > index ? notifications.getJSONObject(index).getString("type") : "";
    }

    /** The shown texts under the view, in order. */
    static List<String> texts(View view)
    {
        List<String> out = new ArrayList<>();
        // Only TextViews that are shown and have text count; buttons are TextViews, so labels such
        // as Remove appear too.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.add(((TextView) view).getText().toString());
        }
        // Depth first, parents before their children, so the order matches the on-screen order
        // within each row.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static TextView find(View view, String text)
    {
        // Needs an exact, whole-text match on a shown view.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text))
        {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            // Returns the first match in depth-first order, or null if none is found.
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The list row showing the text. */
    static View row(View list, String text)
    {
        View view = find(list, text);
        // The text must be shown somewhere under the list.
        assertNotNull(text, view);
        // Climbs to the ancestor that is a direct child of the list, so a button inside that row
        // can be looked up.
        while (view.getParent() != list)
        {
            view = (View) view.getParent();
        }
        return view;
    }
}
