package com.pellenex.trax;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launch splash. From API 23 it hands over to PermissionActivity; below that it registers as
 * service user and opens TraxActivity after 1.5 s.
 */
public class WTSSplashActivity extends TraxMainActivity
{
    // Consts
    // Request code for Google Play Services updates.
    private static final int RequestGoogleServiceUpdate = 1001;

    // Data
    private boolean m_shouldStartApplication = true;

    // MAIN FUNC
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Super
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_main);

        // Check if runtime permissions are needed. If so, go to the 'permissions screen'.
        if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
            // Finished so that PermissionActivity replaces the splash in the back stack.
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Start the main application view.
            this.startMainApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result except the Play Services update code finishes the splash, e.g. TraxActivity
        // returning for request 0.
        if (requestCode != WTSSplashActivity.RequestGoogleServiceUpdate)
        {
            this.finish();
        }
    }

    @Override
    protected void onStart()
    {
        // Super
        super.onStart();
    }

    // HELPER: START THE MAIN PART OF THE APP.
    private void startMainApp()
    {
        // check flag
        if (!m_shouldStartApplication)
        {
            // Cleared in onDestroy.
            return;
        }


        {
            WTSApplication app = (WTSApplication) this.getApplication();
            app.registerServiceUser(this);

            // Service
            {
                // START IN 1.5 sec
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!m_shouldStartApplication)
                        {
                            return;
                        }
                        // The splash stays underneath until TraxActivity returns a result.
                        Intent intent = new Intent(WTSSplashActivity.this, TraxActivity.class);
                        startActivityForResult(intent, 0);
                        overridePendingTransition(R.anim.activity_static, R.anim.activity_static);
                    }
                }, 1500);
            }
        }
    }
    // END

    // SLOT: DESTROY
    @Override
    public void onDestroy()
    {
        // Unregister
        WTSApplication application = (WTSApplication) this.getApplication();
        // On the API 23+ path nothing was registered; removing is harmless, but an empty set still
        // calls stopService.
        application.unregisterServiceUser(this);

        // Stop
        m_shouldStartApplication = false;

        // Super
        super.onDestroy();
    }
}
