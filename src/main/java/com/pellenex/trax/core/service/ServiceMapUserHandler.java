package com.pellenex.trax.core.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pellenex.trax.core.handler.MapUserHandler;
import com.pellenex.trax.core.service.mapuser.BarrierFilter;
import com.pellenex.trax.core.service.mapuser.BufferFilter;
import com.pellenex.trax.core.service.mapuser.CompoundMovingAverageFilter;
import com.pellenex.trax.core.service.mapuser.LowPassFilter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's own location (LocationManager) and heading (accelerometer and magnetic field).
 * Sensors and location updates run only while observers that need them are registered; GPS only
 * while a MapUserControlledLocationObserver asks for it. Observers are called on the main thread.
 */
class ServiceMapUserHandler extends BaseServiceHandler implements MapUserHandler, SensorEventListener, LocationListener {

    private static final long LocationMinTime = 2000;
    private static final float LocationMinDistance = 1f;

    private final SensorManager m_sensorManager;
    private final LocationManager m_locationManager;
    private final Set<BaseMapUserObserver> m_observers = new LinkedHashSet<>();

    private boolean m_sensorsOn;
    private boolean m_locationOn;
    private boolean m_gpsOn;
    private Location m_location;

    // Smoothing of the sensor vectors. Only their directions are used, so the filters' start-up
    // from zero does not bias the result.
    private final LowPassFilter m_gravityFilter = new LowPassFilter();
    private final BarrierFilter m_geomagneticBarrier = new BarrierFilter(0.5f);
    private final CompoundMovingAverageFilter m_geomagneticAverage = new CompoundMovingAverageFilter(5, 3);
    // Drops jitter of the resulting angles (degrees); large changes pass at once.
    private final BufferFilter m_directionFilter = new BufferFilter(0.5f, 3f);

    private final float[] m_gravity = new float[3];
    private final float[] m_geomagnetic = new float[3];
    private boolean m_hasGravity;
    private boolean m_hasGeomagnetic;
    private final float[] m_rotation = new float[9];
    private final float[] m_remapped = new float[9];
    private final float[] m_orientation = new float[3];
    // Azimuth, pitch, roll in degrees; the azimuth is kept continuous (not wrapped to 0-360).
    private final float[] m_direction = new float[3];
    private float[] m_lastDirection;

    ServiceMapUserHandler(SensorManager sensorManager, LocationManager locationManager) {
        m_sensorManager = sensorManager;
        m_locationManager = locationManager;
    }

    @Override
    public void close() {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_observers.clear();
                updateListeners();
            }
        });
        super.close();
        // Pending callbacks are dropped by super.close(), so stop the listeners here directly.
        m_sensorManager.unregisterListener(this);
        m_locationManager.removeUpdates(this);
    }

    @Override
    public Location getLocation() {
        return newer(m_location, lastKnownLocation());
    }

    @Override
    public void registerObserver(final BaseMapUserObserver observer) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                // Registering twice is ignored.
                if (m_observers.add(observer)) {
                    updateListeners();
                    if (observer instanceof MapUserLocationObserver) {
                        ((MapUserLocationObserver) observer).didChangeLocation(getLocation());
                    }
                    if (observer instanceof MapUserDirectionObserver && m_lastDirection != null) {
                        ((MapUserDirectionObserver) observer).didChangeDirection(m_lastDirection);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterObserver(final BaseMapUserObserver observer) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                if (m_observers.remove(observer)) {
                    updateListeners();
                }
            }
        });
    }

    // Starts and stops sensors and location providers as the registered observers need them.
    private void updateListeners() {
        boolean direction = false;
        boolean location = false;
        boolean gps = false;
        for (BaseMapUserObserver observer : m_observers) {
            direction |= observer instanceof MapUserDirectionObserver;
            location |= observer instanceof MapUserLocationObserver;
            gps |= observer instanceof MapUserControlledLocationObserver && ((MapUserControlledLocationObserver) observer).needsGPSLocation();
        }

        if (direction != m_sensorsOn) {
            m_sensorsOn = direction;
            if (direction) {
                m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            } else {
                m_sensorManager.unregisterListener(this);
            }
        }

        if (location != m_locationOn || gps != m_gpsOn) {
            m_locationOn = location;
            m_gpsOn = gps;
            m_locationManager.removeUpdates(this);
            if (location) {
                m_location = getLocation();
                requestUpdates(LocationManager.NETWORK_PROVIDER);
                if (gps) {
                    requestUpdates(LocationManager.GPS_PROVIDER);
                }
            }
        }
    }

    private void requestUpdates(String provider) {
        try {
            m_locationManager.requestLocationUpdates(provider, LocationMinTime, LocationMinDistance, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no such provider on this device: no updates from it.
        }
    }

    private Location lastKnownLocation() {
        Location newest = null;
        try {
            for (String provider : m_locationManager.getProviders(true)) {
                newest = newer(newest, m_locationManager.getLastKnownLocation(provider));
            }
        } catch (SecurityException e) {
            // No location permission: nothing is known.
        }
        return newest;
    }

    private static Location newer(Location current, Location candidate) {
        return candidate != null && (current == null || candidate.getTime() > current.getTime()) ? candidate : current;
    }

    // MARK: - LocationListener

    @Override
    public void onLocationChanged(Location location) {
        if (m_location != null && location.getTime() < m_location.getTime()) {
            return;
        }
        m_location = location;
        final Location fLocation = location;
        performCallback(new Runnable() {
            @Override
            public void run() {
                for (BaseMapUserObserver observer : new ArrayList<>(m_observers)) {
                    if (observer instanceof MapUserLocationObserver) {
                        ((MapUserLocationObserver) observer).didChangeLocation(fLocation);
                    }
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // MARK: - SensorEventListener

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, m_gravity, 0, 3);
            m_gravityFilter.execute(m_gravity);
            m_hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(m_geomagneticBarrier.execute(event.values), 0, m_geomagnetic, 0, 3);
            m_geomagneticAverage.execute(m_geomagnetic);
            m_hasGeomagnetic = true;
        }
        if (!m_hasGravity || !m_hasGeomagnetic || !SensorManager.getRotationMatrix(m_rotation, null, m_gravity, m_geomagnetic)) {
            return;
        }

        float[] rotation = m_rotation;
        // m_rotation[8] is the vertical part of the screen normal. When the device is held more
        // upright than flat, the heading is that of the camera (the back of the device) and pitch
        // and roll are measured around it.
        if (Math.abs(rotation[8]) < 0.7071f) {
            SensorManager.remapCoordinateSystem(m_rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, m_remapped);
            rotation = m_remapped;
        }
        SensorManager.getOrientation(rotation, m_orientation);

        float azimuth = (float) Math.toDegrees(m_orientation[0]);
        // Take the azimuth to within 180 degrees of the current one, so 359 -> 1 is a small step.
        float step = azimuth - m_direction[0];
        step -= 360f * Math.round(step / 360f);
        float[] values = new float[] {
                m_direction[0] + step,
                (float) Math.toDegrees(m_orientation[1]),
                (float) Math.toDegrees(m_orientation[2]) };
        m_directionFilter.execute(m_direction, values);

        final float[] direction = new float[] {
                ((m_direction[0] % 360f) + 360f) % 360f, m_direction[1], m_direction[2] };
        m_lastDirection = direction;
        performCallback(new Runnable() {
            @Override
            public void run() {
                for (BaseMapUserObserver observer : new ArrayList<>(m_observers)) {
                    if (observer instanceof MapUserDirectionObserver) {
                        ((MapUserDirectionObserver) observer).didChangeDirection(direction);
                    }
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
