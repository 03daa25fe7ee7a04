/*
 * Checks that the map's status banner reports a lost server connection and that tapping it
 * reconnects, using Robolectric and the test backend. The test clears any socket left in the
 * service's static field, logs in, opens the map and sets a location, then checks that the banner
 * is blank. It then takes the emulated network away and drops the user's connections on the
 * backend side. Once the banner shows the server-down text, it puts the network back, taps the
 * banner and waits until the backend observes the user again.
 */
package com.pellenex.trax.main.map.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.core.connection.Connection;
import com.pellenex.trax.main.map.MapScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.pellenex.trax.main.map.MapScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusUpdatesControllerTest
{
    @Test
    public void lostConnectionShowsTheBannerAndTappingItReconnects() throws Exception
    {
        String email = "net@mail.example";
        // Runs before login and before the map opens, so the service finds no leftover socket when
        // it starts.
        startWithoutSocket();
        TestBackend.login(email);
        TraxActivity activity = MapScreen.open();
        MapScreen.locate(52.5, 13.4);
        View banner = activity.findViewById(R.id.mainmap_statusview);
        // A blank banner is the connected state, and the last wait returns to it.
        assertEquals("", text(banner));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the tap.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline to anything that asks the
        // connectivity service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The backend also closes this user's sockets, so the loss is seen from both ends.
        TestBackend.get().dropConnections(email);
        String down = activity.getString(R.string.status_server_down);
        // The banner changes asynchronously, so the test waits for the text instead of reading it
        // once.
        TestBackend.waitFor("the connection banner", () -> down.equals(text(banner)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // performClick returns true only when a click listener is set, so this also proves the
        // banner is tappable.
        assertTrue(banner.performClick());
        // The reconnecting text is expected at once, before the backend has seen the new
        // connection.
        assertEquals(activity.getString(R.string.status_reconnecting), text(banner));
        // The test finishes only when both hold: the backend observes the user and the banner is
        // blank again.
        TestBackend.waitFor("the reconnection", () -> TestBackend.get().isObserving(email) && text(banner).isEmpty());
    }

    /**
     * The service keeps its socket in a static field, which outlives the application of an earlier
     * test in this sandbox; a fresh process starts without one, so the service opens its own.
     */
    private static void startWithoutSocket() throws Exception
    {
        // The private static field is looked up by name, so renaming it makes this throw
        // NoSuchFieldException.
        Field field = Class.forName("com.pellenex.trax.core.service.MainService").getDeclaredField("sm_connection");
        field.setAccessible(true);
        // A null target works here because the field is static.
        Connection connection = (Connection) field.get(null);
        if (connection != null && connection.isOpen())
        {
            connection.close();
        }
        // The field is cleared whether or not a socket was open.
        field.set(null, null);
    }
}
