/*
 * Tests BaseServiceHandler through an empty anonymous subclass. One test maps each
 * ConnectionMessageStatus other than OK to texts from the app's resources. The other checks how
 * performCallback and performCallbackAfter reach the main thread, and that close drops both queued
 * and later callbacks.
 */
package com.pellenex.trax.core.service;

import android.os.Looper;

import com.pellenex.trax.core.connection.BaseConnection.ConnectionMessageStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceHandlerTest
{
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own handler.
     */
    private final BaseServiceHandler m_handler = new BaseServiceHandler() {};

    @Test
    public void everyFailureHasItsOwnMessageAndOkNone()
    {
        m_handler.setResources(TestService.app().getResources());
        assertNull(m_handler.getErrorMessage(ConnectionMessageStatus.OK));
        assertNull(m_handler.getErrorMessageShort(ConnectionMessageStatus.OK));
        Set<String> messages = new HashSet<>();
        Set<String> shortMessages = new HashSet<>();
        for (ConnectionMessageStatus status : ConnectionMessageStatus.values())
        {
            if (status != ConnectionMessageStatus.OK)
            {
                messages.add(m_handler.getErrorMessage(status));
                shortMessages.add(m_handler.getErrorMessageShort(status));
            }
        }
        // Sets drop duplicates, so these counts are of distinct texts: seven long messages but
        // only three short ones, meaning some statuses share a short text.
        assertEquals(7, messages.size());
        assertEquals(3, shortMessages.size());
    }

    @Test
    public void callbacksRunOnTheMainThreadUntilTheHandlerIsClosed() throws Exception
    {
        List<String> runs = new ArrayList<>();
        // On the main thread performCallback runs at once, so "inline" is the only entry before
        // the looper idles; the queued "after" and the "posted" from the other thread wait for it.
        m_handler.performCallback(() -> runs.add("inline"));
        m_handler.performCallbackAfter(() -> runs.add("after"));
        Thread other = new Thread(() -> m_handler.performCallback(() -> runs.add("posted")));
        other.start();
        other.join();
        assertEquals(1, runs.size());
        // Idling the looper runs the queued "after" and "posted" callbacks, bringing the count to
        // three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, runs.size());

        m_handler.performCallbackAfter(() -> runs.add("dropped"));
        // Close drops the callback queued just before it as well as the one sent after it, so the
        // count stays at three.
        m_handler.close();
        m_handler.performCallback(() -> runs.add("dropped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, runs.size());
    }
}
