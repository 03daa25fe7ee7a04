/*
 * Robolectric test of the getting-started guide. It checks that there are nine pages and the
 * indicator is shown, then pages through every page. With e-mail and password extras, the last
 * page's button logs the account in and starts TraxActivity. With the no-login extra, the same
 * button just finishes the guide without starting anything. The login is asynchronous, so the test
 * polls for the started activity.
 */
package com.pellenex.trax.login;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterGettingStartedGuideTest
{
    /** Nine pages with their indicator; the last page's button logs the new account in, or only closes the guide opened from the drawer. */
    @Test
    public void lastPageButtonLogsInOrCloses() throws Exception
    {
        // The account must exist in the backend, or the login started by the last page's button
        // would be refused.
        TestBackend.get().addAccount("gus@shell.example", TestBackend.PASSWORD, "Gus", "Ray");
        Robolectric.buildActivity(WTSLoginActivity.class).setup();
        Intent intent = new Intent().putExtra(RegisterGettingStartedGuide.GETTING_STARTED_EMAIL, "gus@shell.example")
                .putExtra(RegisterGettingStartedGuide.GETTING_STARTED_PASS, TestBackend.PASSWORD);
        RegisterGettingStartedGuide guide = Robolectric.buildActivity(RegisterGettingStartedGuide.class, intent).setup().get();
        ViewPager pager = (ViewPager)guide.findViewById(R.id.wtsregister_getting_started_pager);
        assertEquals(9, pager.getAdapter().getCount());
        assertTrue(guide.findViewById(R.id.wtsregister_getting_started_page_indicator).isShown());
        for (int page = 0; page < 9; page++)
        {
            // Jumping without a smooth scroll, then idling the looper, attaches the page before
            // isShown is checked.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((FragmentPagerAdapter)pager.getAdapter()).getItem(page).getView().isShown());
        }
        // After the loop the pager rests on index 8, the last page, which is where the exit button
        // is looked up.
        View button = pager.findViewById(R.id.startup_guide_exit_page_link_button);
        assertTrue(button.isShown());
        button.performClick();
        // The button's login completes asynchronously, so the test polls with peek and leaves the
        // intent queued for the next line.
        TestBackend.waitFor("the main screen", () -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent main = shadowOf(guide).getNextStartedActivity();
        assertEquals(TraxActivity.class.getName(), main.getComponent().getClassName());
        TraxActivity mainScreen = Robolectric.buildActivity(TraxActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mainScreen.isFinishing());

        RegisterGettingStartedGuide fromDrawer = Robolectric.buildActivity(RegisterGettingStartedGuide.class,
                new Intent().putExtra(RegisterGettingStartedGuide.GETTING_STARTED_NOLOGIN, true)).setup().get();
        pager = (ViewPager)fromDrawer.findViewById(R.id.wtsregister_getting_started_pager);
        // Index 8 is the ninth and last page.
        pager.setCurrentItem(8, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewById(R.id.startup_guide_exit_page_link_button).performClick();
        // With the no-login extra the button only finishes the guide, so no login or started
        // activity is awaited.
        assertTrue(fromDrawer.isFinishing());
    }
}
