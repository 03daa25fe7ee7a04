/*
 * Checks that GeofenceListAdapter keeps "dyna" geofences out of its rows, both in a list set at
 * once and when one is added later.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import com.pellenex.trax.core.data.model.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GeofenceListAdapterTest
{
    private static Geofence fence(String type)
    {
        Geofence geofence = new Geofence();
        geofence.setType(type);
        return geofence;
    }

    @Test
    public void theProximityFenceIsNotListedLoadedOrAdded()
    {
        GeofenceListAdapter adapter = new GeofenceListAdapter();
        // Of poly, dyna, poly only the two poly fences count. Adding a dyna and then a poly raises
        // the count by one, to 3.
        adapter.setGeofences(new ArrayList<>(Arrays.asList(fence("poly"), fence("dyna"), fence("poly"))));
        assertEquals(2, adapter.getItemCount());
        adapter.didAddGeofence(fence("dyna"));
        adapter.didAddGeofence(fence("poly"));
        assertEquals(3, adapter.getItemCount());
    }
}
