/*
 * Base activity shared by the app's screens, giving them one reusable blocking progress dialog and
 * a way to show a one-button alert from any thread. showLoader creates the dialog lazily and
 * reuses it, and hideLoader only hides it. onDestroy dismisses the dialog so its window is
 * released with the activity.
 */
package com.pellenex.trax;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class TraxMainActivity extends AppCompatActivity
{
    // DATA
    private ProgressDialog m_progress;


    // MAIN FUNC
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // SLOT: DESTROY
    @Override
    protected void onDestroy()
    {
        // Dismiss loader
        if (this.m_progress != null)
        {
            // Dismiss rather than hide here, since a dialog still attached when the activity dies
            // leaks its window.
            this.m_progress.dismiss();
        }

        // SLOT
        super.onDestroy();
    }

    // RESUME
    public void onResume()
    {
        super.onResume();
    }

    // LOADER: VISIBILITY
    public void showLoader()
    {
        // Uses the generic loading strings; the two-argument overload does the work.
        this.showLoader(this.getString(R.string.dialog_basic_loading_topic), this.getString(R.string.dialog_basic_loading_description));
    }

    // FUNC: SHOW LOADER
    public void showLoader(String topic, String message)
    {
        // Prepare
        if (this.m_progress == null)
        {
            // Created once per activity; later calls only update the title and message of the same
            // dialog.
            this.m_progress = new ProgressDialog(this);
        }

        // Show
        this.m_progress.setCancelable(false);
        this.m_progress.setTitle(topic);
        this.m_progress.setMessage(message);
        this.m_progress.show();
    }

    // LOADER: HIDE LOADER
    public void hideLoader()
    {
        // Hide
        if (this.m_progress != null)
        {
            // hide keeps the dialog instance, so the next showLoader can show it again without
            // rebuilding it.
            this.m_progress.hide();
        }
    }

    // FUNC: SHOW ALERT DIALOG
    public void showAlertDialog()
    {
        this.showAlertDialog(this.getString(R.string.dialog_alert_generic_issue_topic), this.getString(R.string.dialog_alert_generic_issue_description));
    }

    // FUNC: SHOW ALERT DIALOG
    public void showAlertDialog(final String title, final String description)
    {
        // Posting to the UI thread lets callers invoke this from background threads; each call
        // builds a new dialog, so repeated calls stack alerts.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run ()
            {
                // Show dialog
                new AlertDialog.Builder(TraxMainActivity.this).setTitle(title).setMessage(description)
                                                              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                                              {
                                                                  public void onClick(DialogInterface dialog, int which)
                                                                  {
                                                                      dialog.dismiss();
                                                                  }
                                                              })
                                                              .show();
            }
        });
    }
}
