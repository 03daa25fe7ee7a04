/*
 * Checks, under Robolectric, the measurement system PhoneUtils picks for the default locale and
 * how ValueFormat writes distances, speeds and durations. Each test changes the JVM default
 * locale, and restoreLocale puts back the one saved when JUnit built that test's instance.
 */
package com.pellenex.trax.utils;

import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ValueFormatTest
{
    /**
     * JUnit builds a new instance for each test, so this is the locale in force before the current
     * test began.
     */
    private final Locale m_locale = Locale.getDefault();
    private final Resources m_res = RuntimeEnvironment.getApplication().getResources();

    @After
    public void restoreLocale()
    {
        Locale.setDefault(m_locale);
    }

    @Test
    public void onlyTheUsLiberiaAndMyanmarAreImperial()
    {
        Locale.setDefault(Locale.UK);
        assertEquals("metric", PhoneUtils.getMesaurmentSystem());
        // Inputs are metres: 850 stays in metres, 2346 gives 2.35 km and 12600 gives whole
        // kilometres.
        assertEquals("850 m / 2.35 km / 13 km", distances(850, 2346, 12600));
        // The expected text treats the argument as metres per hour: 5500 gives 5.5 km/h, and 8000
        // (8 km/h) gives 4.97 mph below.
        assertEquals("5.5 km/h", ValueFormat.formatSpeed(m_res, 5500));
        // ENGLISH has no country, and it is still expected to be metric.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("metric", PhoneUtils.getMesaurmentSystem());

        Locale.setDefault(new Locale("en", "LR"));
        assertEquals("imperial", PhoneUtils.getMesaurmentSystem());
        Locale.setDefault(Locale.US);
        assertEquals("imperial", PhoneUtils.getMesaurmentSystem());
        // 50 m is about 164 ft, 100 m about 109 yd and 1000 m about 0.62 mi.
        assertEquals("164 ft / 109 yd / 0.62 mi", distances(50, 100, 1000));
        assertEquals("4.97 mph", ValueFormat.formatSpeed(m_res, 8000));
    }

    @Test
    public void durationsShowTheAskedComponentsInTheAskedStyle()
    {
        Locale.setDefault(Locale.US);
        // 25 hours plus 1 minute is 1501 minutes, so 90,060,000 ms plus 1000 ms gives one of each
        // unit.
        long dayHourMinuteSecond = ((24 + 1) * 60 + 1) * 60000L + 1000;
        assertEquals("1 day, 1 hour, 1 minute, 1 second", ValueFormat.formatDuration(m_res, ValueFormat.kLong, ValueFormat.kAll, dayHourMinuteSecond));
        // 90000 ms is 1 m 30 s, and the tiny style still prints the zero day and hour parts.
        assertEquals("0d 0h 1m 30s", ValueFormat.formatDuration(m_res, ValueFormat.kTiny, ValueFormat.kAll, 90000));
        // 3725000 ms is 1 h 2 min 5 s, and the expected text shows the minutes as ~3.
        assertEquals("1 hr, ~3 mins", ValueFormat.formatDuration(m_res, ValueFormat.kShort, ValueFormat.kAll, 3725000));
        // 119.5 minutes with only hours and minutes asked is expected as 2 hrs.
        assertEquals("2 hrs", ValueFormat.formatDuration(m_res, ValueFormat.kShort, ValueFormat.kHours | ValueFormat.kMinutes, (119 * 60 + 30) * 1000L));
        // Without the day part, 48 hours stays in hours.
        assertEquals("48 hrs", ValueFormat.formatDuration(m_res, ValueFormat.kMedium, ValueFormat.kHours, 2 * 24 * 3600000L));
    }

    private String distances(double... meters)
    {
        StringBuilder text = new StringBuilder();
        for (double m : meters)
        {
            text.append(text.length() > 0 ? " / " : "").append(ValueFormat.formatDistance(m_res, m));
        }
        return text.toString();
    }
}
