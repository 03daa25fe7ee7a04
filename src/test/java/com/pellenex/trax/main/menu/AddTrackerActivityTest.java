/*
 * Checks the add-tracker flow against the test backend. A wrong PIN is refused. The right PIN
 * opens the subscription page, where a key the server does not accept is refused, and the tracker
 * is still not added. Each refusal is read through alertTitle(), which the phone test also uses.
 */
package com.pellenex.trax.main.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.pellenex.trax.main.MainScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddTrackerActivityTest
{
    /**
     * Waits for the newest dialog that is not a progress dialog, then clears Robolectric's record
     * of it so the next call waits for a new one, and returns its title.
     */
    static String alertTitle() throws Exception
    {
        // the loader is an alert dialog too
        TestBackend.waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(alert).getTitle().toString();
    }

    /**
     * Taps save and idles the main thread so that synchronous replies show before the checks.
     */
    private static void save(AddTrackerActivity activity) throws Exception
    {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
    }

    @Test
    public void idAndPinCheckedThenTheSubscriptionIsAsked() throws Exception
    {
        TestBackend.login("adder@mail.example");
        // Registers device D100 with PIN 4321; the first attempt sends 0000.
        TestBackend.get().registerDevice("D100", "4321");
        AddTrackerActivity activity = Robolectric.buildActivity(AddTrackerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activity_add_tracker_device_id_input)).setText("D100");
        ((EditText) activity.findViewById(R.id.activity_add_tracker_device_pin_input)).setText("0000");
        save(activity);
        assertEquals(activity.getString(R.string.dialog_add_tracker_failed_topic), alertTitle());
        // After a wrong PIN the subscription page is not shown.
        assertNull(activity.findViewById(R.id.fragment_add_subscription_sub_input));

        // the right PIN: the server asks for a subscription
        ((EditText) activity.findViewById(R.id.activity_add_tracker_device_pin_input)).setText("4321");
        save(activity);
        // The subscription page appears only after the server replies, so the test waits for its
        // input.
        TestBackend.waitFor("the subscription page", () -> activity.findViewById(R.id.fragment_add_subscription_sub_input) != null);
        assertEquals(activity.getString(R.string.fragment_add_subscription_tool_bar_title),
                ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // a key the server does not accept is refused; the tracker is not added
        ((EditText) activity.findViewById(R.id.fragment_add_subscription_sub_input)).setText("KEY-1");
        save(activity);
        assertEquals(activity.getString(R.string.dialog_add_subscription_failed_wrong_key_topic), alertTitle());
        // After a refused key the subscription page stays open, no other activity starts and the
        // watcher still has no trackers.
        assertNotNull(activity.findViewById(R.id.fragment_add_subscription_sub_input));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, TestBackend.get().getTrackers("adder@mail.example").length());
    }
}
