/*
 * Plain data holder for one TRACK_SHARER row, filled and read by TrackSharerDao. Apart from the
 * id, every numeric field is a primitive long, which matches the NOT NULL columns of its table.
 */
package com.pellenex.trax.core.data.model;

/**
 * Entity mapped to table "TRACK_SHARER".
 * A tracker another user shares with this account; read from the server, never stored.
 * dateTime and timeInterval are in milliseconds.
 */
public class TrackSharer {

    /**
     * Null until TrackSharerDao.updateKeyAfterInsert sets it to the SQLite row id after an insert.
     */
    private Long id;
    /**
     * Primitive, so it can never be null and is 0 until set.
     */
    private long sharerID;
    private String trackerID;
    private String emailAddress;
    private String firstName;
    private String lastName;
    private long dateTime;
    /**
     * Primitive here, so it cannot be null, unlike the boxed timeInterval of TrackSharee.
     */
    private long timeInterval;

    public TrackSharer() {
    }

    /**
     * Parameters follow the table's column order, and TrackSharerDao.readEntity passes them in
     * that order.
     */
    public TrackSharer(Long id, long sharerID, String trackerID, String emailAddress, String firstName, String lastName, long dateTime, long timeInterval) {
        this.id = id;
        this.sharerID = sharerID;
        this.trackerID = trackerID;
        this.emailAddress = emailAddress;
        this.firstName = firstName;
        this.lastName = lastName;
        this.dateTime = dateTime;
        this.timeInterval = timeInterval;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSharerID() {
        return sharerID;
    }

    public void setSharerID(long sharerID) {
        this.sharerID = sharerID;
    }

    public String getTrackerID() {
        return trackerID;
    }

    public void setTrackerID(String trackerID) {
        this.trackerID = trackerID;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

}
