/*
 * Robolectric test of the push path. Logging in and opening TraxActivity registers this device
 * with the test backend under the account's server token. A receive broadcast then starts
 * GCMIntentService, which posts a notification. Sending that notification's content intent opens
 * TraxActivity again. The steps run in one test because each one needs the state left by the one
 * before.
 */
package com.pellenex.trax.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.service.TraxService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest
{
    /** Status 6 registers for pushes with the backend; a push becomes a notification that opens the main screen. */
    @Test
    public void pushBecomesANotificationThatOpensTheMainScreen() throws Exception
    {
        WTSApplication application = (WTSApplication)RuntimeEnvironment.getApplication();
        TraxService service = TestBackend.login("push@shell.example");
        application.setLoggedIn(true);
        ActivityController<TraxActivity> main = Robolectric.buildActivity(TraxActivity.class).setup();
        // Registration happens asynchronously after setup. The test polls until the newest
        // registration carries this account's e-mail, and only then compares its uuid.
        TestBackend.waitFor("the push registration", () -> !TestBackend.get().getRegistrations().isEmpty()
                && "push@shell.example".equals(last(TestBackend.get().getRegistrations()).optString("email_address")));
        assertEquals(service.getAccountHandler().getAccountSettings().getServerToken(), last(TestBackend.get().getRegistrations()).optString("uuid"));
        // Stopping the main screen and draining every queued service start leaves the queue empty.
        // That way, the service read after the broadcast can only have been started by the push.
        main.pause().stop();
        while (shadowOf(application).getNextStartedService() != null);

        application.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(application.getPackageName())
                .putExtra("body", "Battery low on Rex").putExtra("type", "battNotif").putExtra("tracker_id", "T1"));
        // Idling the main looper delivers the broadcast, and the receiver then records the service
        // start read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself. The test builds GCMIntentService
        // from the captured intent and calls startCommand itself.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        TestBackend.waitFor("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Battery low on Rex", shadowOf(notification).getContentText().toString());
        assertEquals(application.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        // Sending the PendingIntent and idling the looper record the activity start that the last
        // assertion reads.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TraxActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the newest entry. An empty list throws, which is why the wait above checks isEmpty
     * before calling it.
     */
    private static JSONObject last(List<JSONObject> list)
    {
        return list.get(list.size() - 1);
    }
}
