package com.pellenex.trax.core.service;

import android.content.SharedPreferences;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.handler.StatusHandler;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the service: the connection is one static socket shared by every service of the
 * sandbox, so a test that follows the status from the start closes it first.
 */
final class TestService
{
    private TestService()
    {
    }

    static WTSApplication app()
    {
        return (WTSApplication)RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs()
    {
        return app().getSharedPreferences("TraxSettings", 0);
    }

    /** The app's service, its shared socket closed. */
    static TraxService fresh() throws Exception
    {
        TestBackend.get();
        TraxService service = app().getService();
        close(service);
        return service;
    }

    /** A new start of the service on the stored data, as WTSApplication starts it. */
    static TraxService start()
    {
        TraxService service = new TraxService(app(), app());
        service.onCreate();
        return service;
    }

    static void close(final TraxService service) throws Exception
    {
        service.disconnectService();
        TestBackend.waitFor("the socket to close", () -> !service.getConnection().isOpen());
    }

    /** The methods the stand-in has received since the mark (a size of its request log). */
    static List<String> methods(int mark) throws Exception
    {
        List<String> methods = new ArrayList<>();
        for (JSONObject request : TestBackend.get().getReceived().subList(mark, TestBackend.get().getReceived().size()))
        {
            methods.add(request.optString("method"));
        }
        return methods;
    }

    /** The statuses the service reports from now on, the current one first. */
    static List<Integer> statuses(TraxService service)
    {
        final List<Integer> statuses = new ArrayList<>();
        service.getStatusHandler().registerObserver(new StatusHandler.StatusObserver()
        {
            @Override
            public void didChangeStatus(int newStatus)
            {
                statuses.add(newStatus);
            }

            @Override
            public void initialStatus(int newStatus)
            {
                statuses.add(newStatus);
            }
        });
        return statuses;
    }
}
