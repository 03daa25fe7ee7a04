/*
 * Robolectric tests of RegisterActivity. One test runs a full sign-up with a gallery photo passed
 * through the cropper; it ends in the getting-started guide and a working login with the uploaded
 * picture. The other checks the form's validation colours and a refusal from the server. fill and
 * assertColors walk the same five fields in the same order: first name, last name, e-mail,
 * password, confirmation. The gallery and the cropper are played by capturing their intents and
 * handing results back with receiveResult.
 */
package com.pellenex.trax.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.WTSLoginActivity;
import com.pellenex.trax.core.handler.AccountHandler;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest
{
    /** The form with a photo from the gallery through the cropper creates the account and opens the guide. */
    @Test
    public void registerWithPhotoOpensTheGuide() throws Exception
    {
        TestBackend.get();
        // RegisterActivity is built from the intent the landing screen's register button starts,
        // so it begins as it does in the app.
        WTSLoginActivity login = Robolectric.buildActivity(WTSLoginActivity.class).setup().get();
        login.findViewById(R.id.wts_login_register_button).performClick();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        fill(activity, "Eve", "Lin", "eve@shell.example", TestBackend.PASSWORD, TestBackend.PASSWORD);

        activity.findViewById(R.id.activity_register_profile_image_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the photo opens a choice dialog, and its gallery entry starts a pick for result.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_choice_dialog_gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        // A real 400x300 JPEG is written into the cache so the cropper gets a decodable image at
        // the returned URI.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cropper activity really runs on that file. Its result code and intent are handed
        // back to RegisterActivity as if it had finished.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).setup().get());
        shadowOf(activity).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_register_profile_image_camera_icon).getVisibility());
        assertNotNull(((ImageView)activity.findViewById(R.id.activity_register_profile_image_background)).getDrawable());

        while (shadowOf(activity).getNextStartedActivity() != null);
        create(activity);
        TestBackend.waitFor("the guide", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterGettingStartedGuide.class.getName(), guide.getComponent().getClassName());
        assertEquals("eve@shell.example", guide.getStringExtra(RegisterGettingStartedGuide.GETTING_STARTED_EMAIL));
        // One-element array so the lambda can store the callback's status; -1 means no reply has
        // arrived yet.
        final int[] code = { -1 };
        AccountHandler accounts = ((WTSApplication)activity.getApplication()).getService().getAccountHandler();
        accounts.loginAccount("eve@shell.example", TestBackend.PASSWORD, (status, reason) -> code[0] = status);
        TestBackend.waitFor("the new account's login", () -> code[0] == 4);
        // A non-empty picture in the account settings after login shows that the photo went up
        // with the account.
        TestBackend.waitFor("the uploaded photo", () -> accounts.getAccountSettings().getPicture() != null && accounts.getAccountSettings().getPicture().length > 0);
    }

    /** The form checks: short names and passwords, a bad e-mail and unequal passwords are marked red and nothing is sent; a taken address is refused by the server. */
    @Test
    public void formChecks() throws Exception
    {
        TestBackend.get().addAccount("taken@shell.example", TestBackend.PASSWORD, "Tom", "Ash");
        Robolectric.buildActivity(WTSLoginActivity.class).setup();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Labels are compared by resolved colour values, because getCurrentTextColor returns an
        // int colour, not a resource id.
        int red = activity.getResources().getColor(R.color.color_red, null);
        int black = activity.getResources().getColor(R.color.color_black, null);
        // First round: "E" is too short, "Lin" passes, "eve@" is malformed, and both "ab"
        // passwords are too short, so the colours are red, black, red, red, red.
        fill(activity, "E", "Lin", "eve@", "ab", "ab");
        create(activity);
        assertColors(activity, red, black, red, red, red);
        // Second round: "L" is too short, and "abc"/"abd" are long enough but differ, so both
        // password labels turn red. The first name turns black again, which shows every label is
        // reset on each attempt.
        fill(activity, "Eve", "L", "eve@shell.example", "abc", "abd");
        create(activity);
        assertColors(activity, black, red, black, red, red);
        // No dialog at all, not even the loader, means neither round reached the server.
        assertNull(ShadowDialog.getLatestDialog());

        // Every field passes locally, so all labels are black and the request goes to the backend,
        // which refuses the taken address.
        fill(activity, "Eve", "Lin", "taken@shell.example", "abc", "abc");
        create(activity);
        assertColors(activity, black, black, black, black, black);
        TestBackend.waitFor("the refusal", () -> TestBackend.latestAlert() != null);
        assertEquals("This e-mail address is already registered", shadowOf(TestBackend.latestAlert()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The first shown dialog is the loader. The test waits until it is dismissed after the
        // refusal.
        TestBackend.waitFor("the loader to go", () -> !ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    private static void create(Activity activity)
    {
        activity.findViewById(R.id.activity_register_create_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Needs at least five values, taken in the order of inputs. Fewer would throw
     * ArrayIndexOutOfBoundsException, and extra values are ignored.
     */
    private static void fill(Activity activity, String... values)
    {
        int[] inputs = { R.id.activity_register_first_name_input, R.id.activity_register_last_name_input, R.id.activity_register_email_input,
                R.id.activity_register_password_input, R.id.activity_register_password_confirm_input };
        for (int i = 0; i < inputs.length; i++)
        {
            ((EditText)activity.findViewById(inputs[i])).setText(values[i]);
        }
    }

    /**
     * The message names the label's index, so a failure points at the field, counting from 0 for
     * the first name.
     */
    private static void assertColors(Activity activity, int... colors)
    {
        int[] labels = { R.id.activity_register_first_name_text, R.id.activity_register_last_name_text, R.id.activity_register_email_text,
                R.id.activity_register_password_text, R.id.activity_register_password_confirm_text };
        for (int i = 0; i < labels.length; i++)
        {
            assertEquals("label " + i, colors[i], ((TextView)activity.findViewById(labels[i])).getCurrentTextColor());
        }
    }
}
