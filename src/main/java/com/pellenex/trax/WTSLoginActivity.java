/*
 * Login entry screen that shows a video splash with register and login buttons and moves to
 * TraxActivity once the user is logged in. It registers with WTSApplication as a service user in
 * onCreate and as a connector in onStart. On each resume it observes the service's StatusHandler.
 * Either a stored logged-in flag found on resume or an authenticated status from the observer
 * leads to startMainAppAcivity, which launches TraxActivity in a fresh task and finishes this
 * screen. onDestroy undoes all three registrations.
 */
package com.pellenex.trax;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.pellenex.trax.core.handler.StatusHandler;
import com.pellenex.trax.login.LoginFragment;
import com.pellenex.trax.login.RegisterActivity;
import com.pellenex.trax.login.VideoSplashFragment;

public class WTSLoginActivity extends TraxMainActivity implements StatusHandler.StatusObserver {
    private int m_lastStatus;

    public Toolbar m_toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super
        super.onCreate(savedInstanceState);

        Log.d("WTSLoginActivity", "Create");

        setContentView(R.layout.activity_wtslogin_acivity);

        m_toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(m_toolbar);

        m_toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);

        // Back pops the login fragment added by showSigninFragment and hides the toolbar again,
        // returning to the bare splash.
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getSupportFragmentManager().popBackStack();

                m_toolbar.setVisibility(View.GONE);
            }
        });

        // Hidden until showSigninFragment shows it, so the splash appears without a back arrow.
        m_toolbar.setVisibility(View.GONE);

        VideoSplashFragment videoSplashFragment = new VideoSplashFragment();
        videoSplashFragment.setListener(new VideoSplashFragment.WTSLoginSplashButtonListener() {
            @Override
            public void onRegisterButtonClicked() {

                // Not logged in until the guide's login succeeds, so the next onResume here stays on
                // the login screen.
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
            }

            @Override
            public void onLoginButtonClicked() {
                // popup slides in
                showSigninFragment();
            }
        });

        // Uses replace without addToBackStack, so the splash is the base content that back cannot
        // pop.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_wtslogin_mainframe, videoSplashFragment).commit();

        // Start
        WTSApplication app = (WTSApplication) this.getApplication();
        app.registerServiceUser(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("WTSLoginActivity", "Start");

        WTSApplication app = (WTSApplication) this.getApplication();
        app.registerServiceConnector(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("WTSLoginActivity", "resume");

        // Remove any notifications.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // init
        m_lastStatus = -1;

        // register
        WTSApplication application = (WTSApplication) getApplication();
        // m_lastStatus is reset just above, so the first status delivered after a resume is
        // treated as new unless it equals -1; getService creates the service if none exists yet.
        StatusHandler statusHandler = application.getService().getStatusHandler();
        statusHandler.registerObserver(this);

        // directly proceed to the main app when already logged in
        if (application.isLoggedIn())
            startMainAppAcivity();
    }

    public void startMainAppAcivity() {
        Intent intent = new Intent(this, TraxActivity.class);

        // Start in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // CLEAR_TASK removes the existing task's activities and finish() below ends this one too,
        // so back from TraxActivity leaves the app.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        finish();
    }

    private void showSigninFragment() {
        // Show Back button
        m_toolbar.setVisibility(View.VISIBLE);

        // push the login fragment
        LoginFragment dialog = new LoginFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(R.id.activity_wtslogin_dialog_container, dialog);
        // Added on top of the splash and recorded on the back stack, so the toolbar's back handler
        // can pop it.
        ft.addToBackStack("DialogFragment");

        ft.commit();
    }

    // OBSERVER
    @Override
    public void initialStatus(int status) {
        didChangeStatus(status);
    }

    @Override
    public void didChangeStatus(int status) {
        // Only if activity is visible
        if (getWindow().isActive() == true) {
            // The window check above skips statuses while the window is not active; this check
            // then drops repeats, so two StatusAuthenticated updates in a row launch TraxActivity
            // only once.
            if (status != m_lastStatus) {
                // Set
                m_lastStatus = status;

                // Status
                switch (status) {
                    case StatusAuthenticated:
                        startMainAppAcivity();
                        break;

                    default:
                        break;
                }
            }
        }
    }
    // END: OBSERVER

    @Override
    public void onDestroy() {
        // Super
        super.onDestroy();

        // Unregister
        WTSApplication application = (WTSApplication) getApplication();
        // Unregisters in reverse order of registration: first the status observer, then the
        // connector, so the last one leaving disconnects the service, then the user, so the last
        // one leaving stops it.
        application.getService().getStatusHandler().unregisterObserver(this);
        application.unregisterServiceConnector(this);
        application.unregisterServiceUser(this);

        Log.d("WTSLoginActivity", "Destroy");
    }
}
