/*
 * Plain data holder for one track request, with identity fields, the requester's name, email and
 * photo, a status string, a timestamp and an optional notification link. It has no behaviour
 * beyond getters and setters: the full constructor fills every field at once, and the empty one
 * leaves them at Java defaults.
 */
package com.pellenex.trax.core.data.model;

/**
 * Entity mapped to table "TRACK_REQUEST".
 * A request from another user to track this account; read from the server, never stored.
 * dateStamp is in milliseconds.
 */
public class TrackRequest {

    /**
     * Boxed so it can be null before a database key is assigned, whereas requestID and dateStamp
     * are primitives that default to 0.
     */
    private Long id;
    private long requestID;
    private String firstName;
    private String lastName;
    private String status;
    private long dateStamp;
    private String emailAddress;
    /**
     * Boxed and therefore nullable, so a request may exist without a linked notification.
     */
    private Long notificationID;
    private String message;
    private byte[] photo;

    /**
     * Leaves every object field null and requestID and dateStamp at 0 until setters are called.
     */
    public TrackRequest() {
    }

    public TrackRequest(Long id, long requestID, String firstName, String lastName, String status, long dateStamp, String emailAddress, Long notificationID, String message, byte[] photo) {
        this.id = id;
        this.requestID = requestID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.status = status;
        this.dateStamp = dateStamp;
        this.emailAddress = emailAddress;
        this.notificationID = notificationID;
        this.message = message;
        this.photo = photo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRequestID() {
        return requestID;
    }

    public void setRequestID(long requestID) {
        this.requestID = requestID;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(long dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Long getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(Long notificationID) {
        this.notificationID = notificationID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        // Stores the array reference itself, so later changes to the caller's array show through
        // getPhoto.
        this.photo = photo;
    }

}
