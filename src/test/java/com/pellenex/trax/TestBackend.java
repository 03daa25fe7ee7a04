package com.pellenex.trax;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.pellenex.trax.backend.BackendServer;
import com.pellenex.trax.core.handler.StatusHandler;
import com.pellenex.trax.core.service.TraxService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one backend stand-in per test sandbox, emptied for each test, with the app pointed at it by the
 * system properties the client reads, and a wait that runs the main looper meanwhile.
 */
public final class TestBackend
{
    public static final String PASSWORD = "secret1";

    private static BackendServer s_server;
    private static Object s_application;

    private TestBackend()
    {
    }

    public static synchronized BackendServer get() throws Exception
    {
        if (s_server == null)
        {
            s_server = BackendServer.start(0);
            System.setProperty("trax.backend.url", s_server.getUrl());
            System.setProperty("trax.push.url", s_server.getPushUrl());
        }
        // each test (a new application) starts with an empty server
        if (s_application != RuntimeEnvironment.getApplication())
        {
            s_application = RuntimeEnvironment.getApplication();
            s_server.reset();
        }
        return s_server;
    }

    /**
     * Adds an account on the stand-in and logs the app's service in with it as LoginFragment does,
     * with a connector registered as the screens do; returns once the load chain has ended with
     * the live-update observer.
     */
    public static TraxService login(String email) throws Exception
    {
        get().addAccount(email, PASSWORD, "Ann", "Lee");
        WTSApplication application = (WTSApplication)RuntimeEnvironment.getApplication();
        final TraxService service = application.getService();
        application.registerServiceConnector(service);
        final int[] status = { -1 };
        service.getStatusHandler().registerObserver(new StatusHandler.StatusObserver()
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
        waitFor("the login screen's status", () -> status[0] == 4);
        service.getAccountHandler().loginAccount(email, PASSWORD, null);
        waitFor("the load chain of " + email, () -> status[0] == 6 && get().isObserving(email));
        return service;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The last alert shown (loaders left out), or null. */
    public static AlertDialog latestAlert()
    {
        AlertDialog alert = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
            {
                alert = (AlertDialog)dialog;
            }
        }
        return alert;
    }
}
