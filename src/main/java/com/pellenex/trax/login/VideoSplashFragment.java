/*
 * Shows the login-or-register splash screen. It inflates a layout with a sign-in button, a
 * register button, a video view and a background image, tints both buttons, and forwards their
 * clicks to a WTSLoginSplashButtonListener supplied by the host. A looping intro video from the
 * app's raw resources starts when the view is created and again on every resume, so playback
 * restarts after the fragment returns to the foreground. If the player reports an error, the video
 * view is hidden and the error is treated as handled.
 */
package com.pellenex.trax.login;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pellenex.trax.R;
import com.pellenex.trax.utils.DrawableUtils;

public class VideoSplashFragment extends Fragment {

    private Button m_signInButton;
    private Button m_registerButton;
    private VideoView m_videoView;
    private ImageView m_backgroundView;

    /**
     * Null until setListener is called; button clicks before that do nothing.
     */
    private WTSLoginSplashButtonListener m_listener;

    public VideoSplashFragment() {

    }
    public interface WTSLoginSplashButtonListener {
        void onLoginButtonClicked();
        void onRegisterButtonClicked();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wtslogin_or_register, container, false);

        m_signInButton = (Button) view.findViewById(R.id.wts_login_main_button);
        m_registerButton = (Button) view.findViewById(R.id.wts_login_register_button);
        m_videoView = (VideoView) view.findViewById(R.id.wts_login_main_video_view);
        m_backgroundView = (ImageView) view.findViewById(R.id.wts_login_main_background_view);

        // Each button is tinted from its existing background: register with the theme color,
        // sign-in with white.
        m_registerButton.setBackground(DrawableUtils.tintDrawable(m_registerButton.getBackground(), ContextCompat.getColor(getContext(), R.color.generic_button_theme_color)));
        m_signInButton.setBackground(DrawableUtils.tintDrawable(m_signInButton.getBackground(), ContextCompat.getColor(getContext(), R.color.color_white)));

        m_signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_listener != null)
                    m_listener.onLoginButtonClicked();
            }
        });

        m_registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_listener != null)
                    m_listener.onRegisterButtonClicked();

            }
        });

        startSplashVideo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view already exists by now, so resetting the URI here restarts playback after the
        // fragment was paused.
        startSplashVideo();
    }

    private void startSplashVideo() {
        String packageName = getActivity().getApplicationContext().getPackageName();
        // Builds an android.resource URI pointing at the raw resource leafs_intro_h264 in this
        // app's own package.
        Uri uri = Uri.parse("android.resource://"+packageName+"/raw/leafs_intro_h264");
        // Made visible again because an earlier error may have hidden it.
        m_videoView.setVisibility(View.VISIBLE);
        m_videoView.setVideoURI(uri);
        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set on the MediaPlayer once it is prepared, since VideoView has no
                // looping setter of its own.
                mp.setLooping(true);
            }
        });
        m_videoView.requestFocus();
        m_videoView.start();
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and does not go on to report completion.
        m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                m_videoView.setVisibility(View.INVISIBLE);
                return true;
            }
        });
    }

    public void setListener(WTSLoginSplashButtonListener listener) {
        m_listener = listener;
    }

}
