/*
 * Declares reading and updating geofence schedules, plus the JSON key names used in those request
 * bodies. Connection sends both calls through the deferral path, so while disconnected they wait
 * for the request listener's decision.
 */
package com.pellenex.trax.core.connection;

import org.json.JSONObject;

@SuppressWarnings("unused")
public interface GeofenceScheduleConnection
{
    /**
     * Each value is a field name sent to or read from the backend, so changing one changes the
     * wire format for every caller.
     */
    public static final String ParamGeofenceID = "geofence_id";
    public static final String ParamEntryEnabled = "notify_entry";
    public static final String ParamExitEnabled = "notify_exit";
    public static final String ParamIsAllTrackers = "all_trackers";
    public static final String ParamIsAllDay = "all_day";
    public static final String ParamEntrySound = "entry_sound";
    public static final String ParamExitSound = "exit_sound";
    public static final String ParamSchedules = "schedules";
    public static final String ParamWeekdays = "weekdays";
    public static final String ParamStartTime = "start_time";
    public static final String ParamEndTime = "end_time";
    public static final String ParamTrackerIDs = "trackers";
    public static final String ParamScheduleID = "schedule_id";

    void requestGetSchedules(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
    void requestUpdateSchedules(JSONObject requestData, BaseConnection.ConnectionResponseCallback cb);
}
