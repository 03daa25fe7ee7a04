/*
 * Feeds a location fix and sensor readings through Robolectric shadows and checks that the
 * service's MapUserHandler passes them on to a registered observer. Location permissions and an
 * accelerometer and a magnetic sensor are set up before the observer registers. The looper is
 * idled after the events so that posted updates run. The last direction reported must be 270 for
 * its first value and about 0 for the other two.
 */
package com.pellenex.trax.core.service;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pellenex.trax.TestBackend;
import com.pellenex.trax.core.handler.MapUserHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceMapUserHandlerTest
{
    @Test
    public void locationAndHeadingFromTheProvidersReachTheObservers() throws Exception
    {
        TestBackend.get();
        shadowOf(TestService.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager)TestService.app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager starts with no sensors, so both are created and added by
        // hand.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        final List<Location> locations = new ArrayList<>();
        final List<float[]> directions = new ArrayList<>();
        TestService.app().getService().getMapUserHandler().registerObserver(new MapUserHandler.MapUserObserver()
        {
            public void didChangeDirection(float[] bearing) { directions.add(bearing); }
            public void didChangeLocation(Location newLocation) { locations.add(newLocation); }
        });
        // Registration reports the current location at once, null while there is no fix; get(0)
        // would throw if nothing had been reported.
        assertNull(locations.get(0));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.4);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers this fix to the listeners registered with the LocationManager.
        shadowOf((LocationManager)TestService.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // lying flat, magnetic north towards the device's right edge: the top edge points west
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        // Gravity along +z means the device is flat, so pitch and roll are 0. The field (20, 0,
        // -40) has its horizontal part along +x, the right edge. North on the right puts the top
        // edge at an azimuth of 270 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
        // Runs the callbacks the handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // The last entry is used, because earlier entries include the initial null.
        assertEquals(48.2, locations.get(locations.size() - 1).getLatitude(), 1e-9);
        float[] direction = directions.get(directions.size() - 1);
        assertEquals(270, direction[0], 0.5);
        assertEquals(0, direction[1], 0.5);
        assertEquals(0, direction[2], 0.5);
    }
}
