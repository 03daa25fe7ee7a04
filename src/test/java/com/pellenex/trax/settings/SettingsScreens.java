package com.pellenex.trax.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.service.TraxService;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the settings screens: reaching them as a user does, and answering the photo pickers. */
public final class SettingsScreens
{
    private SettingsScreens()
    {
    }

    /** A new account logged in through the app's service, and the main screen open as after the login screen. */
    public static TraxActivity mainScreen(String email) throws Exception
    {
        TestBackend.login(email);
        ((WTSApplication) RuntimeEnvironment.getApplication()).setLoggedIn(true);
        return Robolectric.buildActivity(TraxActivity.class).setup().get();
    }

    /** Opens the activity that `from` started last, as the system would. */
    public static <T extends Activity> T open(Activity from, Class<T> cls)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps the history button in the tracker's bottom drawer on the main screen; returns the main screen. */
    public static TraxActivity historyOf(TraxActivity trax, String trackerId)
    {
        TraxService service = ((WTSApplication) RuntimeEnvironment.getApplication()).getService();
        trax.getMainMapFragment().getBottomDrawerCtrl().showBottomNavigationDrawer(service.getTrackerHandler().existingTracker(trackerId));
        shadowOf(Looper.getMainLooper()).idle();
        trax.findViewById(R.id.fragment_bottom_drawer_tracker_history_button).performClick();
        return trax;
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public static void returnResult(Activity child, Activity parent)
    {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A device on the account as the server holds it once bought: added through the app's service, having reported its position. */
    public static Tracker addDevice(TraxService service, String trackerId) throws Exception
    {
        TestBackend.get().registerDevice(trackerId, "1234");
        TestBackend.get().feedStatus(trackerId, 59.91, 10.75, 0.8, 12);
        Tracker tracker = new Tracker();
        tracker.setTrackerID(trackerId);
        tracker.setName("Rex");
        tracker.setColorString("#FF9326");
        tracker.setCapabilities(7);
        tracker.setSpeedAlertSettings(new ArrayList<SpeedAlertSettings>());
        tracker.setBatteryAlertSettings(new ArrayList<BatteryAlertSettings>());
        final boolean[] added = {false};
        service.getTrackerHandler().registerTracker(tracker, "1234", (success, error, message) -> added[0] = success);
        TestBackend.waitFor("the device " + trackerId, () -> added[0]);
        return tracker;
    }

    /** Does the action and runs the looper until the screen finishes or shows an alert other than its loader; returns that alert's title, or null. */
    public static String alertAfter(Activity screen, Runnable action) throws Exception
    {
        final int before = ShadowDialog.getShownDialogs().size();
        action.run();
        final android.app.AlertDialog[] alert = {null};
        TestBackend.waitFor("an answer", () ->
        {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = before; i < shown.size(); i++)
            {
                if (shown.get(i) instanceof android.app.AlertDialog && !(shown.get(i) instanceof ProgressDialog))
                {
                    alert[0] = (android.app.AlertDialog) shown.get(i);
                }
            }
            return alert[0] != null || screen.isFinishing();
        });
        return alert[0] == null ? null : shadowOf(alert[0]).getTitle().toString();
    }

    /** Picks a photo in the screen's open photo dialog from the camera or the gallery; the cropper stand-in crops it. */
    public static void pickPhoto(FragmentActivity screen, boolean camera) throws Exception
    {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        screen.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("photoDialog");
        dialog.getDialog().findViewById(camera ? R.id.photo_choice_dialog_camera : R.id.photo_choice_dialog_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        File photo = camera ? new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
                : File.createTempFile("gallery", ".jpg", screen.getCacheDir());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The device's media provider as a camera intent with a file: output needs it on this target SDK: the file keeps its Uri. */
    public static class MediaProvider extends ContentProvider
    {
        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
