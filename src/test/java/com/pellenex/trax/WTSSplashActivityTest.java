/*
 * Drives the launch flow under Robolectric, building each screen from the Intent the previous
 * screen started and checking that each screen finishes itself after handing over. The permission
 * screen's request is answered with all five permissions granted before the flow moves on to the
 * main screen. With no logged-in account, the main screen hands over to the login screen, whose
 * main button must be visible.
 */
package com.pellenex.trax;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WTSSplashActivityTest
{
    /** Splash, then the permission screen, then the main screen, which sends a stranger to the login screen. */
    @Test
    public void launchReachesTheLoginScreen() throws Exception
    {
        // Called only for its effect, before any screen is built; the returned server is not used
        // here.
        TestBackend.get();
        Activity splash = Robolectric.buildActivity(WTSSplashActivity.class).setup().get();
        Intent next = next(splash, PermissionActivity.class);
        assertTrue(splash.isFinishing());

        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // The result array passed below holds one entry per requested permission, so it must keep
        // this same length.
        assertEquals(5, request.requestedPermissions.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Zero is PackageManager.PERMISSION_GRANTED, so every permission is reported granted; the
        // shadow grant just above makes permission checks agree with this result.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0, 0, 0, 0});
        // Advancing the main looper's clock by 1.5 seconds runs whatever the permission screen
        // posted with a delay up to that long, after which its next activity must have been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        next = next(permissions, TraxActivity.class);
        assertTrue(permissions.isFinishing());

        TraxActivity main = Robolectric.buildActivity(TraxActivity.class, next).setup().get();
        next = next(main, WTSLoginActivity.class);
        assertTrue(main.isFinishing());
        Activity login = Robolectric.buildActivity(WTSLoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.wts_login_main_button).isShown());
    }

    /**
     * Takes the next activity started by from and fails unless its class is expected. If none was
     * started, the shadow returns null and the test fails with an exception. The Intent is
     * returned so the next screen can be built from it.
     */
    static Intent next(Activity from, Class<? extends Activity> expected)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
