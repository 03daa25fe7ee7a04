/*
 * Connects tracker network requests to the local greenDAO store. Each public operation builds a
 * JSON request and sends it through the tracker connection. The response is handled inside a
 * runnable passed to performCallback, where it updates the database, notifies registered list
 * observers and then calls the caller's callback with a success flag, an error text and an
 * optional server message. Two pieces of state link the operations: a flag saying whether the full
 * list has loaded, and a set of tracker IDs whose settings are already stored, which lets
 * loadSettingsIntoTracker skip the network. Add and update notifications look the tracker up by
 * ID, so its row is written before they are raised.
 */
package com.pellenex.trax.core.service;

import android.util.Log;

import com.pellenex.trax.R;
import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.connection.TrackerConnnection;
import com.pellenex.trax.core.data.model.BatteryAlertSettings;
import com.pellenex.trax.core.data.model.BatteryAlertSettingsDao;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.MiscAlertSettings;
import com.pellenex.trax.core.data.model.SpeedAlertSettings;
import com.pellenex.trax.core.data.model.SpeedAlertSettingsDao;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.data.model.TrackerDao;
import com.pellenex.trax.core.data.tracker.PointOfInterest;
import com.pellenex.trax.core.handler.TrackerHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.query.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTrackerHandler extends BaseServiceHandler implements TrackerHandler {
    /**
     * Set to the wall-clock milliseconds at the moment each bulk load request starts; it is public
     * and static, so it holds the time of the latest bulk load across every instance.
     */
    public static long startTime;
    /**
     * Decides what informInitialLoad reports: false gives observers willLoadTrackers, true gives
     * them the stored tracker list. It starts false, becomes true after a successful bulk load and
     * goes back to false through informWillLoad.
     */
    private boolean m_hasLoaded = false;
    private TrackerConnnection m_connection;
    private DaoSession m_dbSource;
    /**
     * Observers that receive list notifications. They are added and removed only inside
     * performCallback runnables, the same path that iterates them.
     */
    private Set<TrackerListObserver> m_listObservers;
    /**
     * JSON key under which the tracker PIN is sent by verifyTracker and registerTracker.
     */
    private static String TrackerPIN = "pin";
    /**
     * IDs of trackers whose alert settings are already persisted. loadSettingsIntoTracker answers
     * from the database without a request when the ID is present. A bulk load removes every
     * fetched ID, so the next settings request for those trackers goes back to the server.
     */
    private Set<String> m_loadedTrackers;

    /**
     * Both sets start empty and m_hasLoaded starts false, so an observer registered before any
     * load is told willLoadTrackers.
     */
    public ServiceTrackerHandler(final DaoSession dbSource, final TrackerConnnection connection) {
        this.m_dbSource = dbSource;
        this.m_connection = connection;
        this.m_listObservers = new HashSet<>();
        this.m_loadedTrackers = new HashSet<>();
    }

    /**
     * Fetches every tracker and upserts them into the database in one transaction. Observers are
     * then told the list has loaded, and the callback receives success only when the whole
     * response parsed.
     */
    public void loadTrackersFromServer(final TrackerHandlerCallback callback) {
        startTime = new Date().getTime();
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(
                    BaseConnection.ConnectionMessageStatus status, Object rawData) {
                List<Tracker> tempTrackerList = null;
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    try {
                        // Only JSONException is caught below, so an OK status is expected to carry
                        // a JSONArray payload.
                        JSONArray dataList = (JSONArray) rawData;
                        int count = dataList.length();
                        // The list is sized to the array. If any element fails to parse, for
                        // example the second of three, the partly built list is dropped and the
                        // whole load counts as failed.
                        tempTrackerList = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            tempTrackerList.add(new Tracker(dataList.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tempTrackerList = null;
                    }
                }
                // A final copy is needed so the anonymous Runnable can capture whichever result
                // was chosen above.
                final List<Tracker> trackerList = tempTrackerList;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (trackerList != null) {
                            // Fields are copied into locals for the transaction runnable. Removing
                            // each fetched ID marks that tracker's settings as not loaded, so
                            // loadSettingsIntoTracker will request them again.
                            final Set<String> loadedTrackers = m_loadedTrackers;
                            final DaoSession session = m_dbSource;
                            // runInTx commits all inserts together. A failure part way through
                            // therefore leaves none of this batch written.
                            m_dbSource.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    for (Tracker tracker : trackerList) {
                                        loadedTrackers.remove(tracker.getTrackerID());
                                        session.insertOrReplace(tracker);
                                    }
                                }
                            });
                            // The flag must be true before informInitialLoad, because that method
                            // reads it at call time to pick didLoadTrackers over willLoadTrackers.
                            m_hasLoaded = true;
                            // Passing null broadcasts to every registered observer, each of which
                            // receives the list read back from the database ordered by Id.
                            informInitialLoad(null);
                        }else{
                            // A failed or unparsable response leaves the database and m_hasLoaded
                            // unchanged.
                            Log.d("DEBUG_TAG","TrackerList is null");
                        }
                        if (callback != null) {
                            callback.didCompleteRequest(trackerList != null, null, null);
                        }
                    }
                });
            }
        };
        // The bulk request carries no payload.
        m_connection.requestAllTrackers(null, response);
    }

    /**
     * Fetches one tracker's full data, stores it as a shared tracker with its settings and
     * announces it to observers as a new item. The callback reports success when the response
     * parsed.
     */
    public void loadTrackerFromServer(final String trackerID, final TrackerHandlerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(
                    BaseConnection.ConnectionMessageStatus status, Object data) {
                Tracker tempTracker = null;
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    try {
                        // A JSONException while parsing leaves tempTracker null, which is reported
                        // below as a failure.
                        tempTracker = new Tracker((JSONObject) data);
                    } catch (JSONException e) {
                        // tracker stays null and the request is reported as failed
                    }
                }
                final Tracker tracker = tempTracker;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (tracker != null) {
                            // The shared flag is set before the first write, so the stored row
                            // already carries it.
                            tracker.setShared(true);
                            m_dbSource.insertOrReplace(tracker);
                            // Adding the ID marks the settings as loaded, because
                            // persistTrackerSettings below stores the alert settings that came
                            // with this response.
                            m_loadedTrackers.add(tracker.getTrackerID());
                            persistTrackerSettings(tracker);
                            // The notification reads the tracker back by ID, so it comes after the
                            // row is written.
                            informNewItemWithID(tracker.getTrackerID());
                        }
                        if (callback != null) {
                            callback.didCompleteRequest(tracker != null, null, null);
                        }
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            data.put("tracker_id", trackerID);
            m_connection.requestFullTrackerData(data, response);
        } catch (JSONException e) {
            // A JSONException while building the request is rethrown unchecked to the caller, and
            // no callback is made.
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the tracker row locally and drops its ID from the loaded set. If the tracker has no
     * ID, nothing is scheduled and observers hear nothing.
     */
    public void removeTrackerFromPersistence(final Tracker tracker) {
        final String trackerID = tracker.getTrackerID();
        if (trackerID != null) {
            performCallback(new Runnable() {
                @Override
                public void run() {
                    // The removal notice is raised before the delete; its own runnable looks the
                    // tracker up by ID when it runs.
                    informWillRemoveItemWithID(trackerID);
                    m_dbSource.delete(tracker);
                    m_loadedTrackers.remove(trackerID);
                }
            });
        }
    }

    /**
     * Synchronous database lookup by tracker ID. It returns the first matching row, or null when
     * none matches. Duplicate checks and every observer notification rely on it.
     */
    @Override
    public Tracker existingTracker(String trackerID) {
        Log.d("DEBUG_TAG", "Asking database for trackerID: " + trackerID);
        // forCurrentThread binds the built query to the calling thread, as greenDAO requires for
        // queries used from that thread.
        Query<Tracker> query = m_dbSource.queryBuilder(Tracker.class).where(TrackerDao.Properties.TrackerID.eq(trackerID)).build().forCurrentThread();
        List<Tracker> list = query.list();

        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Checks an ID and PIN pair with the server without storing anything. A tracker that is
     * already stored fails at once with the device-exists message and makes no request.
     */
    @Override
    public void verifyTracker(String trackerID, String trackerPIN, final TrackerHandlerCallback callback) {
        if (existingTracker(trackerID) != null) {
            performCallbackAfter(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.didCompleteRequest(false, getString(R.string.err_tracker_add_device_exists), null);
                    }
                }
            });
        } else {
            BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
                @Override
                public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, final Object data) {
                    performCallback(new Runnable() {
                        @Override
                        public void run() {
                            String error = null;
                            String serverMessage = null;
                            boolean success = false;
                            if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                                // Only OK counts as success. BAD_REQUEST gets the short bad ID or
                                // PIN text, and any other status gets the generic short text for
                                // that status.
                                success = true;
                            } else if (BaseConnection.ConnectionMessageStatus.BAD_REQUEST.equals(status)) {
                                error = getString(R.string.err_tracker_add_bad_id_pin_short);
                                // String.valueOf turns a null payload into the text "null" rather
                                // than null.
                                serverMessage = String.valueOf(data);
                            } else {
                                error = getErrorMessageShort(status);
                                serverMessage = String.valueOf(data);
                            }
                            if (callback != null) {
                                callback.didCompleteRequest(success, error, serverMessage);
                            }
                        }
                    });
                }
            };

            try {
                JSONObject requestData = new JSONObject();
                requestData.put("tracker_id", trackerID);
                requestData.put(TrackerPIN, trackerPIN);
                m_connection.requestCheckTracker(requestData, response);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Asks the server whether a subscription key is valid for a tracker. No local duplicate check
     * is made and nothing is stored.
     */
    @Override
    public void verifySubscription(String trackerID, String subscriptionKey, final TrackerHandlerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(
                    final BaseConnection.ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;
                        String serverMessage = null;
                        if (!BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                            // On failure the error is the numeric status code as text; a status
                            // whose statusCode is 400 yields "400". Success is then decided purely
                            // by whether an error was set.
                            error = String.valueOf(status.statusCode);
                            serverMessage = String.valueOf(data);
                            Log.d("DEBUG_TAG", "ERROR EQUALS: " + error);
                        }
                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, serverMessage);
                        }
                    }
                });
            }
        };

        try {
            JSONObject data = new JSONObject();
            // putOpt leaves out a key whose value is null, so a null ID or key is simply missing
            // from the request.
            data.putOpt("tracker_id", trackerID);
            data.putOpt("subscription", subscriptionKey);
            m_connection.requestSubscriptionCheckForTracker(data, response);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a device tracker on the server. On success it copies the returned status into the
     * tracker, stores the tracker and its settings, marks the settings loaded and announces the
     * new item. A tracker whose ID is already stored fails at once without a request.
     */
    @Override
    public void registerTracker(final Tracker tracker, String trackerPIN, final TrackerHandlerCallback callback) {
        if (existingTracker(tracker.getTrackerID()) != null) {
            performCallbackAfter(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.didCompleteRequest(false, getString(R.string.err_tracker_add_device_exists), null);
                    }
                }
            });
        } else {
            // The type is set before serialization below, so it is included in the request.
            tracker.setType("device");

            BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
                @Override
                public void onResponseReceived(
                        final BaseConnection.ConnectionMessageStatus status, final Object addResponseData) {
                    performCallback(new Runnable() {
                        @Override
                        public void run() {
                            String error = null;
                            if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                                // optDouble returns NaN for a missing field, so absent numbers are
                                // stored as NaN floats rather than zero.
                                JSONObject statusData = (JSONObject) addResponseData;
                                tracker.setLatitude((float) statusData.optDouble("latitude"));
                                tracker.setLongitude((float) statusData.optDouble("longitude"));
                                tracker.setSpeed((float) statusData.optDouble("speed"));
                                tracker.setBatteryLevel((float) statusData.optDouble("battery_level"));
                                tracker.setBatteryLifeRemaining((float) statusData.optDouble("battery_left"));
                                tracker.setPending(false);
                                // The server time is in seconds and is scaled to milliseconds:
                                // 1000 becomes 1000000. A missing field gives 0.
                                long lastUpdated = statusData.optLong("last_updated", 0) * 1000L;
                                tracker.setLocationLastUpdated(lastUpdated);
                                // Any non-zero gps_signal counts as available; a missing field
                                // counts as unavailable.
                                tracker.setIsGPSAvailable(statusData.optInt("gps_signal", 0) != 0);
                                String firmware = statusData.optString("firmware");
                                if (firmware == null) {
                                    firmware = "";
                                }
                                tracker.setFirmwareVersion(firmware);

                                //persist any settings!
                                persistTrackerSettings(tracker);
                                // The row is written before the ID is marked loaded and before the
                                // notification, which re-reads the tracker by ID.
                                m_dbSource.insertOrReplace(tracker);
                                m_loadedTrackers.add(tracker.getTrackerID());
                                informNewItemWithID(tracker.getTrackerID());
                            } else {
                                Log.d("DEBUG_TAG", "STATE of ERROR: " + String.valueOf(status));
                                // On failure nothing is stored and the callback gets the full
                                // error text for the status.
                                error = getErrorMessage(status);
                            }
                            if (callback != null) {
                                callback.didCompleteRequest(error == null, error, null);
                            }
                        }
                    });
                }
            };
            try {
                JSONObject data = tracker.toJsonObject(false, true);
                // A null PIN is left out of the request, because putOpt skips null values.
                data.putOpt(TrackerPIN, trackerPIN);
                m_connection.requestAddTracker(data, response);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sends the edited tracker to the server. On success it stores the tracker and its settings
     * and tells observers that name, photo and pin_color changed. The same three keys are sent
     * whatever was actually edited.
     */
    @Override
    public void updateTracker(final Tracker tracker, final TrackerHandlerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(
                    final BaseConnection.ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;
                        if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                            persistTrackerSettings(tracker);
                            // update writes an existing row by key, so the tracker is expected to
                            // have been stored before.
                            m_dbSource.update(tracker);
                            Set<String> changes = new HashSet<>();
                            changes.add("name");
                            changes.add("photo");
                            changes.add("pin_color");
                            informUpdateItemWithID(tracker.getTrackerID(), changes);
                        } else {
                            // refresh reloads the entity from the database, discarding in-memory
                            // edits the server rejected so the object matches the stored row.
                            m_dbSource.refresh(tracker);
                            error = getErrorMessage(status);
                        }
                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        try {
            JSONObject data = tracker.toJsonObject(false, true);
            m_connection.requestUpdateTracker(data, response);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the tracker on the server first; local data is deleted only after an OK response, so
     * a failed request leaves the database and observers untouched.
     */
    @Override
    public void removeTracker(final Tracker tracker, final TrackerHandlerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(
                    final BaseConnection.ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;
                        if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                            removeTrackerFromPersistence(tracker);
                        } else {
                            Log.d("DELETE", "STATUS: " + String.valueOf(status));
                            error = getErrorMessage(status);
                            Log.d("DELETE", "ERROR: " + error);
                        }
                        if (callback != null) {
                            callback.didCompleteRequest(error == null, error, null);
                        }
                    }
                });
            }
        };

        try {
            Log.d("DELETE", "Tracker ID: " + tracker.getTrackerID());
            JSONObject data = new JSONObject();
            data.put("tracker_id", tracker.getTrackerID());
            m_connection.requestRemoveTracker(data, response);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads a tracker's alert settings into the entity. When its ID is already in the loaded set,
     * success is reported without a request, since the settings are assumed to be in the database
     * already.
     */
    @Override
    public void loadSettingsIntoTracker(final Tracker tracker, final TrackerHandlerCallback callback) {
        final String trackerID = tracker.getTrackerID();
        if (m_loadedTrackers.contains(trackerID)) {
            performCallbackAfter(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.didCompleteRequest(true, null, null);
                    }
                }
            });
        } else {
            BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
                @Override
                public void onResponseReceived(
                        final BaseConnection.ConnectionMessageStatus status, final Object data) {
                    performCallback(new Runnable() {
                        @Override
                        public void run() {
                            String error = null;
                            if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                                try {
                                    // Server settings are applied to the entity before they are
                                    // persisted, because persistTrackerSettings reads them from
                                    // it.
                                    tracker.applyTrackerSettings((JSONObject) data);
                                    persistTrackerSettings(tracker);
                                    m_dbSource.update(tracker);
                                    // The ID is added only after a successful write, so a tracker
                                    // whose settings failed to parse is fetched again on the next
                                    // call.
                                    m_loadedTrackers.add(tracker.getTrackerID());
                                } catch (JSONException e) {
                                    // refresh undoes any settings partly applied to the entity
                                    // before the parse failed.
                                    m_dbSource.refresh(tracker);
                                    e.printStackTrace();
                                }
                            } else {
                                error = getErrorMessage(status);
                            }
                            if (callback != null) {
                                callback.didCompleteRequest(error == null, error, null);
                            }
                        }
                    });
                }
            };
            try {
                JSONObject data = new JSONObject();
                data.put("tracker_id", trackerID);
                m_connection.requestFullTrackerData(data, response);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Fetches a tracker's point-of-interest history and hands the list to the callback. The
     * tracker itself supplies only its ID and is not changed or stored.
     */
    @Override
    public void loadTrackerHistoryIntoTracker(Tracker tracker, final TrackerHistoryRequestCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(
                    BaseConnection.ConnectionMessageStatus tempStatus, Object data) {
                List<PointOfInterest> tempList = null;
                if (BaseConnection.ConnectionMessageStatus.OK.equals(tempStatus)) {
                    try {
                        JSONArray listData = (JSONArray) data;
                        int count = listData.length();
                        tempList = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            JSONObject itemData = listData.getJSONObject(i);
                            double latitude = itemData.getDouble("latitude");
                            double longitude = itemData.getDouble("longitude");
                            // Both values arrive in seconds and become milliseconds: a
                            // date_created of 60 and a duration of 30 give 60000 and 30000.
                            long timestamp = itemData.getLong("date_created") * 1000;
                            long duration = itemData.getLong("duration") * 1000;

                            tempList.add(new PointOfInterest(latitude, longitude, timestamp, duration));
                        }
                    } catch (JSONException e) {
                        tempList = null;
                        // A parse failure is reported as BAD_REQUEST, so the error text below
                        // describes bad data rather than the OK status that arrived.
                        tempStatus = BaseConnection.ConnectionMessageStatus.BAD_REQUEST;
                    }
                }
                final List<PointOfInterest> list = tempList;
                // Final copies let the runnable capture the values chosen after the status may
                // have been rewritten.
                final BaseConnection.ConnectionMessageStatus status = tempStatus;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = null;
                        // An error is set only when no list exists; an empty history array yields
                        // an empty list with no error.
                        if (list == null) {
                            error = getErrorMessage(status);
                        }
                        if (callback != null) {
                            callback.didCompleteRequest(list, error);
                        }
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            data.put("tracker_id", tracker.getTrackerID());
            m_connection.requestTrackerHistory(data, response);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requests a phone tracker invitation. The trimmed phone number doubles as the tracker ID for
     * the duplicate check. On success only the request date and firmware default are set on the
     * tracker; it is neither stored nor announced here.
     */
    @Override
    public void addPhoneTracker(String phoneNumber, String message, final Tracker tracker, final TrackerHandlerCallback callback) {
        if (existingTracker(phoneNumber.trim()) != null) {
            performCallbackAfter(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.didCompleteRequest(false, getString(R.string.err_tracker_add_phone_exists), null);
                    }
                }
            });
        } else {
            BaseConnection.ConnectionResponseCallback addResponse = new BaseConnection.ConnectionResponseCallback() {
                @Override
                public void onResponseReceived(
                        final BaseConnection.ConnectionMessageStatus status, final Object data) {
                    performCallback(new Runnable() {
                        @Override
                        public void run() {
                            String error = null;
                            if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                                JSONObject addPhoneData = (JSONObject) data;
                                // The request date arrives in seconds and is scaled to
                                // milliseconds; a missing field gives 0.
                                long dateRequested = addPhoneData.optLong("date_requested", 0) * 1000;
                                tracker.setDateRequested(dateRequested);
                                String firmware = tracker.getFirmwareVersion();
                                if (firmware == null) {
                                    tracker.setFirmwareVersion("");
                                }
                            } else {
                                error = getErrorMessage(status);
                            }
                            if (callback != null) {
                                callback.didCompleteRequest(error == null, error, null);
                            }
                        }
                    });
                }
            };
            try {
                JSONObject addPhoneData = new JSONObject();
                // The untrimmed phone number is sent both as the address and as the display name,
                // with an empty photo.
                addPhoneData.put("email_address", phoneNumber);
                addPhoneData.put("message", message);
                addPhoneData.put("name", phoneNumber);
                addPhoneData.put("photo", "");
                addPhoneData.put("pin_color", tracker.getColorString());
                m_connection.requestAddPhoneTracker(addPhoneData, addResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the observer and immediately sends it, and only it, the current load state:
     * willLoadTrackers or the stored tracker list.
     */
    @Override
    public void registerListObserver(final TrackerListObserver listObserver) {
        performCallback(new Runnable() {
            public void run() {
                m_listObservers.add(listObserver);
                informInitialLoad(listObserver);
            }
        });
    }

    /**
     * Removal runs through performCallback, on the same path that iterates the set during
     * notifications.
     */
    @Override
    public void unregisterListObserver(final TrackerListObserver listObserver) {
        performCallback(new Runnable() {
            public void run() {
                m_listObservers.remove(listObserver);
            }
        });
    }

    /**
     * Marks the list as not loaded and tells every observer a load is coming; a later successful
     * bulk load sets the flag back.
     */
    public void informWillLoad() {
        m_hasLoaded = false;
        informInitialLoad(null);
    }

    /**
     * Reports the load state to one observer, or to all when the argument is null. The flag is
     * read at call time, so a change made before the runnable executes does not alter this notice.
     */
    public void informInitialLoad(final TrackerListObserver listObserver) {
        final boolean hasLoaded = m_hasLoaded;
        Log.d("DEBUG_TAG", "InformInitialLoad - hasLoaded: " + m_hasLoaded);
        performCallback(new Runnable() {
            @Override
            public void run() {
                Set<TrackerListObserver> listObservers = m_listObservers;
                if (listObserver != null) {
                    // A single named observer gets its own one-element set, so the others are not
                    // notified again.
                    listObservers = new HashSet<>();
                    listObservers.add(listObserver);
                }
                if (hasLoaded) {
                    // Every stored tracker is read in ascending Id order, and the same list
                    // instance goes to each observer.
                    Query<Tracker> query = m_dbSource.queryBuilder(Tracker.class).orderAsc(TrackerDao.Properties.Id).build().forCurrentThread();
                    List<Tracker> trackers = query.list();
                    for (TrackerListObserver listObserver : listObservers) {
                        listObserver.didLoadTrackers(trackers);
                    }
                } else {
                    for (TrackerListObserver listObserver : listObservers) {
                        listObserver.willLoadTrackers();
                    }
                }
            }

        });
    }

    /**
     * Tells every observer a tracker was added, looking it up by ID when the runnable runs; if no
     * row matches then, observers receive null.
     */
    public void informNewItemWithID(final String trackerID) {
        performCallback(new Runnable() {
            public void run() {
                Tracker tracker = existingTracker(trackerID);
                Set<TrackerListObserver> listObservers = m_listObservers;
                for (TrackerListObserver listObserver : listObservers) {
                    listObserver.didAddTracker(tracker);
                }
            }
        });
    }

    /**
     * Passes the same change-key set to every observer together with the tracker read back by ID,
     * which is null when no row matches.
     */
    public void informUpdateItemWithID(final String trackerID, final Set<String> changes) {
        performCallback(new Runnable() {
            public void run() {
                Tracker tracker = existingTracker(trackerID);
                Set<TrackerListObserver> listObservers = m_listObservers;
                for (TrackerListObserver listObserver : listObservers) {
                    listObserver.didUpdateTracker(tracker, changes);
                }
            }
        });
    }

    /**
     * Tells observers a tracker is about to go, looked up by ID when the runnable runs;
     * removeTrackerFromPersistence raises this before deleting.
     */
    public void informWillRemoveItemWithID(final String trackerID) {
        performCallback(new Runnable() {
            public void run() {
                Tracker tracker = existingTracker(trackerID);
                Set<TrackerListObserver> listObservers = m_listObservers;
                for (TrackerListObserver listObserver : listObservers) {
                    listObserver.willRemoveTracker(tracker);
                }
            }
        });
    }

    /**
     * Moves pending misc alert settings into persistent storage, writes the tracker row with their
     * key, and stores the tracker's speed and battery alert lists under the tracker's key.
     */
    private void persistTrackerSettings(final Tracker tracker) {
        // Everything below runs in one transaction, so the tracker row and its alert lists are
        // committed together or not at all.
        final DaoSession session = m_dbSource;
        m_dbSource.runInTx(new Runnable() {
            @Override
            public void run() {
                MiscAlertSettings miscAlert = tracker.getTempMiscAlertSettings();
                if (miscAlert != null) {
                    miscAlert.setTracker(tracker);
                    session.insertOrReplace(miscAlert);
                    tracker.setMiscAlertSettings(miscAlert);
                    // Clearing the pending copy after the move means a second call does not insert
                    // the same settings again.
                    tracker.setTempMiscAlertSettings(null);
                }
                // The tracker is written before the alert rows, so tracker.getId() holds its
                // database key when the alerts are tied to it.
                session.insertOrReplace(tracker);
                // Stored speed alerts for this tracker are deleted and the current list
                // reinserted, making the database match the list exactly: three stored alerts and
                // a one-item list leave one row.
                session.getSpeedAlertSettingsDao().queryBuilder().where(SpeedAlertSettingsDao.Properties.TrackerId.eq(tracker.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                for (SpeedAlertSettings alert : tracker.getSpeedAlertSettings()) {
                    alert.setTrackerId(tracker.getId());
                    session.insertOrReplace(alert);
                }
                // Battery alerts are replaced the same way, deleted by tracker key and then
                // reinserted from the entity's list.
                session.getBatteryAlertSettingsDao().queryBuilder().where(BatteryAlertSettingsDao.Properties.TrackerId.eq(tracker.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                for (BatteryAlertSettings alert : tracker.getBatteryAlertSettings()) {
                    alert.setTrackerId(tracker.getId());
                    session.insertOrReplace(alert);
                }
            }
        });
    }
}
