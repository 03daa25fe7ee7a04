/*
 * Robolectric tests of the main TraxActivity against the local test backend. Each test starts with
 * mainScreen, which logs the service in through TestBackend, marks the application logged in and
 * builds the activity. It then drives the drawer or toolbar menu. TestBackend.waitFor keeps
 * running the main looper until the asynchronous results show. The tests cover drawer navigation,
 * unread badges, accepted and refused logout, and leaving AR mode with Back.
 */
package com.pellenex.trax;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;

import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.login.RegisterGettingStartedGuide;
import com.pellenex.trax.main.map.MainMapFragment;
import com.pellenex.trax.main.menu.navigationdrawer.GeofenceListFragment;
import com.pellenex.trax.main.menu.navigationdrawer.NotificationListFragment;
import com.pellenex.trax.main.menu.navigationdrawer.TrackerListFragment;
import com.pellenex.trax.settings.account.AccountSettingsActivity;
import com.pellenex.trax.settings.general.GeneralSettingsActivity;
import com.pellenex.trax.sharing.RequestsAndSharingActivity;
import com.pellenex.trax.utils.PaddingBackgroundColorSpan;
import com.pellenex.trax.zendesk.FAQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TraxActivityTest
{
    /** Each drawer entry opens what the code opens. */
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception
    {
        TraxActivity activity = mainScreen("drawer@shell.example").get();
        Menu menu = activity.m_navigationView.getMenu();
        // These three entries replace the fragment in the dialog container instead of starting an
        // activity, so the check goes to the fragment manager.
        Object[][] lists = { {R.id.nav_tracker, TrackerListFragment.class}, {R.id.nav_geofence, GeofenceListFragment.class}, {R.id.nav_alerts, NotificationListFragment.class} };
        for (Object[] entry : lists)
        {
            menu.performIdentifierAction((Integer)entry[0], 0);
            // Idling lets the pending fragment transaction commit before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.activity_trax_main_map_dialog_container);
            assertEquals(entry[1], shown.getClass());
            // isShown also fails if the container or any parent is hidden.
            assertTrue(shown.getView().isShown());
        }
        Object[][] screens = { {R.id.nav_getting_started, RegisterGettingStartedGuide.class}, {R.id.nav_settings, GeneralSettingsActivity.class},
                {R.id.nav_my_account, AccountSettingsActivity.class}, {R.id.nav_faq, FAQActivity.class}, {R.id.nav_sharing, RequestsAndSharingActivity.class} };
        for (Object[] entry : screens)
        {
            menu.performIdentifierAction((Integer)entry[0], 0);
            // getNextStartedActivity dequeues, so each pass reads only the intent its own click
            // started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>)entry[1]).getName(), next.getComponent().getClassName());
            // Only the getting-started guide is expected to carry the no-login flag as true; every
            // other screen must lack it or carry false.
            assertEquals(entry[1] == RegisterGettingStartedGuide.class, next.getBooleanExtra(RegisterGettingStartedGuide.GETTING_STARTED_NOLOGIN, false));
            // Building and setting up each target shows that it starts from that intent without
            // finishing itself at once.
            assertFalse(Robolectric.buildActivity(((Class<?>)entry[1]).asSubclass(Activity.class), next).setup().get().isFinishing());
        }
        menu.performIdentifierAction(R.id.nav_shop, 0);
        // The shop entry leaves the app with an implicit view intent instead of an explicit
        // screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Unread alerts and track requests show as counts on their drawer entries; a paused main screen takes no notifications and recounts on resume. */
    @Test
    public void unreadBadgesShowTheCounts() throws Exception
    {
        ActivityController<TraxActivity> controller = mainScreen("badge@shell.example");
        Menu menu = controller.get().m_navigationView.getMenu();
        // From these three, the test expects two alert entries and one sharing request.
        TestBackend.get().feedNotification("badge@shell.example", "tracking", "T1", "{}");
        TestBackend.get().feedNotification("badge@shell.example", "share", "T2", "{\"type\":\"revoked\"}");
        TestBackend.get().feedNotification("badge@shell.example", "track_request", "T1", "please");
        // Titles end with the count as text, so endsWith checks the badge number.
        TestBackend.waitFor("the badges", () -> menu.findItem(R.id.nav_sharing).getTitle().toString().endsWith(" 1")
                && menu.findItem(R.id.nav_alerts).getTitle().toString().endsWith(" 2"));
        Spanned alerts = (Spanned)menu.findItem(R.id.nav_alerts).getTitle();
        // The badge is a PaddingBackgroundColorSpan over the title's last character.
        assertEquals(1, alerts.getSpans(alerts.length() - 1, alerts.length(), PaddingBackgroundColorSpan.class).length);

        // While paused the activity must not update its badges, so the count has to stay at 2 even
        // after the handler holds the new notification.
        controller.pause();
        long id = TestBackend.get().feedNotification("badge@shell.example", "tracking", "T3", "{}");
        NotificationHandler notifications = ((WTSApplication)RuntimeEnvironment.getApplication()).getService().getNotificationHandler();
        // Waits on the handler, not the menu, so the assertion below runs only after the
        // notification has arrived.
        TestBackend.waitFor("the notification", () -> notifications.existingNotification(id) != null);
        assertTrue(menu.findItem(R.id.nav_alerts).getTitle().toString().endsWith(" 2"));
        controller.resume();
        // Resume recounts and picks up the notification missed while paused, giving 3.
        TestBackend.waitFor("the recount", () -> menu.findItem(R.id.nav_alerts).getTitle().toString().endsWith(" 3"));
    }

    /** Logout from the drawer ends the session and opens the login screen. */
    @Test
    public void logoutOpensTheLoginScreen() throws Exception
    {
        TraxActivity activity = mainScreen("bye@shell.example").get();
        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the logout; the login intent arrives asynchronously, so the
        // test polls with peek before dequeuing it.
        TestBackend.waitFor("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WTSLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((WTSApplication)activity.getApplication()).isLoggedIn());
        // The server must also have stopped live updates for the account.
        assertFalse(TestBackend.get().isObserving("bye@shell.example"));
    }

    /** A logout the server refuses hides the loader, shows the refusal and keeps the session. */
    @Test
    public void refusedLogoutHidesTheLoader() throws Exception
    {
        TraxActivity activity = mainScreen("stay@shell.example").get();
        TestBackend.get().reset();    // logs the socket out, so the server refuses the logout
        activity.m_navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // latestAlert skips ProgressDialogs, so the loader alone cannot satisfy this wait.
        TestBackend.waitFor("the refusal", () -> TestBackend.latestAlert() != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // Every shown progress dialog must be dismissed, not only the most recent one.
            assertFalse("the loader is still shown", dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // The local session survives a refused logout.
        assertTrue(((WTSApplication)activity.getApplication()).isLoggedIn());
    }

    /** Back leaves AR mode through the map fragment before it leaves the screen. */
    @Test
    public void backLeavesAugmentedReality() throws Exception
    {
        TraxActivity activity = mainScreen("back@shell.example").get();
        MainMapFragment map = activity.getMainMapFragment();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_augmented_reality, 0);
        // Entering AR mode animates, so the wait also requires the animation to finish.
        TestBackend.waitFor("AR mode", () -> map.getARModeCtrl().getARMode() != 0 && !map.getARModeCtrl().isAnimationRunning());
        activity.onBackPressed();
        TestBackend.waitFor("the map", () -> map.getARModeCtrl().getARMode() == 0 && !map.getARModeCtrl().isAnimationRunning());
        // Back must not close the screen while it only leaves AR mode.
        assertFalse(activity.isFinishing());
        DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
        // The drawer is expected to be unlocked again once AR mode ends.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        toolbar.getMenu().performIdentifierAction(R.id.action_augmented_reality, 0);
        // Entering AR mode a second time shows the controller can be reused after leaving.
        TestBackend.waitFor("AR mode again", () -> map.getARModeCtrl().getARMode() != 0);
    }

    private static ActivityController<TraxActivity> mainScreen(String email) throws Exception
    {
        // Login and its load chain finish before the activity is built, so TraxActivity starts
        // with a logged-in service.
        TestBackend.login(email);
        ((WTSApplication)RuntimeEnvironment.getApplication()).setLoggedIn(true);
        ActivityController<TraxActivity> controller = Robolectric.buildActivity(TraxActivity.class).setup();
        // Idling runs work posted during setup, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
