/*
 * Robolectric test of PermissionActivity's denial path. It answers the request with one denial,
 * checks the warning text and dismisses the dialog. It then expects the activity to finish without
 * starting any explicit screen, and a fresh instance to ask again.
 */
package com.pellenex.trax;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest
{
    /** One permission denied shows the warning and ends the app; the next launch asks again. */
    @Test
    public void oneDenialShowsTheWarningAndEnds() throws Exception
    {
        // Empties the local backend and sets the URL properties the app reads before the activity
        // starts.
        TestBackend.get();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {0, 0, PackageManager.PERMISSION_DENIED, 0, 0});
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.warning_permissions), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Two seconds of looper time let any delayed start run before the started intents are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
        {
            // An intent without a component, such as an implicit one, passes; a started explicit
            // screen fails the test.
            assertNull(started.getComponent());
        }

        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNotNull(shadowOf(again).getLastRequestedPermission());
    }
}
