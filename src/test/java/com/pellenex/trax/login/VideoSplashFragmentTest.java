/*
 * Robolectric tests of the login landing screen. The VideoView plays a raw resource and loops it
 * once prepared. Register starts RegisterActivity directly. Sign in shows the login fragment, and
 * the toolbar's navigation button closes that fragment and hides the toolbar. The screen also
 * holds the application's service while it lives. Each test obtains TestBackend before building
 * the activity.
 */
package com.pellenex.trax.login;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.WTSLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoSplashFragmentTest
{
    /** The landing plays the looping video behind Sign in and Register. */
    @Test
    public void landingPlaysTheVideoBehindSignInAndRegister() throws Exception
    {
        TestBackend.get();
        WTSLoginActivity activity = Robolectric.buildActivity(WTSLoginActivity.class).setup().get();
        VideoView video = (VideoView)activity.findViewById(R.id.wts_login_main_video_view);
        ShadowVideoView player = shadowOf(video);
        assertTrue(video.isShown());
        // The URI is built from the package name and the raw resource name. The next line confirms
        // that resource exists in the build, so the URI points at a real file.
        assertEquals("android.resource://com.pellenex.trax/raw/leafs_intro_h264", player.getVideoURIString());
        assertNotEquals(0, activity.getResources().getIdentifier("leafs_intro_h264", "raw", activity.getPackageName()));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // ShadowVideoView never prepares a player. The test hands a fresh MediaPlayer to the app's
        // prepared listener and checks that the listener turns looping on.
        MediaPlayer mediaPlayer = new MediaPlayer();
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());

        activity.findViewById(R.id.wts_login_register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Sign in shows the login fragment. Idling completes its transaction, so the login button
        // and toolbar are visible.
        activity.findViewById(R.id.wts_login_main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.fragment_wtslogin_login_button).isShown());
        assertTrue(activity.m_toolbar.isShown());
        // The toolbar's navigation button is its ImageButton child. Clicking each such child
        // closes the fragment, hiding the toolbar and emptying the container.
        for (int i = 0; i < activity.m_toolbar.getChildCount(); i++)
        {
            if (activity.m_toolbar.getChildAt(i) instanceof ImageButton)
            {
                activity.m_toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.m_toolbar.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.activity_wtslogin_dialog_container));
    }

    /** Register starts no session, so coming back from registration stays on the landing. */
    @Test
    public void backFromRegisterStaysOnTheLanding() throws Exception
    {
        TestBackend.get();
        ActivityController<WTSLoginActivity> controller = Robolectric.buildActivity(WTSLoginActivity.class).setup();
        WTSLoginActivity activity = controller.get();
        activity.findViewById(R.id.wts_login_register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Runs the lifecycle of a user returning from registration. The landing must neither
        // finish nor start another activity.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Closing the login screen releases the service it held. */
    @Test
    public void closingTheLandingReleasesTheService() throws Exception
    {
        TestBackend.get();
        ActivityController<WTSLoginActivity> controller = Robolectric.buildActivity(WTSLoginActivity.class).setup();
        WTSApplication application = (WTSApplication) controller.get().getApplication();
        // While the landing is alive the application counts it as a service user. Finishing and
        // destroying the activity must drop that claim.
        assertTrue(application.hasServiceUsers());
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(application.hasServiceUsers());
    }
}
