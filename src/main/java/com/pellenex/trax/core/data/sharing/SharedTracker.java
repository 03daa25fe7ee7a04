/*
 * Mutable holder for one tracker share: a share id, tracker id and name, a date-time and time
 * interval as longs, and a numeric id, each read and written through plain getters and setters
 * that do no validation.
 */
package com.pellenex.trax.core.data.sharing;

public class SharedTracker {

    /**
     * Key names for four of the fields; the tracker name and the numeric id have no key constant
     * here.
     */
    public static final String DateTime = "date_time";
    public static final String ShareId = "share_id";
    public static final String TrackerId = "tracker_id";
    public static final String TimeInterval = "time_interval";

    private long m_timeInterval;
    private long m_dateTime;
    private String m_shareId;
    private String m_trackerId;
    private String m_trackerName;
    /**
     * Numeric id kept apart from the string share and tracker ids; its setter's parameter is named
     * Id.
     */
    private long m_id;

    public long getTimeInterval() {
        return m_timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        m_timeInterval = timeInterval;
    }

    public long getDateTime() {
        return m_dateTime;
    }

    public void setDateTime(long dateTime) {
        m_dateTime = dateTime;
    }

    public String getShareId() {
        return m_shareId;
    }

    public void setShareId(String shareId) {
        m_shareId = shareId;
    }

    public String getTrackerId() {
        return m_trackerId;
    }

    public void setTrackerId(String trackerId) {
        m_trackerId = trackerId;
    }

    public String getTrackerName() {
        return m_trackerName;
    }

    public void setTrackerName(String trackerName) {
        m_trackerName = trackerName;
    }

    public long getId() {
        return m_id;
    }

    public void setId(long Id) {
        this.m_id = Id;
    }
}
