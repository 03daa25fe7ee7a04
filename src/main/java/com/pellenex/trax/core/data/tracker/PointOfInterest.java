/*
 * Immutable point holding latitude, longitude, a timestamp and a duration, all set once at
 * construction and only read afterwards; TrackerHandler delivers lists of these as tracker
 * history.
 */
package com.pellenex.trax.core.data.tracker;

public class PointOfInterest {

    private double m_longitude;
    private double m_latitude;
    private long m_duration;
    private long m_timestamp;

    /**
     * Latitude comes before longitude here, though the fields are declared the other way round, so
     * callers must pass latitude first.
     */
    public PointOfInterest(double latitude, double longitude, long timestamp, long duration) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_timestamp = timestamp;
        m_duration = duration;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    public long getDuration() {
        return m_duration;
    }
}
