/*
 * Holds a user's account profile, server token and alert preferences, read through getters and
 * exposed for writing through the nested mutable subclass. copy() and mutableCopy() share one
 * field-by-field transfer, so a caller can take an editable copy and change it with setters
 * without touching the original, except for the static send-location flag and the picture array,
 * which are shared. Alert sound getters fill in a default on first read and keep it.
 */
package com.pellenex.trax.core.data;

public class AccountSettings {

    /**
     * Written only by setLoaded and not carried over by copy() or mutableCopy(), so every copy
     * starts as false.
     */
    boolean m_isLoaded;

    String m_email;
    String m_password;
    String m_serverToken;
    /**
     * Copies hold the same array reference, so changing its bytes through one instance shows in
     * every copy.
     */
    byte[] m_picture;
    String m_firstName;
    String m_lastName;

    String m_city;
    String m_country;

    boolean m_isStarterAccount;
    int m_numberOfStarterDaysRemaining;

    boolean m_isPhoneNumberVerified;
    String m_integratedNumber;

    boolean m_batteryAlertsEnabled;
    boolean m_speedAlertsEnabled;
    boolean m_geofenceAlertsEnabled;
    boolean m_gpsSignalAlertsEnabled;

    String m_batteryAlertSound;
    String m_speedAlertSound;
    String m_geofenceAlertSound;
    String m_gpsSignalAlertSound;

    /**
     * Static, so a single value serves all instances and is never copied per object.
     */
    static boolean m_sendUserLocationEnabled;

    public static final String MEASUREMENT_SYSTEM_DEFAULT = "measurement_system";

    public static final String ACCOUNT_EMAIL_ADDRESS = "email_address";

    public static final String ACCOUNT_PASSWORD = "password";
    public static final String ACCOUNT_OLD_PASSWORD = "old_password";

    public static final String ACCOUNT_VERIFICATION_CODE = "verification_code";

    public static final String ACCOUNT_TOKEN = "token";

    public static final String ACCOUNT_PHOTO = "photo";

    public static final String ACCOUNT_PLATFORM = "platform";

    public static final String ACCOUNT_FIRST_NAME = "firstname";
    public static final String ACCOUNT_LAST_NAME = "lastname";

    public static final String ACCOUNT_PHONE_NUMBER = "phone_number";

    public static final String ACCOUNT_CITY = "city";
    public static final String ACCOUNT_COUNTRY = "country";

    public static final String ACCOUNT_SET_BATTERY_ENABLED = "battery_alert";
    public static final String ACCOUNT_SET_SPEED_ENABLED = "speed_alert";
    public static final String ACCOUNT_SET_GPS_ENABLED = "gps_signal_alert";
    public static final String ACCOUNT_SET_GEOFENCE_ENABLED = "geofence_alert";

    public static final String ACCOUNT_SET_BATTERY_SOUND = "battery_alert_sound";
    public static final String ACCOUNT_SET_SPEED_SOUND = "speed_alert_sound";
    public static final String ACCOUNT_SET_GPS_SOUND = "gps_signal_alert_sound";
    public static final String ACCOUNT_SET_GEOFENCE_SOUND = "geofence_alert_sound";

    public static final String ACCOUNT_STARTER = "is_starter";
    public static final String ACCOUNT_STARTER_DAYS_LEFT = "days_left";

    public static final String ACCOUNT_IS_PHONE_NUMBER_VERIFIED = "is_verified";

    public static final String ACCOUNT_TIME_OFFSET = "time_offset";

    /**
     * Substituted by the four alert-sound getters when the stored sound is null or empty.
     */
    public static final String DefaultSound = "Tri-tone";

