package com.pellenex.trax;

import android.os.Looper;

import com.pellenex.trax.backend.BackendServer;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one backend stand-in per test sandbox, with the app pointed at it by the
 * system properties the client reads, and a wait that runs the main looper meanwhile.
 */
public final class TestBackend
{
    private static BackendServer s_server;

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
        return s_server;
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
}
