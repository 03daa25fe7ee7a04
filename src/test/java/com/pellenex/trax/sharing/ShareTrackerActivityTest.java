/*
 * Robolectric tests of the share-tracker screen, opened with a tracker id and its current sharees.
 * Each address is entered with type(), which fills the footer field and fires the DONE action. An
 * address that is not valid only raises a toast; a valid one adds a row whose status text comes
 * from a server check. The save menu item is enabled only when the rows are ready, and saving
 * shares the tracker and finishes the screen. The back arrow closes the screen without sharing.
 */
package com.pellenex.trax.sharing;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pellenex.trax.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.pellenex.trax.sharing.RequestsAndSharingActivityTest.act;
import static com.pellenex.trax.sharing.RequestsAndSharingActivityTest.loginWithDevice;
import static com.pellenex.trax.sharing.RequestsAndSharingActivityTest.server;
import static com.pellenex.trax.sharing.RequestsAndSharingActivityTest.texts;
import static com.pellenex.trax.sharing.RequestsAndSharingActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTrackerActivityTest
{
    @Test
    public void addressesAreCheckedAsTyped() throws Exception
    {
        server().addAccount("bo7@mail.example", "x", "Bo", "Bee");
        server().addAccount("cy7@mail.example", "x", "Cy", "Sea");
        loginWithDevice("al7@mail.example", "T7", "Dog");
        act("al7@mail.example", "trackers_share_tracker", "tracker_id", "T7", "email_address", "cy7@mail.example", "time_interval", 3600,
                "date_time", System.currentTimeMillis() / 1000);
        // cy7 is passed in as an existing sharee, so typing it again counts as a duplicate.
        ShareTrackerActivity activity = open("T7", "cy7@mail.example");
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.share_tracker_list_holder);

        type(activity, "not an address");
        // An invalid address raises a toast and adds no row; the expected row texts below start
        // with the next address.
        assertEquals("Invalid e-mail address", ShadowToast.getTextOfLatestToast());
        type(activity, "nobody7@mail.example");
        // The duplicate check ignores letter case: this address matches the existing cy7 sharee.
        type(activity, "Cy7@Mail.example");
        type(activity, "bo7@mail.example");
        // A second, identical entry becomes its own row marked as a duplicate.
        type(activity, "bo7@mail.example");
        until("the checks", () -> texts(rows).equals(Arrays.asList("nobody7@mail.example", "No account uses this e-mail address", "Remove",
                "Cy7@Mail.example", "This address is already in the list.", "Remove", "bo7@mail.example", "Ready to share", "Remove",
                "bo7@mail.example", "This address is already in the list.", "Remove")));
        // Any row that is not ready keeps save disabled.
        assertFalse(save(activity).isEnabled());

        // Rows are removed from the highest index down so the lower indexes stay put. This leaves
        // only row 2, the ready address.
        for (int i : new int[] {3, 1, 0})
        {
            rows.getChildAt(i).findViewById(R.id.share_tracker_list_item_remove).performClick();
        }
        assertTrue(save(activity).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        until("the share", activity::isFinishing);
        // Two shares in all: the cy7 share made before the screen opened and the new one.
        assertEquals(2, ((JSONArray) act("al7@mail.example", "trackers_get_shared")).length());
    }

    @Test
    public void backArrowClosesWithoutSharing() throws Exception
    {
        server().addAccount("bo10@mail.example", "x", "Bo", "Bee");
        loginWithDevice("al10@mail.example", "T12", "Cat");
        ShareTrackerActivity activity = open("T12");
        type(activity, "bo10@mail.example");
        until("the check", () -> save(activity).isEnabled());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The back arrow is found as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof ImageButton)
            {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        // Closing through the arrow must leave the server with no shares for this owner.
        assertEquals(0, ((JSONArray) act("al10@mail.example", "trackers_get_shared")).length());
    }

    /** The screen as My devices opens it. */
    private static ShareTrackerActivity open(String trackerId, String... sharees)
    {
        // The extras carry the tracker id and the addresses it is already shared with.
        Intent intent = new Intent().putExtra("ShareTrackerID", trackerId)
                .putStringArrayListExtra("ShareTrackerEmailList", new ArrayList<>(Arrays.asList(sharees)));
        return Robolectric.buildActivity(ShareTrackerActivity.class, intent).setup().get();
    }

    private static android.view.MenuItem save(ShareTrackerActivity activity)
    {
        // The save item is read from the toolbar's menu, where the screen enables or disables it.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
    }

    static void type(ShareTrackerActivity activity, String address)
    {
        EditText footer = (EditText) activity.findViewById(R.id.share_tracker_footer_email);
        footer.setText(address);
        // Fires the DONE editor action; this is what submits the typed address.
        footer.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
