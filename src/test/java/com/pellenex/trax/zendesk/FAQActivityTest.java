/*
 * Drives the app under Robolectric from a logged-in main screen into the FAQ screen and back out.
 * Robolectric only records the intent from the drawer's menu action, so the test builds
 * FAQActivity from that intent itself.
 */
package com.pellenex.trax.zendesk;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.pellenex.trax.R;
import com.pellenex.trax.TestBackend;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest
{
    /** The drawer's FAQ entry opens the questions and answers; the back arrow closes them. */
    @Test
    public void faqOpensFromTheDrawer() throws Exception
    {
        TestBackend.login("faq@shell.example");
        ((WTSApplication)RuntimeEnvironment.getApplication()).setLoggedIn(true);
        TraxActivity main = Robolectric.buildActivity(TraxActivity.class).setup().get();
        // Runs the menu item's handler directly, without opening the drawer.
        main.m_navigationView.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, next).setup().get();
        Toolbar toolbar = (Toolbar)faq.findViewById(R.id.faq_toolbar);
        assertEquals(faq.getString(R.string.faq_title), toolbar.getTitle().toString());
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the given answer, searching the
        // whole window.
        faq.getWindow().getDecorView().findViewsWithText(found, faq.getString(R.string.faq_answer_geofence), View.FIND_VIEWS_WITH_TEXT);
        // If no view matched, get(0) throws and the test fails.
        assertTrue(found.get(0).isShown());
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            // The toolbar's back arrow is an ImageButton child, so clicking every ImageButton
            // presses it.
            if (toolbar.getChildAt(i) instanceof ImageButton)
            {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(faq.isFinishing());
    }
}
