package com.pellenex.trax.main;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the main screen: an account's map, taps and drags on real views, dialogs, the snackbar. */
public final class MainScreen
{
    private MainScreen()
    {
    }

    public static TraxService service()
    {
        return ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
    }

    /** Logs a new account in and builds the main screen as the app does after login. */
    public static TraxActivity open(String email) throws Exception
    {
        login(email);
        TraxActivity activity = Robolectric.buildActivity(TraxActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void login(String email) throws Exception
    {
        // the alert sounds play as on a device
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        TestBackend.login(email);
        // as LoginFragment does once the account is loaded
        ((WTSApplication) RuntimeEnvironment.getApplication()).setLoggedIn(true);
    }

    /** Runs the main looper past the fades (350 ms) and short delays. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger pressed at the first point, moved through the others and lifted at the last. */
    public static void touch(View view, float... xy)
    {
        long down = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * last + 20, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        idle();
    }

    /** Clicks the toolbar's navigation button (the hamburger or the back arrow). */
    public static void backArrow(TraxActivity activity)
    {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof ImageButton)
            {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    public static AlertDialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Picks an entry of the latest dialog's item list. */
    public static void pick(int which)
    {
        dialog().getListView().performItemClick(null, which, which);
        idle();
    }

    public static void press(int button)
    {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The text of the snackbar showing in the activity, or null. */
    public static String snackbar(TraxActivity activity)
    {
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, int id)
    {
        if (view.getId() == id)
        {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** A device known to the stand-in, added to the account through the app's tracker handler. */
    public static Tracker addTracker(String trackerId, String name) throws Exception
    {
        TestBackend.get().registerDevice(trackerId, "1234");
        final Tracker tracker = new Tracker();
        tracker.setTrackerID(trackerId);
        tracker.setName(name);
        tracker.setColorString("#FF3366");
        // as the settings screen does before it registers the tracker
        tracker.setSpeedAlertSettings(new ArrayList<SpeedAlertSettings>());
        tracker.setBatteryAlertSettings(new ArrayList<BatteryAlertSettings>());
        final boolean[] done = {false};
        service().getTrackerHandler().registerTracker(tracker, "1234", new TrackerHandler.TrackerHandlerCallback()
        {
            @Override
            public void didCompleteRequest(boolean success, String error, String serverMessage)
            {
                done[0] = success;
            }
        });
        TestBackend.waitFor("tracker " + trackerId, () -> done[0]);
        return tracker;
    }

    /** A geofence created through the app's geofence handler. */
    public static Geofence addGeofence(String name, String type, String points, float radius) throws Exception
    {
        Geofence geofence = new Geofence();
        geofence.setName(name);
        geofence.setType(type);
        geofence.setPoints(points);
        geofence.setRadius(radius);
        geofence.setColorString("#3366FF");
        final boolean[] done = {false};
        service().getGeofenceHandler().registerGeofence(geofence, new GeofenceHandler.GeofenceHandlerCallback()
        {
            @Override
            public void didCompleteRequest(boolean success, String error, String serverMessage)
            {
                done[0] = success;
            }
        });
        TestBackend.waitFor("geofence " + name, () -> done[0]);
        return geofence;
    }
}
