/*
 * Walks the user through adding a tracker by ID and PIN, or renewing a subscription when opened
 * with the resub extra. Save first verifies the tracker, then asks the server whether a
 * subscription key is needed. A 402 answer swaps in the subscription fragment, and the next save
 * resends the check with the typed key. Once the subscription is accepted, an inactive or
 * soon-expiring existing tracker triggers a reload and a success dialog. Otherwise the tracker
 * settings screen opens for a result, and its return shows the tracker information fragment. Two
 * flags, m_showingSubPage and m_resubbing, steer what save does and whether the tooltip reacts to
 * the keyboard.
 */
package com.pellenex.trax.main.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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
import com.pellenex.trax.WTSSplashActivity;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.ServiceTrackerHandler;
import com.pellenex.trax.main.map.TrackerInformationFragment;
import com.pellenex.trax.settings.tracker.TrackerSettingsActivity;

/**
 * Activity where the adding of tracking takes place.
 */

public class AddTrackerActivity extends TraxMainActivity {


    /* Static Members ------------------------- */

    /** The request code for adding a tracker. */
    public static final int ADDING_TRACKER = 100;
    /**
     * Status codes compared with the number parsed from a failed subscription callback's
     * localError, which must hold a decimal integer for Integer.parseInt.
     */
    private static final int SUB_BAD_REQUEST = 400;
    private static final int SUB_NEEDED = 402;
    private static final int SUB_INCORRECT_KEY = 406;
    private static final int SUB_SERVER_ERROR = 500;


    /* Member Variables ----------------------- */

    private EditText m_trackerIdInput;

    private EditText m_trackerPinInput;

    private AddSubscriptionFragment m_addSubscriptionFragment;

    private Toolbar m_toolbar;

    private RelativeLayout m_rootView;

    private ImageView m_tooltipImage;

    /**
     * Set only from the resub extra. When true, save on the subscription page verifies the key
     * directly and skips the tracker check.
     */
    private boolean m_resubbing;

    /**
     * True once the subscription fragment has been added. It picks the save branch and freezes the
     * tooltip's visibility.
     */
    private boolean m_showingSubPage;




    /* Lifecycle Methods ---------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_tracker);

        m_trackerIdInput = (EditText) findViewById(R.id.activity_add_tracker_device_id_input);
        m_trackerPinInput = (EditText) findViewById(R.id.activity_add_tracker_device_pin_input);
        m_toolbar = (Toolbar) findViewById(R.id.toolbar);
        m_rootView = (RelativeLayout)findViewById(R.id.activity_add_tracker_root_view);
        m_tooltipImage = (ImageView)findViewById(R.id.activity_add_tracker_device_image);

        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // While the subscription page shows, the listener leaves the tooltip
                        // alone, so the GONE set by showSubscriptionFragment is not undone when
                        // the keyboard closes.
                        if(!m_showingSubPage) {
                            int heightDiff = m_rootView.getRootView().getHeight() - m_rootView.getHeight();
                            // At density 3.0 the threshold is 300px: a 900px difference hides the
                            // tooltip, and 100px shows it.
                            float threshold = 100 * getResources().getDisplayMetrics().density;
                            if (heightDiff > threshold) { // A large height diff is usually due to a keyboard.
                                m_tooltipImage.setVisibility(View.GONE);
                            }
                            if (heightDiff < threshold) { // A large height diff is usually due to a keyboard.
                                m_tooltipImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        // Makes the root view shrink for the keyboard, which the height check depends on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must run before the extras check below, which can turn the flag on through
        // showSubscriptionFragment.
        m_showingSubPage = false;

        setSupportActionBar(m_toolbar);
        m_toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();


            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean gives false when the key is absent, so a plain launch takes the normal
            // add flow.
            if (extras.getBoolean("resub")) {
                m_resubbing = true;
                // The resub save path reads only the tracker ID and key from the fragment, so this
                // fixed PIN is never sent there.
                showSubscriptionFragment(extras.getString("imei"), "0000");

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.trax_basic_save_menu, menu);

        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays false for anything but the save item.
        boolean didHandle = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // Shown before every branch; each path below hides it in its final callback.
                showLoader();
                if (m_showingSubPage) {
                    if(m_resubbing) {

                        final String trackerID = m_addSubscriptionFragment.getTrackerID();
                        final String subKey = m_addSubscriptionFragment.getSubscriptionKey();

                        // The user is in the "subscription" view.
                        WTSApplication app = (WTSApplication) getApplication();
                        final TrackerHandler handler = app.getService().getTrackerHandler();

                        // The tracker already exists when renewing, so only the key is verified.
                        handler.verifySubscription(trackerID, subKey, new TrackerHandler.TrackerHandlerCallback() {
                            @Override
                            public void didCompleteRequest(boolean success, String localError, String serverMessage) {
                                hideLoader();
                                if (success) {
                                    // Subscription confirmed. Check the state of the existing tracker.
                                    Tracker tracker = handler.existingTracker(trackerID);
                                    if(tracker != null) {
                                        // Example: expiresInDays 30 reloads trackers; 120, or null
                                        // with a state other than "inactive", goes to the splash
                                        // screen.
                                        if ("inactive".equals(tracker.getState()) || (tracker.getExpiresInDays() != null
                                                && tracker.getExpiresInDays() <= 90)) { // Tracker inactive or expiring soon

                                            reloadTrackers();

                                        } else { // Tracker is active
                                            // Restarts at the splash screen without finishing this
                                            // activity.
                                            Intent intent = new Intent(AddTrackerActivity.this, WTSSplashActivity.class);
                                            startActivity(intent);
                                        }
                                    }else{
                                        Intent intent = new Intent(AddTrackerActivity.this, WTSSplashActivity.class);
                                        startActivity(intent);

                                    }
                                }
                                if (!success) {
                                    // Failure is assumed to carry a numeric code in localError.
                                    int errorCode = Integer.parseInt(localError);
                                    if (errorCode == SUB_INCORRECT_KEY) {
                                        showAlertDialog(getString(R.string.dialog_add_subscription_failed_wrong_key_topic),
                                                getString(R.string.dialog_add_subscription_failed_wrong_key_description));

                                    } else {

                                        // On any other code the server message becomes the dialog
                                        // title.
                                        showAlertDialog(serverMessage, null);
                                    }
                                }
                            }
                        });

                    }
                    else{
                        // The user is in the "subscription" view.
                        checkSubscription(m_addSubscriptionFragment.getTrackerID(), m_addSubscriptionFragment.getTrackerPin(), m_addSubscriptionFragment.getSubscriptionKey());
                    }
                } else {

                    // The user is on the main view. Do normal add tracker flow.
                    addTracker();
                }

                // Save counts as handled whatever the outcome of the asynchronous requests.
                didHandle = true;
                break;
        }

        return didHandle;
    }




    /* Public Methods ------------------------- */

