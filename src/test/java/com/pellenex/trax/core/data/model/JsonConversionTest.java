package com.pellenex.trax.core.data.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonConversionTest
{
    /** A value missing from the read JSON keeps none of the other fields out of the JSON written back. */
    @Test
    public void aMissingValueLeavesTheOtherFieldsInTheJson() throws Exception
    {
        MiscAlertSettings misc = new MiscAlertSettings("{\"speed_enabled\":true}");
        assertTrue(new MiscAlertSettings(misc.toJsonString()).getSpeedAlertsEnabled());

    }
}
