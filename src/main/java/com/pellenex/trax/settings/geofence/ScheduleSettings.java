/*
 * Holds a geofence alert schedule: the weekdays, an all-day flag, start and end minutes, entry and
 * exit alerts, and either all trackers or a set of tracker ids. It converts to and from a
 * GeofenceSchedule model and a JSON string. Both converting constructors read every value first
 * and then apply them through the setters. Tracker ids are gathered only when the schedule is not
 * for all trackers. Weekdays are kept as a set and turned into bit flags through
 * GeofenceSchedule's static helpers, and toJSONString writes the same keys the JSON constructor
 * reads.
 */
package com.pellenex.trax.settings.geofence;

import com.pellenex.trax.core.data.model.GeofenceSchedule;
import com.pellenex.trax.core.data.model.Tracker;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSettings {

    // Key names for JSONObject
    public static final String KeyWeekDays        = "week_days";
    public static final String KeyAllDay          = "all_day";
    public static final String KeyDayStartMinute  = "start_minute";
    public static final String KeyDayEndMinute    = "end_minute";
    public static final String KeyAlertOnEntry    = "on_entry";
    public static final String KeyAlertOnExit     = "on_exit";
    public static final String KeyAllTrackers     = "all_trackers";
    public static final String KeySchedTrackerIds = "trackers";

	/**
	 * Seven low bits set (value 127), one bit per day of the week.
	 */
	public static final int AllDaysOfWeekBitFlag = 0b1111111;

    /**
     * Days are held as a set; the bit-flag form is rebuilt on each call to getWeekDaysBitFlags.
     */
    private Set<Integer> m_weekDays       = new HashSet<>();
    private int          m_startMinute;
    private int          m_endMinute;
    private boolean      m_onEntry;
    private boolean      m_onExit;
    private boolean      m_isAllday;
    private boolean      m_allTrackers;
    /**
     * Never reassigned. setTrackerIDs copies into this set, so the view returned by getTrackerIDs
     * always reflects the current contents.
     */
    private Set<String>  m_trackerIDs     = new HashSet<>();

    public ScheduleSettings() {
    }

    public ScheduleSettings(GeofenceSchedule geofenceSchedule) {
        int weeklyScheduleBits = geofenceSchedule.getWeeklySchedule();

        boolean isGeofenceAllDay = geofenceSchedule.getAllDay();
        boolean isEntryAlertEnabled = geofenceSchedule.getEntryAlertEnabled();
        boolean isExitAlertEnabled = geofenceSchedule.getExitAlertEnabled();
        int monitoringStart = geofenceSchedule.getMonitoringStart();
        int monitoringEnd = geofenceSchedule.getMonitoringEnd();
        boolean isAllTrackers = geofenceSchedule.getAllTrackers();
        // Stays null for an all-trackers schedule or when there is no tracker list; setTrackerIDs
        // then only clears, leaving the id set empty.
        Set<String> trackerIDs = null;
        if (!isAllTrackers) {
            List<Tracker> trackersList = geofenceSchedule.getTrackers();
            if (trackersList != null) {
                trackerIDs = new HashSet<>();
                for (Tracker t : trackersList) {
                    String trackerID = t.getTrackerID();
                    // Trackers without an id are skipped, so the set holds only non-null ids.
                    if (trackerID != null)
                        trackerIDs.add(trackerID);
                }
            }
        }

        setAllTrackers(isAllTrackers);
        setIsAllday(isGeofenceAllDay);
        setIsOnEntry(isEntryAlertEnabled);
        setIsOnExit(isExitAlertEnabled);
        setMonitoringStart(monitoringStart);
        setMonitoringEnd(monitoringEnd);
        setWeekDaysBitFlags(weeklyScheduleBits);
        setTrackerIDs(trackerIDs);
    }

    /**
     * Missing keys fall back to 0 or false. If the string does not parse, the JSONObject
     * constructor throws, the exception is printed, and every field keeps its default: empty sets,
     * zero minutes, false flags.
     */
    public ScheduleSettings(String jsonSchedSettings ) {

        try {
            JSONObject jsonObject = new JSONObject(jsonSchedSettings);
            int  weeklyScheduleBits = jsonObject.optInt(KeyWeekDays, 0);

            boolean isGeofenceAllDay = jsonObject.optBoolean(KeyAllDay);
            boolean isEntryAlertEnabled = jsonObject.optBoolean(KeyAlertOnEntry);
            boolean isExitAlertEnabled = jsonObject.optBoolean(KeyAlertOnExit);
            int monitoringStart = jsonObject.optInt(KeyDayStartMinute, 0);
            int monitoringEnd = jsonObject.optInt(KeyDayEndMinute, 0);
            boolean isAllTrackers = jsonObject.optBoolean(KeyAllTrackers);
            Set<String> trackerIDs = null;
            if (!isAllTrackers) {
                JSONArray trackerIDData = jsonObject.optJSONArray(KeySchedTrackerIds);
                if (trackerIDData != null) {
                    trackerIDs = new HashSet<>();
                    // The array length is read once into size before the loop.
                    for (int i = 0, size = trackerIDData.length(); i < size; i++) {
                        String trackerID = trackerIDData.optString(i);
                        if (trackerID != null)
                            trackerIDs.add(trackerID);
                    }
                }
            }

            setAllTrackers(isAllTrackers);
            setIsAllday(isGeofenceAllDay);
            setIsOnEntry(isEntryAlertEnabled);
            setIsOnExit(isExitAlertEnabled);
            setMonitoringStart(monitoringStart);
            setMonitoringEnd(monitoringEnd);
            setWeekDaysBitFlags(weeklyScheduleBits);
            setTrackerIDs(trackerIDs);
                    } catch ( JSONException jsone ) {
            jsone.printStackTrace();
        }
    }

    /**
     * Uses the same key constants the String constructor reads, so output fed back through that
     * constructor restores the same values. Tracker ids are written even when all_trackers is
     * true; the reader then ignores them.
     */
    public String toJSONString() {
        JSONObject jsonReturn = new JSONObject();

        try {
            jsonReturn.put(KeyWeekDays, getWeekDaysBitFlags());
            jsonReturn.put(KeyAllDay, m_isAllday);
            jsonReturn.put(KeyDayStartMinute, m_startMinute);
            jsonReturn.put(KeyDayEndMinute, m_endMinute);
            jsonReturn.put(KeyAlertOnEntry, m_onEntry);
            jsonReturn.put(KeyAlertOnExit, m_onExit);
            jsonReturn.put(KeyAllTrackers, m_allTrackers);
            JSONArray jsonTrackers = new JSONArray();
            for (String trackerID : m_trackerIDs)
                jsonTrackers.put(trackerID);

            // An empty array is still written, so the key is always present.
            jsonReturn.put(KeySchedTrackerIds, jsonTrackers);

        } catch ( JSONException jsone ) {
            jsone.printStackTrace();
        }

        return jsonReturn.toString();
    }

    /**
     * Weekdays Weekly Schedule
     */
    public int getWeekDaysBitFlags() {
        // Converts the stored weekday set back to bit flags on every call.
        return GeofenceSchedule.weeklyScheduleSetToBits(m_weekDays);
    }

    public void setWeekDaysBitFlags(int bitWeekDays) {
        m_weekDays = GeofenceSchedule.weeklyScheduleBitsToSet(bitWeekDays);
    }

    /**
     * allDay
     */
    public boolean getIsAllday() {
        return m_isAllday;
    }

    public void setIsAllday(boolean isAllday) {
        m_isAllday = isAllday;
    }

    /**
     * Monitoring Period
     */
    public int getMonitoringStart() {
        return m_startMinute;
    }

    public int getMonitoringEnd() {
        return m_endMinute;
    }

    public void setMonitoringStart(int startMinute) {
        this.m_startMinute = startMinute;
    }

    public void setMonitoringEnd(int endMinute) {
        this.m_endMinute = endMinute;
    }

    // Alerts start here
    // On Entry
    public boolean getIsOnEntry() {
        return m_onEntry;
    }

    public void setIsOnEntry(boolean onEntry) {
        m_onEntry = onEntry;
    }

    // On Exit
    public boolean getIsOnExit() {
        return m_onExit;
    }

    public void setIsOnExit(boolean onExit) {
        m_onExit = onExit;
    }

    // Trackers Geofence starts here
    /**
     * allTrackers
     */
    public boolean isAllTrackers() {
        return m_allTrackers;
    }

    public void setAllTrackers(boolean bAll) {
        m_allTrackers = bAll;
    }

    /**
     * trackerIDs
     */
    public Set<String> getTrackerIDs() {
        // Read-only view: callers cannot change the ids through it, but it shows later changes
        // made by setTrackerIDs.
        return Collections.unmodifiableSet(m_trackerIDs);
    }

    public void setTrackerIDs(Set<String> trackerIDs) {
        // Clearing first makes this a replace rather than a merge; a null argument leaves the set
        // empty.
        m_trackerIDs.clear();
        if (trackerIDs != null) {
            m_trackerIDs.addAll(trackerIDs);
        }
    }
}