    /* Copies this AccountSettings into another */
    private void applyProperties(AccountSettings copy) {
        // Fields not assigned here, such as m_isLoaded, keep the target's value, which for the
        // fresh objects made by copy() and mutableCopy() is the Java default.
        copy.m_email = m_email;
        copy.m_password = m_password;
        copy.m_serverToken = m_serverToken;
        copy.m_picture = m_picture;
        copy.m_firstName = m_firstName;
        copy.m_lastName = m_lastName;
        copy.m_city = m_city;
        copy.m_country = m_country;
        copy.m_batteryAlertsEnabled = m_batteryAlertsEnabled;
        copy.m_speedAlertsEnabled = m_speedAlertsEnabled;
        copy.m_geofenceAlertsEnabled = m_geofenceAlertsEnabled;
        copy.m_gpsSignalAlertsEnabled = m_gpsSignalAlertsEnabled;
        copy.m_batteryAlertSound = m_batteryAlertSound;
        copy.m_speedAlertSound = m_speedAlertSound;
        copy.m_geofenceAlertSound = m_geofenceAlertSound;
        copy.m_gpsSignalAlertSound = m_gpsSignalAlertSound;
        copy.m_isStarterAccount = m_isStarterAccount;
        copy.m_numberOfStarterDaysRemaining = m_numberOfStarterDaysRemaining;
        copy.m_isPhoneNumberVerified = m_isPhoneNumberVerified;
        copy.m_integratedNumber = m_integratedNumber;
        m_sendUserLocationEnabled = m_sendUserLocationEnabled;
    }

    /* Creates a copy of this object */
     public AccountSettings copy() {
        // Returns a plain AccountSettings, which has no public setters, so the snapshot cannot be
        // changed through this type.
        AccountSettings copy = new AccountSettings();
        applyProperties(copy);
        return copy;
    }

    /* Creates a mutable copy of this object */
    public MutableAccountSettings mutableCopy() {
        // The result is a separate instance, so its setters leave this object unchanged apart from
        // the static send-location flag.
        MutableAccountSettings copy = new MutableAccountSettings();
        applyProperties(copy);
        return copy;
    }

    /*
     * This class allows public sets of the Account member variables
     */
    public static class MutableAccountSettings extends AccountSettings {
        public void setEmail(String email) {
            m_email = email;
        }

        public void setPassword(String password) {
            m_password = password;
        }

        public void setServerToken(String serverToken) {
            m_serverToken = serverToken;
        }

        public void setPicture(byte[] picture) {
            m_picture = picture;
        }

        public void setFirstName(String firstName) {
            m_firstName = firstName;
        }

        public void setLastName(String lastName) {
            m_lastName = lastName;
        }

        public void setCity(String city) {
            m_city = city;
        }

        public void setCountry(String country) {
            m_country = country;
        }

        public void setBatteryAlertsEnabled(boolean state) {
            m_batteryAlertsEnabled = state;
        }

        public void setSendUserLocationEnabled(boolean enabled) {
            // Takes effect at once for every instance, including the object this copy was made
            // from.
            m_sendUserLocationEnabled = enabled;
        }

        public void setSpeedAlertsEnabled(boolean state) {
            m_speedAlertsEnabled = state;
        }

        public void setGeofenceAlertsEnabled(boolean state) {
            m_geofenceAlertsEnabled = state;
        }

        public void setGeofenceAlertSound(String sound) {
            m_geofenceAlertSound = sound;
        }

        public void setGpsSignalAlertsEnabled(boolean state) {
            m_gpsSignalAlertsEnabled = state;
        }

        public void setBatteryAlertSound(String sound) {
            m_batteryAlertSound = sound;
        }

        public void setSpeedAlertSound(String sound) {
            m_speedAlertSound = sound;
        }

        public void setGpsSignalAlertSound(String sound) {
            m_gpsSignalAlertSound = sound;
        }

        // The starter flag is intentionally not stored
        public void setIsStarterAccount(boolean isStarter) {
        }

        /**
         * No range check: zero or negative counts are stored as given.
         */
        public void setNumberOfStarterDaysRemaining(int starterDaysRemaining) {
            m_numberOfStarterDaysRemaining = starterDaysRemaining;
        }

