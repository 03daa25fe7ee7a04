/*
 * Opens the account settings from the main screen's drawer, picks a camera photo and submits the
 * form three times. The attempts use a wrong old password, an address another account holds, and
 * finally valid data, and each alert title is checked. The account the server then keeps is
 * checked last.
 */
package com.pellenex.trax.settings.account;

import android.support.design.widget.NavigationView;
import android.util.Base64;
import android.widget.EditText;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.settings.SettingsScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest
{
    @Test
    public void profilePhotoAndPasswordAreSavedAndTheServersRefusalsAreShown() throws Exception
    {
        // A second account, whose address is used below to draw the email-taken refusal.
        TestBackend.get().addAccount("taken@mail.example", "other1", "Bo", "Taken");
        TraxActivity trax = SettingsScreens.mainScreen("account@mail.example");
        ((NavigationView) trax.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_account, 0);
        AccountSettingsActivity screen = SettingsScreens.open(trax, AccountSettingsActivity.class);
        assertEquals("Ann", ((EditText) screen.findViewById(R.id.activity_account_first_name_input)).getText().toString());

        screen.findViewById(R.id.activity_account_profile_image_background).performClick();
        SettingsScreens.pickPhoto(screen, true);
        // With "nope" as old password the alert shows the unauthorized text. With
        // TestBackend.PASSWORD it shows the email-taken text instead.
        assertEquals(screen.getString(R.string.err_connection_unauthorized), update(screen, "Anna", "taken@mail.example", "nope", "secret2"));
        assertEquals(screen.getString(R.string.err_account_email_taken), update(screen, "Anna", "taken@mail.example", TestBackend.PASSWORD, "secret2"));
        // The third attempt passes secret2, the new password of the refused second attempt, as its
        // old password. null means no alert: the screen finished.
        assertEquals(null, update(screen, "Anna", "anna@mail.example", "secret2", "secret3"));

        JSONObject info = TestBackend.get().getAccountInfo("anna@mail.example");
        assertEquals("Anna", info.getString("firstname"));
        assertEquals("", info.getString("city"));
        assertTrue(Base64.decode(info.getString("photo"), Base64.DEFAULT).length > 0);
    }

    /** Fills the form, taps Update and returns the title of the alert it ends in, if any. */
    private static String update(AccountSettingsActivity screen, String firstName, String email, String oldPassword, String newPassword) throws Exception
    {
        ((EditText) screen.findViewById(R.id.activity_account_first_name_input)).setText(firstName);
        ((EditText) screen.findViewById(R.id.activity_account_email_input)).setText(email);
        ((EditText) screen.findViewById(R.id.activity_account_password_old_input)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.activity_account_password_new_input)).setText(newPassword);
        // alertAfter counts only dialogs shown after this click, so alerts from earlier attempts
        // are not returned again.
        return SettingsScreens.alertAfter(screen, () -> screen.findViewById(R.id.activity_account_update_button).performClick());
    }
}
