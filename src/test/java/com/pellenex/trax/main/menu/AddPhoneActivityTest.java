/*
 * Checks that adding a phone by email refuses a malformed address and sends a tracking request for
 * a valid one. On the backend, the watcher ends up with one pending tracker and the target gets a
 * track_request notification.
 */
package com.pellenex.trax.main.menu;

import android.app.Activity;
import android.widget.EditText;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.pellenex.trax.main.MainScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPhoneActivityTest
{
    @Test
    public void aValidEmailSendsTheRequestABadOneIsRefused() throws Exception
    {
        TestBackend.login("watcher@mail.example");
        // The target account must exist on the backend for the valid address to succeed.
        TestBackend.get().addAccount("kid@mail.example", TestBackend.PASSWORD, "Kim", "Lee");
        AddPhoneActivity activity = Robolectric.buildActivity(AddPhoneActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.activity_add_phone_email_input);
        // An address without a top-level domain.
        email.setText("kid@mail");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        // Reuses the dialog helper from AddTrackerActivityTest; the refusal adds nothing on the
        // backend.
        assertEquals(activity.getString(R.string.dialog_register_failed_to_login_topic), AddTrackerActivityTest.alertTitle());
        assertEquals(0, TestBackend.get().getTrackers("watcher@mail.example").length());

        email.setText("kid@mail.example");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The activity finishing marks the end of the request, which completes asynchronously.
        TestBackend.waitFor("the request", () -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject phone = TestBackend.get().getTrackers("watcher@mail.example").getJSONObject(0);
        assertEquals("kid@mail.example", phone.getString("tracker_id"));
        // The new tracker stays pending until the target answers.
        assertEquals(1, phone.getInt("is_pending"));
        assertTrue(TestBackend.get().getNotifications("kid@mail.example").getJSONObject(0).getString("type").equals("track_request"));
    }
}