    /**
     * Reloads the trackers
     */
    public void reloadTrackers(){
        WTSApplication app = (WTSApplication) getApplication();
        // The cast requires the service's tracker handler to be a ServiceTrackerHandler, or it
        // throws ClassCastException.
        ServiceTrackerHandler trackerHandler = (ServiceTrackerHandler) app.getService().getTrackerHandler();
        // Called from inside a callback that has just hidden the loader, so the loader is shown
        // again for the reload.
        showLoader();
        trackerHandler.loadTrackersFromServer(new TrackerHandler.TrackerHandlerCallback() {
            // TRACKER HANDLER CALLBACK
            @Override
            public void didCompleteRequest(boolean success, String localError, String serverMessage) {

                hideLoader();

                if (success) {
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(AddTrackerActivity.this);
                    successAlert.setTitle(R.string.subscription_successfully_activated);
                    successAlert.setMessage(R.string.subscription_successfully_activated_message);
                    successAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // When they leave dialog finish this activity
                    successAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AddTrackerActivity.this.finish();
                        }
                    });
                    successAlert.show();

                }
                else {
                    // Trackers not successfully gathered.
                    showAlertDialog(localError, null);
                }
            }
        });
    }




    /* Private Methods ------------------------ */

    private void addTracker() {

        // Read as typed, with no local check; verifyTracker decides whether they are valid.
        final String trackerID = m_trackerIdInput.getText().toString();
        final String trackerPin = m_trackerPinInput.getText().toString();

        // First make sure that both the ID and PIN are valid
        WTSApplication app = (WTSApplication) getApplication();
        final TrackerHandler handler = app.getService().getTrackerHandler();

        handler.verifyTracker(trackerID, trackerPin, new TrackerHandler.TrackerHandlerCallback() {
            @Override
            public void didCompleteRequest(boolean success, String localError, String serverMessage) {

                if (success) {
                    // Tracker is valid. Now check if user needs to enter
                    // their subscription key.
                    checkSubscription(trackerID, trackerPin, "");
                }
                // Tracker info not valid. Inform the user
                else {
                    // The loader is hidden only on failure. On success it stays up until
                    // checkSubscription's callback hides it.
                    hideLoader();
                    // Server message is the body under a fixed title.
                    showAlertDialog(getString(R.string.dialog_add_tracker_failed_topic), serverMessage);
                }
            }
        });
    }




    /**
     * Shared by the first pass from addTracker, which sends an empty key, and the non-resub
     * subscription page, which sends the typed key. The result decides between reload, editing and
     * showing the key page.
     */
    private void checkSubscription(final String trackerID, final String trackerPin, String subscriptionKey) {

        Log.d("ALVOR","CheckSubscription");
        // Ask the server if we need a subscription key
        WTSApplication app = (WTSApplication) getApplication();
        final TrackerHandler handler = app.getService().getTrackerHandler();

        handler.verifySubscription(trackerID, subscriptionKey, new TrackerHandler.TrackerHandlerCallback() {
            @Override
            public void didCompleteRequest(boolean success, String localError, String serverMessage) {

                hideLoader();
                if (success) {
                    // Subscription confirmed. Check the state of the existing tracker.
                    WTSApplication app = (WTSApplication) getApplication();
                    TrackerHandler handler = app.getService().getTrackerHandler();
                    Tracker tracker = handler.existingTracker(trackerID);
                    if(tracker != null) {
                        // Same 90-day rule as the resub branch: expiring in 90 days reloads, 91
                        // days continues to editing.
                        if ("inactive".equals(tracker.getState()) || (tracker.getExpiresInDays() != null
                               && tracker.getExpiresInDays() <= 90)) { // Tracker inactive or expiring soon

                        reloadTrackers();

                        } else { // Tracker is active
                            // An active tracker and one not yet known locally both go on to the
                            // settings screen.
                            startEditingNewTracker(trackerID, trackerPin);
                        }
                    }else{
                        startEditingNewTracker(trackerID, trackerPin);

                    }

                }
                else{
                    // localError must parse as an integer here too.
                    int errorCode = Integer.parseInt(localError);
                    if (!success) {
                        // 402 means a key is required. The loader is already hidden, and the next
                        // save goes through the subscription branch.
                        if(errorCode == SUB_NEEDED) {

                            // A subscription key is needed. Let the user enter it.
                            showSubscriptionFragment(trackerID, trackerPin);
                        }
                        else if (errorCode == SUB_INCORRECT_KEY) {
                            showAlertDialog(getString(R.string.dialog_add_subscription_failed_wrong_key_topic),
                                    getString(R.string.dialog_add_subscription_failed_wrong_key_description));

                        }

                        else if (errorCode == SUB_BAD_REQUEST) {
                            showAlertDialog(serverMessage, null);

                        }
                        else if (errorCode == SUB_SERVER_ERROR) {
                            showAlertDialog(serverMessage, null);

                        }
                        else{
                            showAlertDialog(serverMessage, null);

                        }
                    }
                }
            }
        });
    }




    /**
     * Sets the flag first, so the layout listener stops touching the tooltip before the fragment
     * appears. Each call adds a new fragment instance to the content container.
     */
    private void showSubscriptionFragment(String trackerID, String trackerPin) {
        m_showingSubPage = true;

        m_toolbar.setTitle(R.string.fragment_add_subscription_tool_bar_title);

        m_addSubscriptionFragment = new AddSubscriptionFragment();
        m_addSubscriptionFragment.setTrackerID(trackerID);
        m_addSubscriptionFragment.setTrackerPin(trackerPin);
        // Hidden explicitly, since the listener no longer manages it.
        m_tooltipImage.setVisibility(View.GONE);
        // Add the subscription fragment to the screen
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.activity_add_tracker_main_content_container, m_addSubscriptionFragment);
        transaction.commit();
    }




    /**
     * Opens the settings screen for a result under ADDING_TRACKER, carrying the ID and PIN.
     * onActivityResult matches that code.
     */
    private void startEditingNewTracker(String trackerID, String trackerPin) {

        // Open the Tracker Setting Activity so they can continue adding the tracker
        Intent intent = new Intent(this, TrackerSettingsActivity.class);

        intent.putExtra("tracker_id", trackerID);
        intent.putExtra("tracker_pin", trackerPin);
        // Passes the fixed mode value 0 under this key.
        intent.putExtra("add_tracker_mode", 0);

        startActivityForResult(intent, ADDING_TRACKER);
    }




    /* Callback Methods ------------------------ */

    // -- Activity Related Callbacks -- //
    @Override
    public void onBackPressed() {

        // finish runs first, then the default back handling.
        finish();

        super.onBackPressed();
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result code from the settings screen, cancel included, leads to the information
        // fragment.
        if (requestCode == ADDING_TRACKER) {
            // The settings screen's result (the new tracker's id) goes back to whoever opened this.
            setResult(resultCode, data);
            // Hides the toolbar and both inputs so the information fragment stands alone.
            m_toolbar.setVisibility(View.GONE);
            // They finished adding the tracker. Show the tracker information.
            TrackerInformationFragment fragment = new TrackerInformationFragment();
            m_trackerIdInput.setVisibility(View.GONE);
            m_trackerPinInput.setVisibility(View.GONE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Placed in a different container from the subscription fragment.
            ft.add(R.id.fragment_add_tracker_dialog_full, fragment);
            // Give the back stack entry a name
            ft.addToBackStack("TrackerInformation");
            // Commit fragment to UI
            ft.commitAllowingStateLoss();


        }

        // Lets the framework deliver the result to fragments too.
        super.onActivityResult(requestCode, resultCode, data);
    }




}
