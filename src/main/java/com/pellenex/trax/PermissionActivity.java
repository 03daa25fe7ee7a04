/*
 * Gatekeeper screen that requests five runtime permissions once, then hands off to TraxActivity.
 * onCreate reads the Permissions_Shown flag from the private Security preferences. If the flag is
 * unset it calls checkPermissions; if it is set it goes straight to startMainActivity. The
 * permission callback stores the flag only when no permission was denied; otherwise showWarning
 * opens a dialog whose button or cancel finishes the activity, so the next launch asks again.
 * startMainActivity shows the inherited loader, registers this activity as a service user with
 * WTSApplication and launches TraxActivity after a 1.5 second delay.
 */
package com.pellenex.trax;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

public class PermissionActivity extends TraxMainActivity
{
    // Permissions
    private static int MULTIPLEASK = 1;

    // Alert
    private AlertDialog warningDialog;


    // SLOT: CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // SUPER
        super.onCreate(savedInstanceState);

        // STYLE
        setContentView(R.layout.activity_permission);

        // Now depending on permission setup will start the main activity or ask for permissions
        SharedPreferences preferences = getSharedPreferences("Security", MODE_PRIVATE);
        // The flag defaults to false, so a first launch, or a launch after app data is cleared,
        // goes through the permission request.
        if (preferences.getBoolean("Permissions_Shown", false) == false)
        {
            this.checkPermissions();
        }
        else
        {
            this.startMainActivity();
        }
    }

    // FUNC START ACTIVITY
    private void startMainActivity()
    {
        // Show
        this.showLoader();

        // Register
        WTSApplication app = (WTSApplication)this.getApplication();
        // Registering as a service user makes WTSApplication create or restart its TraxService
        // before TraxActivity opens.
        app.registerServiceUser(this);

        // START IN 1.5 sec
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run ()
            {
                // The delayed task outlives a back press; skipping it when the activity is
                // finishing keeps a closed screen from launching TraxActivity.
                if (PermissionActivity.this.isFinishing())
                {
                    return;
                }
                Intent intent = new Intent(PermissionActivity.this, TraxActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_static, R.anim.activity_static);

                // Finishing removes this screen from the back stack, so back from TraxActivity
                // does not return here.
                PermissionActivity.this.finish();
            }
        }, 1500);
    }

    // FUNC: CHECK PERMISSIONS
    private void checkPermissions()
    {
        // Runtime permission requests exist from API 23; older versions grant permissions at
        // install, so the request is skipped.
        if (Build.VERSION.SDK_INT >= 23)
        {
            this.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.READ_PHONE_STATE", "android.permission.CAMERA" }, MULTIPLEASK);
        }
        else
        {
            this.startMainActivity();
        }
    }

    // IMPL: PERMISSION
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (PermissionActivity.MULTIPLEASK == requestCode)
        {
            // An empty result array, which Android delivers when the request is interrupted, skips
            // this loop and is treated as all granted.
            for (int permissionResult :  grantResults)
            {
                if (permissionResult == PackageManager.PERMISSION_DENIED)
                {
                    this.showWarning();
                    return;
                }
            }

            // No permission was denied => remember it and start
            SharedPreferences preferences = getSharedPreferences("Security", MODE_PRIVATE);
            // commit writes synchronously, so the flag is on disk before the delayed launch is
            // scheduled.
            preferences.edit().putBoolean("Permissions_Shown", true).commit();
            this.startMainActivity();
        }
    }

    // FUNC: SHOW WARNING
    private void showWarning()
    {
        // Kept in a field so onDestroy can dismiss the dialog if the activity is destroyed while
        // it is showing.
        this.warningDialog = new AlertDialog.Builder(this).setTitle(R.string.warning_title)
                                            .setMessage(R.string.warning_permissions)
                                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    PermissionActivity.this.finish();
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface dialog)
                                                {
                                                    PermissionActivity.this.finish();
                                                }
                                            })
                                            .create();
        this.warningDialog.show();
    }

    // SLOT: DESTROY
    @Override
    protected void onDestroy()
    {
        // Close dialog
        if (this.warningDialog != null)
        {
            this.warningDialog.dismiss();
        }

        // SUPER
        super.onDestroy();
    }
}
