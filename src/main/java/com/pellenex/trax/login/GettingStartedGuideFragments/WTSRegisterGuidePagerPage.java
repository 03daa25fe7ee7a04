/*
 * Shows one page of the registration getting-started guide. It inflates whatever layout its
 * argument bundle names and tints an exit button if that layout has one. When the bundle marks the
 * page as button-active, it wires that button either to close the host activity or to log in with
 * the email and password held by the hosting RegisterGettingStartedGuide. Login shows the
 * activity's loader and calls the account handler asynchronously. The callback hides the loader,
 * then either marks the application logged in and opens TraxActivity, or shows an alert carrying
 * the returned error.
 */
package com.pellenex.trax.login.GettingStartedGuideFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.login.RegisterGettingStartedGuide;
import com.pellenex.trax.utils.DrawableUtils;

public class WTSRegisterGuidePagerPage extends Fragment {

    /**
     * Argument key for the layout resource ID that onCreateView inflates; the pager adapter fills
     * it in.
     */
    public static final String LAYOUT_KEY = "layout";
    /**
     * Argument key for whether the exit button gets a click handler; in RegisterPagerAdabter only
     * the exit page sets it true.
     */
    public static final String BUTTON_ACTIVE = "buttonActivated";

    Button m_exitButton;
    public WTSRegisterGuidePagerPage() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // Arguments must be set before the view is created, since the layout ID comes only from
        // them.
        View v = inflater.inflate(extras.getInt(LAYOUT_KEY), container, false);
        final RegisterGettingStartedGuide activity = (RegisterGettingStartedGuide) getActivity();
        m_exitButton = (Button) v.findViewById(R.id.startup_guide_exit_page_link_button);

        // Layouts without this button make findViewById return null, so tinting is skipped for
        // them.
        if (m_exitButton != null) {
            m_exitButton.setBackground(DrawableUtils.tintDrawable(m_exitButton.getBackground(), ContextCompat.getColor(getContext(), R.color.generic_button_theme_color)));
        }

        if (extras.getBoolean(BUTTON_ACTIVE)) {
            // The host activity's m_noLogin flag picks the action: true just closes the guide,
            // false logs in with the credentials the activity holds.
            if (activity.m_noLogin) {
                m_exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().finish();
                    }
                });
            } else {
                m_exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loginAccount();
                    }
                });
            }

        }
        return v;
    }

    private void loginAccount() {
        final RegisterGettingStartedGuide activity = (RegisterGettingStartedGuide) getActivity();
        activity.showLoader();
        WTSApplication application = (WTSApplication) activity.getApplication();
        AccountHandler handler = application.getService().getAccountHandler();
        handler.loginAccount(activity.m_email, activity.m_password, new AccountHandler.AccountHandlerLoginCallback() {
            @Override
            public void didCompleteRequest(int status, String errorMessage) {
                // The loader is hidden before branching so it clears on both success and failure.
                activity.hideLoader();
                // Status 4 means the login succeeded
                if (status == StatusSuccess) {
                    application.setLoggedIn(true);
                    Intent intent = new Intent(activity, TraxActivity.class);
                    activity.startActivity(intent);
                } else {
                    // The server's error text is appended on its own line under the localized
                    // description.
                    activity.showAlertDialog(getString(R.string.dialog_register_failed_to_login_topic),
                                             getString(R.string.dialog_register_failed_to_login_description) + "\n" + errorMessage);
                }
            }
        });
    }
}
