/*
 * Checks that the augmented-reality view turns off its stored in-range warning flag only when a
 * point of interest lies within its radius plus the user's fix accuracy. The view is given the
 * app's preferences and a user fix before any points are set, and the flag is read back after each
 * set of points.
 */
package com.pellenex.trax.main.map.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ARCoordinatesViewTest
{
    @Test
    public void inRangeWarningIsConsumedOnlyWhenRadiusPlusAccuracyExceedsTheDistance()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The file name matches the app's settings, and mode 0 is private; the view writes its
        // warning flag here.
        SharedPreferences preferences = context.getSharedPreferences("WTSApplicationSettings", 0);
        ARCoordinatesView view = new ARCoordinatesView(context);
        view.setPreferences(preferences);
        Location user = new Location("test");
        user.setLatitude(52.5);
        user.setLongitude(13.4);
        user.setAccuracy(20);
        // The fix is given before the points, because the range check needs the user's position
        // and accuracy.
        view.updateLocation(user);

        // 50 m radius + 20 m accuracy: about 80 m away is out of range, about 60 m is in range.
        ARPointOfInterest far = new ARPointOfInterest(52.50072, 13.4, null, Color.RED, true, 50, "Far");
        // The latitude offsets 0.00072 and 0.00054 degrees at about 111,320 m per degree give
        // about 80.2 m and 60.1 m, on either side of the 70 m limit.
        ARPointOfInterest near = new ARPointOfInterest(52.50054, 13.4, null, Color.RED, true, 50, "Near");
        view.setPointOfInterestItems(Arrays.asList(far));
        // The default is true, so a true result means the flag is still set or was never written;
        // with only the far point the view must not clear it.
        assertTrue(preferences.getBoolean("augmentedWarning", true));
        view.setPointOfInterestItems(Arrays.asList(far, near));
        // Adding the point 60 m away is expected to clear the flag, as 60 m is within the 70 m
        // limit.
        assertFalse(preferences.getBoolean("augmentedWarning", true));
    }
}
