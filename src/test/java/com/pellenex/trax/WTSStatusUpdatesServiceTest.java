/*
 * Checks that a login starts WTSStatusUpdatesService and that the service outlives the main
 * screen. The test logs in through TestBackend, marks the application as logged in, and builds the
 * main screen, which must start the service. The service is then created by hand from that Intent,
 * because Robolectric only records started services. After the screen is destroyed, the status is
 * still 6 and the account is still observed. A logout then moves the status to 4, and the service
 * stops itself.
 */
package com.pellenex.trax;

import android.app.Service;
import android.content.Intent;

import com.pellenex.trax.core.handler.StatusHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WTSStatusUpdatesServiceTest
{
    /** Status 6 starts the service, which keeps the live updates once the main screen is gone and stops itself on status 4. */
    @Test
    public void keepsTheLiveUpdatesUntilLoginIsNeeded() throws Exception
    {
        WTSApplication application = (WTSApplication)org.robolectric.RuntimeEnvironment.getApplication();
        TestBackend.login("bg@shell.example");
        application.setLoggedIn(true);
        ActivityController<TraxActivity> main = Robolectric.buildActivity(TraxActivity.class).setup();
        // Polled because the start may come after setup returns; peek leaves the Intent queued for
        // the get call below.
        TestBackend.waitFor("the service start", () -> shadowOf(application).peekNextStartedService() != null);
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(WTSStatusUpdatesService.class.getName(), intent.getComponent().getClassName());
        ServiceController<WTSStatusUpdatesService> service = Robolectric.buildService(WTSStatusUpdatesService.class, intent).create();
        // START_STICKY asks the system to recreate the service if it is killed; start id 1 stands
        // for the first start.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(intent, 0, 1));

        main.pause().stop().destroy();
        // A one-element array lets the anonymous observer store a value that the test reads
        // afterwards.
        final int[] status = { -1 };
        // The assertion right after this call expects the observer to have been called during
        // registration, so the current status must reach it synchronously.
        application.getService().getStatusHandler().registerObserver(new StatusHandler.StatusObserver()
        {
            @Override
            public void didChangeStatus(int newStatus)
            {
                status[0] = newStatus;
            }

            @Override
            public void initialStatus(int newStatus)
            {
                status[0] = newStatus;
            }
        });
        assertEquals(6, status[0]);
        assertTrue(TestBackend.get().isObserving("bg@shell.example"));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // No result callback is passed; the test follows the logout through the status observer
        // instead.
        application.getService().getAccountHandler().logoutAndClearAccount(null);
        TestBackend.waitFor("status 4", () -> status[0] == 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
