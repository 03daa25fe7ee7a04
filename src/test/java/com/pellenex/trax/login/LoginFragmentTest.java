/*
 * Robolectric tests of the login fragment against TestBackend. A correct sign-in starts
 * TraxActivity and marks the application as logged in. A wrong password leads through an error
 * dialog to a reset dialog. An empty password, or a reset for an unknown address, ends without
 * navigation. signIn drives the landing screen, fills both fields and clicks login, then returns
 * without waiting. Backend replies arrive asynchronously, so every check after a click polls with
 * TestBackend.waitFor.
 */
package com.pellenex.trax.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.WTSLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest
{
    /** E-mail and password lead to the main screen. */
    @Test
    public void signInOpensTheMainScreen() throws Exception
    {
        // The account must exist in the backend before signIn, or the credentials would be
        // refused.
        TestBackend.get().addAccount("joe@shell.example", TestBackend.PASSWORD, "Joe", "Doe");
        WTSLoginActivity activity = signIn("joe@shell.example", TestBackend.PASSWORD);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        TestBackend.waitFor("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TraxActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((WTSApplication)activity.getApplication()).isLoggedIn());
        // The main screen is built from the captured intent. The test then waits until the backend
        // reports that the account is being observed.
        TraxActivity main = Robolectric.buildActivity(TraxActivity.class, next).setup().get();
        TestBackend.waitFor("the live updates", () -> TestBackend.get().isObserving("joe@shell.example"));
        assertFalse(main.isFinishing());
    }

    /** A wrong password offers the reset, whose mail is confirmed in an alert. */
    @Test
    public void wrongPasswordOffersTheReset() throws Exception
    {
        TestBackend.get().addAccount("kim@shell.example", TestBackend.PASSWORD, "Kim", "Doe");
        WTSLoginActivity activity = signIn("kim@shell.example", "wrong");
        Dialog sorry = waitForDialog(R.string.login_sorry);
        assertEquals(activity.getString(R.string.login_invalid_credentials), ((TextView)sorry.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog)sorry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler show the reset dialog, which then becomes the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog reset = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("the reset alert", () -> TestBackend.latestAlert() != null);
        assertEquals(activity.getString(R.string.dialog_alert_change_password_success_topic), shadowOf(TestBackend.latestAlert()).getTitle().toString());
        // After the reset succeeds no activity has been started, so the user stays on the login
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Result code 2 (an empty field) only hides the loader; a reset of an unknown address shows why it failed. */
    @Test
    public void loginResultCodesAndResetFailure() throws Exception
    {
        // No account is added here. Only the backend is obtained before the screen is built.
        TestBackend.get();
        WTSLoginActivity activity = signIn("kim@shell.example", "");
        // With no error dialog following, the latest dialog is still the loader, and the test
        // waits for it to close.
        TestBackend.waitFor("the loader to go", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(TestBackend.latestAlert());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The fragment is looked up in the dialog container, and the reset is started directly for
        // an address the backend has no account for.
        LoginFragment fragment = (LoginFragment)activity.getSupportFragmentManager().findFragmentById(R.id.activity_wtslogin_dialog_container);
        fragment.showResetDialog("nobody@shell.example");
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("the reset failure", () -> TestBackend.latestAlert() != null);
        assertEquals(activity.getString(R.string.err_connection_not_found), shadowOf(TestBackend.latestAlert()).getTitle().toString());
    }

    /**
     * The main button reveals the login fragment. Idling lets its transaction finish, so the input
     * fields exist before they are looked up.
     */
    private static WTSLoginActivity signIn(String email, String password) throws Exception
    {
        WTSLoginActivity activity = Robolectric.buildActivity(WTSLoginActivity.class).setup().get();
        activity.findViewById(R.id.wts_login_main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText)activity.findViewById(R.id.fragment_wtslogin_email_input)).setText(email);
        ((EditText)activity.findViewById(R.id.fragment_wtslogin_password_input)).setText(password);
        activity.findViewById(R.id.fragment_wtslogin_login_button).performClick();
        return activity;
    }

    /**
     * Polls until the latest dialog is an AlertDialog, which skips any loader shown earlier. It
     * then asserts that the support library's alertTitle view holds the expected string; a
     * different title fails the test.
     */
    private static Dialog waitForDialog(int title) throws Exception
    {
        TestBackend.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(title), ((TextView)dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }
}
