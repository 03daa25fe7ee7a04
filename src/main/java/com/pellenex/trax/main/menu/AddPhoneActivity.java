/*
 * Screen where the user types an email address to add a phone tracker, then saves it from the
 * toolbar menu. Saving checks the address locally and, if valid, sends an add request through the
 * application's tracker handler with this activity as the callback. A loader covers the wait. The
 * callback either returns RESULT_OK and closes the screen, or shows the local error.
 */
package com.pellenex.trax.main.menu;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.utils.StringUtils;
import com.pellenex.trax.utils.WTSUtils;

/**
 * Activity where the adding of phones take place.
 */

public class AddPhoneActivity extends TraxMainActivity implements TrackerHandler.TrackerHandlerCallback {







    /**
     * The email address to add; read only when the save item is pressed.
     */
    private EditText m_phoneEmailInput;

    private Toolbar m_toolbar;
    private RelativeLayout m_rootView;
    private ImageView m_tooltipImage;






    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_phone);

        m_phoneEmailInput = (EditText) findViewById(R.id.activity_add_phone_email_input);
        m_toolbar = (Toolbar) findViewById(R.id.toolbar);
        m_rootView = (RelativeLayout)findViewById(R.id.activity_add_phone_root_view);
        m_tooltipImage = (ImageView)findViewById(R.id.activity_add_phone_image);

        // Hides the tooltip image while the keyboard is likely open and shows it again once the
        // root view grows back. A difference of exactly 100dp matches neither branch, so visibility
        // stays as it was.
        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Root view height minus this layout's height. It grows when the window is
                        // resized for the soft keyboard.
                        int heightDiff = m_rootView.getRootView().getHeight() - m_rootView.getHeight();
                        // 100dp in pixels: at density 2.0 this is 200, so a 600px difference hides
                        // the image and a 50px one shows it.
                        float threshold = 100 * getResources().getDisplayMetrics().density;
                        if (heightDiff > threshold) { // A large height diff is usually due to a keyboard.
                            m_tooltipImage.setVisibility(View.GONE);
                        }
                        if (heightDiff < threshold) { // A large height diff is usually due to a keyboard.
                            m_tooltipImage.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Resizing instead of panning makes the layout shrink when the keyboard opens, which is
        // what the height check above measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setSupportActionBar(m_toolbar);
        m_toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon only closes the screen and sets no result.
                finish();


            }
        });

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.trax_basic_save_menu, menu);

        // Returning true makes the inflated save menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item other than save leaves this false, and super is not consulted.
        boolean didHandle = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                onSaveButtonClicked();
                didHandle = true;
                break;
        }

        return didHandle;
    }




    /**
     * Validates the address before any network call. An invalid one only shows a dialog and never
     * starts the loader.
     */
    private void onSaveButtonClicked() {
        String email = m_phoneEmailInput.getText().toString();
        // The request always carries an empty message; nothing on this screen sets one.
        String message = "";
        if (StringUtils.isValidEmail(email)) {
            WTSApplication app = (WTSApplication) getApplication();
            TrackerHandler handler = app.getService().getTrackerHandler();

            // Hidden again in didCompleteRequest, which runs for both success and failure.
            showLoader();

            Log.d("ALVOR","ADD PHONE ENGAGED");

            Tracker trackerToAdd = new Tracker();
            // The new tracker takes the app's primary color, converted from a color int to a hex
            // string.
            trackerToAdd.setColorString(WTSUtils.intColorToHexString(ContextCompat
                    .getColor(this, R.color.ColorPrimary)));
            // Passing this makes didCompleteRequest below receive the outcome.
            handler.addPhoneTracker(email, message, trackerToAdd, this);

        }
        else {
            // The dialog's title and text are both taken from string resources.
            showAlertDialog(getString(R.string.dialog_register_failed_to_login_topic),
                            getString(R.string.dialog_generic_not_valid_email));
        }
    }

    // TRACKER HANDLER CALLBACK
    @Override
    public void didCompleteRequest(boolean success, String localError, String serverMessage) {

        hideLoader();

        if (success) {
            // Lets the opening activity tell a completed add apart from the back icon, which sets
            // no result.
            setResult(RESULT_OK);
            finish();
        }
        else {
            // The local error text is shown as the dialog title, with no message body.
            showAlertDialog(localError, null);
        }
    }


}
