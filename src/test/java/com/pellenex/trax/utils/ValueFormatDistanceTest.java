package com.pellenex.trax.utils;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ValueFormatDistanceTest
{
    @Test
    public void distanceLabelsPickUnitAndDecimalsByRangeAndCountry() throws Exception
    {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Locale saved = Locale.getDefault();
        try
        {
            Locale.setDefault(Locale.UK);
            assertEquals("2.35 km", ValueFormat.formatDistance(res, 2346));
            assertEquals("850 m", ValueFormat.formatDistance(res, 850.4));
            assertEquals("13 km", ValueFormat.formatDistance(res, 12600));
            assertEquals("1,000 m", ValueFormat.formatDistance(res, 999.6));

            Locale.setDefault(Locale.US);
            assertEquals("0.62 mi", ValueFormat.formatDistance(res, 1000));
            assertEquals("164 ft", ValueFormat.formatDistance(res, 50));
            assertEquals("109 yd", ValueFormat.formatDistance(res, 100));
            assertEquals("12 mi", ValueFormat.formatDistance(res, 20000));
        }
        finally
        {
            Locale.setDefault(saved);
        }
    }
}