        public void setIsPhoneNumberVerified(boolean isVerified) {
            m_isPhoneNumberVerified = isVerified;
        }

        public void setIntegratedNumber(String integratedNumber) {
            m_integratedNumber = integratedNumber;
        }

        public void setLoaded(boolean isLoaded) {
            // A copy reports isLoaded() false until this is called with true.
            m_isLoaded = isLoaded;
        }

    }

    /*
     * Getters.
     */

    public String getEmail() {
        return m_email;
    }

    public String getPassword() {
        return m_password;
    }

    public String getServerToken() {
        return m_serverToken;
    }

    public byte[] getPicture() {
        return m_picture;
    }

    public String getFirstName() {
        // Null becomes an empty string here and in getLastName; the other string getters return
        // the stored value, which may be null.
        return m_firstName == null ? "" : m_firstName;
    }

    public String getLastName() {
        return m_lastName == null ? "" : m_lastName;
    }

    public String getCity() {
        return m_city;
    }

    public String getCountry() {
        return m_country;
    }

    public boolean isBatteryAlertsEnabled() {
        return m_batteryAlertsEnabled;
    }

    public boolean isSpeedAlertsEnabled() {
        return m_speedAlertsEnabled;
    }

    public boolean isGeofenceAlertsEnabled() {
        return m_geofenceAlertsEnabled;
    }

    /**
     * Readable without an instance; it reports the last value set through any mutable copy, and
     * false until one is set.
     */
    public static boolean isSendUserLocationEnabled() {
        return m_sendUserLocationEnabled;
    }

    public boolean isGpsSignalAlertsEnabled() {
        return m_gpsSignalAlertsEnabled;
    }

    // Return the geofence_alert_sound that is currently selected. If the setting is blank, sets it to the default sound
    public String getGeofenceAlertSound() {
        // The default is written back into the field, so later reads and any copy made after this
        // call hold Tri-tone instead of null; an empty string counts as unset, while a
        // whitespace-only string such as " " is returned unchanged.
        if (m_geofenceAlertSound == null || m_geofenceAlertSound.length() == 0) {
            m_geofenceAlertSound = DefaultSound;
        }
        return m_geofenceAlertSound;
    }

    // Return the battery_alert_sound that is currently selected. If the setting is blank, sets it to the default sound
    public String getBatteryAlertSound() {
        // The same lazy fill as the geofence getter, so reading this changes even an instance
        // returned by copy().
        if (m_batteryAlertSound == null || m_batteryAlertSound.length() == 0) {
            m_batteryAlertSound = DefaultSound;
        }
        return m_batteryAlertSound;
    }

    // Return the speed_alert_sound that is currently selected. If the setting is blank, sets it to the default sound
    public String getSpeedAlertSound() {
        if (m_speedAlertSound == null || m_speedAlertSound.length() == 0) {
            m_speedAlertSound = DefaultSound;
        }
        return m_speedAlertSound;
    }

    // Return the gps_signal_alert_sound that is currently selected. If the setting is blank, sets it to the default sound
    public String getGpsSignalAlertSound() {
        if (m_gpsSignalAlertSound == null || m_gpsSignalAlertSound.length() == 0) {
            m_gpsSignalAlertSound = DefaultSound;
        }
        return m_gpsSignalAlertSound;
    }

    // Starter accounts are always reported as disabled
    public boolean isStarterAccount() {
        return false;
    }

    public int getNumberOfStarterDaysRemaining() {
        // Returned as stored even though isStarterAccount reports false.
        return m_numberOfStarterDaysRemaining;
    }

    public boolean isPhoneNumberVerified() {
        return m_isPhoneNumberVerified;
    }

    public String getIntegratedNumber() {
        return m_integratedNumber;
    }

    public boolean isLoaded() { return m_isLoaded; }
}
