/*
 * Shows the login form, keeps the last typed email in shared preferences between sessions, and
 * sends the credentials to the account handler taken from the application's service. The button
 * and the keyboard's Go action both call onLoginButtonClicked. That method shows the host
 * activity's loader and, from the callback status, either opens the main activity, shows a
 * wrong-credentials dialog or shows a server-issue alert. The wrong-credentials dialog can open a
 * password reset dialog that uses the same handler. The host is cast to WTSLoginActivity and the
 * application to WTSApplication without any checks.
 */
package com.pellenex.trax.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.WTSLoginActivity;
import com.pellenex.trax.core.handler.AccountHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.utils.DrawableUtils;

public class LoginFragment extends Fragment{

	/**
	 * Preference file name that onCreateView uses to read the saved email and onPause uses to
	 * write it.
	 */
	public final static String PREFS_NAME = "signInPreferenses";
	private EditText m_emailInput, m_passwordInput;
	private Button m_loginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wtslogin, container, false);

		m_emailInput = (EditText) view.findViewById(R.id.fragment_wtslogin_email_input);
		m_passwordInput = (EditText) view.findViewById(R.id.fragment_wtslogin_password_input);

		m_loginButton = (Button)view.findViewById(R.id.fragment_wtslogin_login_button);
		m_loginButton.setBackground(DrawableUtils.tintDrawable(
				m_loginButton.getBackground(),
				ContextCompat.getColor(getContext(), R.color.generic_button_theme_color))
		);

		// Prefills the email field with the value onPause stored last, or with the given default
		// before anything has been stored.
		SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, 0);
		m_emailInput.setText(settings.getString("lastTypedEmailString", ""));

		m_loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClicked(m_emailInput.getText().toString(), m_passwordInput.getText().toString());
			}
		});
		m_passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Go action starts a login; returning false below still lets the system
				// apply its default handling of the action.
				if(actionId == EditorInfo.IME_ACTION_GO){
					onLoginButtonClicked(m_emailInput.getText().toString(), m_passwordInput.getText().toString());
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		((WTSLoginActivity)getActivity()).m_toolbar.setVisibility(View.GONE);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastTypedEmailString", m_emailInput.getText().toString());

		// commit writes synchronously, so the email is stored before the fragment leaves the
		// foreground.
		editor.commit();

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Both fields' window tokens are used so the keyboard closes whichever field had focus.
		imm.hideSoftInputFromWindow(m_passwordInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(m_emailInput.getWindowToken(), 0);
		
		super.onPause();
	}

	@Override
	public void onResume() {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(m_emailInput, InputMethodManager.SHOW_IMPLICIT);
		super.onResume();
	}

	/**
	 * The loader is shown before the asynchronous login and hidden first in the callback, whatever
	 * the status. A status that matches none of the three handled constants only hides the loader.
	 * email is final because the callback passes it on to the wrong-credentials dialog.
	 */
	public void onLoginButtonClicked(final String email, String password) {
		final WTSLoginActivity activity = (WTSLoginActivity) getActivity();
		final WTSApplication application = ((WTSApplication) getActivity().getApplication());

		final TraxService service = application.getService();
		final AccountHandler handler = service.getAccountHandler();


		activity.showLoader(getString(R.string.dialog_basic_loading_topic), getString(R.string.dialog_basic_loading_description));

		handler.loginAccount(email, password, new AccountHandler.AccountHandlerLoginCallback() {

			@Override
			public void didCompleteRequest(int status, String errorMessage) {
				activity.hideLoader();
				// 4: success, 3: wrong credentials, 0: server issues
				if (status == StatusSuccess){
					// On success the logged-in flag is set on the application before the main
					// activity is started.
					application.setLoggedIn(true);
					activity.startMainAppAcivity();
				}

				if (status == StatusFailedEmailPassword) {
					showWrongPassEmailDialog(email);
				} else if(status == StatusServerIssue){
					// The server's error message is added on its own line after the generic
					// description.
					activity.showAlertDialog(getString(R.string.dialog_alert_server_issues_topic), getString(R.string.dialog_alert_server_issues_description) + "\n"
							+ errorMessage);
				}
			}
		});
	}

	/**
	 * Offers two choices after a failed login: reset opens showResetDialog with the email that was
	 * just tried, and try again only closes the dialog.
	 */
	public void showWrongPassEmailDialog(final String email){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.login_sorry);
		builder.setMessage(R.string.login_invalid_credentials);
		builder.setPositiveButton(R.string.login_reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showResetDialog(email);
			}
		});
		builder.setNegativeButton(R.string.login_try_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Asks for the email to reset, prefilled with the one from the failed login, and sends it to
	 * the account handler's resetPassword.
	 */
	public void showResetDialog(final String email){
		final WTSLoginActivity activity = (WTSLoginActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.dialog_reset_password_topic));
		final EditText input = new EditText(getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setHint(getString(R.string.dialog_reset_password_email_hint));
		input.setText(email);

		builder.setView(input);
		builder.setPositiveButton(R.string.dialog_reset_password_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Reads the field when the button is clicked, shadowing the method parameter, so
				// an email the user edited is what gets sent.
				final String email = input.getText().toString();
				activity.showLoader();
				
				WTSApplication application = (WTSApplication) getActivity().getApplication();
				TraxService service = application.getService();
				AccountHandler handler = service.getAccountHandler();
				
				handler.resetPassword(email, new AccountHandler.AccountHandlerCallback() {
					
					@Override
					public void didCompleteRequest(boolean success, String errorMessage, String message) {
						// The loader is hidden on both outcomes. On failure the error message goes
						// in the first argument of showAlertDialog, where other calls pass the
						// title, and no second text is given.
						if (success) {
							activity.hideLoader();
							dialog.dismiss();
							activity.showAlertDialog(getString(R.string.dialog_alert_change_password_success_topic),
									getString(R.string.dialog_alert_change_password_success_description));
						} else {
							activity.hideLoader();
							activity.showAlertDialog(errorMessage, null);
						}
					}
				});
			}
		});
		builder.setNegativeButton(R.string.dialog_reset_password_negative_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
