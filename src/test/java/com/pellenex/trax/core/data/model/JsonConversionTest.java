/*
 * Checks that a field missing from the JSON that is read does not keep the present fields out of
 * the JSON written back. MiscAlertSettings is read with only speed_enabled and must still write
 * it. A Geofence read with name, type and radius must keep all three through toJsonString.
 */
package com.pellenex.trax.core.data.model;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonConversionTest
{
    /** A value missing from the read JSON keeps none of the other fields out of the JSON written back. */
    @Test
    public void aMissingValueLeavesTheOtherFieldsInTheJson() throws Exception
    {
        MiscAlertSettings misc = new MiscAlertSettings("{\"speed_enabled\":true}");
        // Round trip: the written JSON, read again, must still have speed alerts enabled.
        assertTrue(new MiscAlertSettings(misc.toJsonString()).getSpeedAlertsEnabled());

        Geofence geofence = new Geofence(new JSONObject("{\"name\":\"Home\",\"type\":\"poly\",\"radius\":5}"));
        JSONObject json = new JSONObject(geofence.toJsonString());
        assertEquals("Home", json.getString("name"));
        assertEquals("poly", json.getString("type"));
        // A delta of 0 works because 5 converts to a double exactly.
        assertEquals(5, json.getDouble("radius"), 0);
    }
}
