/*
 * Plain data holder for one TRACK_SHAREE row; TrackShareeDao fills it from a cursor and reads it
 * back when binding statements. The fields carry no logic. Columns that may be NULL use boxed
 * types, and the NOT NULL DATE_TIME column uses a primitive long.
 */
package com.pellenex.trax.core.data.model;

/**
 * Entity mapped to table "TRACK_SHAREE".
 * A share of one of the user's trackers with another user; shareeID is the server's share id.
 * dateTime and timeInterval are in milliseconds.
 */
public class TrackSharee {

    /**
     * Null until the row is inserted, when TrackShareeDao.updateKeyAfterInsert sets it to the
     * SQLite row id.
     */
    private Long id;
    /**
     * May be null. Its column is UNIQUE, so no two stored sharees can hold the same non-null
     * value.
     */
    private Long shareeID;
    private String trackerID;
    private String emailAddress;
    private String firstName;
    private String lastName;
    /**
     * Primitive, so an instance made with the no-argument constructor holds 0 until it is set.
     */
    private long dateTime;
    private Long timeInterval;
    /**
     * Kept by reference: the constructor and setPhoto store the caller's array and getPhoto
     * returns that same array, so changing it afterwards changes this entity.
     */
    private byte[] photo;

    public TrackSharee() {
    }

    /**
     * Parameters follow the table's column order, and TrackShareeDao.readEntity passes them in
     * that order.
     */
    public TrackSharee(Long id, Long shareeID, String trackerID, String emailAddress, String firstName, String lastName, long dateTime, Long timeInterval, byte[] photo) {
        this.id = id;
        this.shareeID = shareeID;
        this.trackerID = trackerID;
        this.emailAddress = emailAddress;
        this.firstName = firstName;
        this.lastName = lastName;
        this.dateTime = dateTime;
        this.timeInterval = timeInterval;
        this.photo = photo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getShareeID() {
        return shareeID;
    }

    public void setShareeID(Long shareeID) {
        this.shareeID = shareeID;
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

    public Long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(Long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

}
