/*
 * Bridges tracking-permission and tracker-sharing operations between a TrackingConnection and the
 * callers of the TrackingHandler interface. Each operation builds a ConnectionResponseCallback,
 * passes it to the matching m_connection request, and then gets a reply status and raw payload.
 * Successful replies are parsed from JSON into TrackRequest, TrackSharee or TrackSharer model
 * objects. Each result is delivered to the caller inside performCallback. The greenDAO session
 * m_dbSource is written only for sharees: the full sharee list is replaced on each successful
 * load, and one sharee is inserted after a successful share. existingTrackSharee reads those
 * stored rows back.
 */
package com.pellenex.trax.core.service;

import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.connection.BaseConnection;
import com.pellenex.trax.core.connection.TrackingConnection;
import com.pellenex.trax.core.data.model.DaoSession;
import com.pellenex.trax.core.data.model.TrackRequest;
import com.pellenex.trax.core.data.model.TrackSharee;
import com.pellenex.trax.core.data.model.TrackShareeDao;
import com.pellenex.trax.core.data.model.TrackSharer;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackingHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTrackingHandler extends BaseServiceHandler implements TrackingHandler {

    /**
     * JSON field names shared by request bodies and reply parsing. request_id is sent as a string
     * while share_id is sent as a number.
     */
    private static final String KeyRequestId = "request_id";
    private static final String KeyFirstName = "firstname";
    private static final String KeyLastName = "lastname";
    private static final String KeyMessage = "message";
    private static final String KeyPhoto = "photo";
    private static final String KeyEmailAddress = "email_address";
    private static final String KeyStatus = "status";
    private static final String KeyNotifID = "notification_id";
    private static final String KeyTimeInterval = "time_interval";
    private static final String KeyDateTime = "date_time";
    private static final String KeyTrackerId = "tracker_id";
    private static final String KeyShareId = "share_id";

    final private TrackingConnection m_connection;
    /**
     * Local greenDAO store that keeps the sharee list written by loadTrackSharee and
     * requestShareMyTracker and read by existingTrackSharee.
     */
    final private DaoSession m_dbSource;
    final private Application m_application;

    /**
     * All three collaborators are kept as given; the handler has no other state, so nothing beyond
     * them needs to be set up before calling any method.
     */
    public ServiceTrackingHandler(Application application, DaoSession dbSource, TrackingConnection connection) {
        m_application = application;
        m_dbSource = dbSource;
        m_connection = connection;
    }

    @Override
    public void loadTrackRequest(final TrackRequestCallBack callback) {
        // A reply whose status is not OK leaves list null, so the callback sees a null list
        // together with the message from getErrorMessage.
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object rawData) {
                List<TrackRequest> list = null;
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    try {
                        // The cast, getJSONObject and Base64.decode can all throw; any failure on
                        // one element drops the whole list to null instead of returning a partial
                        // list.
                        JSONArray listData = (JSONArray) rawData;
                        int count = listData.length();
                        list = new ArrayList<>(count);
                        for (int ii = 0; ii < count; ++ii) {
                            JSONObject data = listData.getJSONObject(ii);
                            // optLong and optString fall back to 0 and an empty string when a key
                            // is absent, so a sparse entry still yields an item rather than an
                            // error.
                            long trackingPermissionID = data.optLong(KeyRequestId);
                            String firstName = data.optString(KeyFirstName);
                            String lastName = data.optString(KeyLastName);
                            String trackStatus = data.optString(KeyStatus);
                            String emailAddress = data.optString(KeyEmailAddress);
                            String message = data.optString(KeyMessage);
                            Long notifID = data.optLong(KeyNotifID);
                            String rawPhoto = data.optString(KeyPhoto);
                            // An empty photo string maps to null; otherwise the Base64 text is
                            // decoded to raw bytes, and malformed text fails the whole parse.
                            byte[] photo = rawPhoto == null || rawPhoto.length() <= 0 ? null : Base64.decode(rawPhoto.getBytes(), Base64.DEFAULT);
                            // The date stamp is the local time at which the reply was parsed, not
                            // a value sent by the server.
                            long dateStamp = new Date().getTime();
                            TrackRequest item = new TrackRequest();
                            item.setRequestID(trackingPermissionID);
                            item.setFirstName(firstName);
                            item.setLastName(lastName);
                            item.setStatus(trackStatus);
                            item.setDateStamp(dateStamp);
                            item.setEmailAddress(emailAddress);
                            item.setNotificationID(notifID);
                            item.setMessage(message);
                            item.setPhoto(photo);
                            list.add(item);
                        }
                    } catch (Exception e) {
                        WTSApplication.getGlobalApplication().analyticsException(e);
                        e.printStackTrace();
                        list = null;
                    }
                }
                // The local is copied into a final variable so the Runnable below can capture it.
                final List<TrackRequest> fList = list;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is optional here; the error text is passed even when a list
                        // was built, so callers should check both values.
                        if (callback != null) {
                            callback.didCompleteRequest(fList, getErrorMessage(status));
                        }
                    }
                });
            }
        };
        m_connection.requestTrackerSubscribers(null, response);
    }

    @Override
    public void grantTrackingPermission(TrackRequest request, final TrackingPermissionCallBack callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, Object data) {
                // Success is derived only from the status: a null message from getErrorMessage
                // counts as success, and the reply payload is ignored.
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = getErrorMessage(status);
                        // This callback is invoked without a null check, so callers of grant, deny
                        // and revoke must supply one.
                        callback.didCompleteRequest((error == null), error, null);
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            // The numeric request ID is sent as its decimal string, for example 42 becomes "42".
            data.putOpt(KeyRequestId, String.valueOf(request.getRequestID()));
            m_connection.requestGrantPermission(data, response);
        } catch (JSONException e) {
            // Any JSONException is rethrown unchecked, so it reaches the caller synchronously
            // rather than through the callback.
            throw new RuntimeException(e);            
        }
    }

    @Override
    public void denyTrackingPermission(TrackRequest request, final TrackingPermissionCallBack callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, Object data) {
                // Same handling as grant: success when getErrorMessage returns null, with the
                // payload ignored.
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = getErrorMessage(status);
                        callback.didCompleteRequest((error == null), error, null);
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            // Deny sends the same single-field body as grant and differs only in the connection
            // request it calls.
            data.putOpt(KeyRequestId, String.valueOf(request.getRequestID()));
            m_connection.requestDenyPermission(data, response);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void revokeTrackingPermission(TrackRequest permission, final TrackingPermissionCallBack callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, Object data) {
                // Revoke reports through the callback exactly like grant and deny.
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        String error = getErrorMessage(status);
                        callback.didCompleteRequest((error == null), error, null);
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            // The permission object passed here is a TrackRequest, and only its request ID is
            // sent.
            data.putOpt(KeyRequestId, String.valueOf(permission.getRequestID()));
            m_connection.requestRevokePermission(data, response);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void loadTrackSharee(final TrackShareeCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object rawData) {
                List<TrackSharee> list = null;
                // Only an OK status leads to parsing and to the local store being touched.
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    Log.d("DEVTRACE", "Connection is OK");
                    try {
                        JSONArray listData = (JSONArray) rawData;
                        int count = listData.length();
                        list = new ArrayList<>(count);
                        for (int ii = 0; ii < count; ++ii) {
                            JSONObject data = listData.getJSONObject(ii);
                            String emailAddress = data.optString(KeyEmailAddress);
                            String firstName = data.optString(KeyFirstName);
                            String lastName = data.optString(KeyLastName);
                            String trackerId = data.optString(KeyTrackerId);
                            // Unlike the optional string fields, share_id, time_interval and
                            // date_time are read with getLong, so a missing or non-numeric value
                            // throws and nulls the whole list.
                            long shareId = data.getLong(KeyShareId);
                            long timeInterval = data.getLong(KeyTimeInterval);
                            long dateTime = data.getLong(KeyDateTime);
                            String rawPhoto = data.optString(KeyPhoto);
                            byte[] photo = rawPhoto == null || rawPhoto.length() <= 0 ? null : Base64.decode(rawPhoto.getBytes(), Base64.DEFAULT);
                            TrackSharee item = new TrackSharee();
                            item.setEmailAddress(emailAddress);
                            item.setFirstName(firstName);
                            item.setLastName(lastName);
                            item.setTrackerID(trackerId);
                            item.setShareeID(shareId);
                            // The server sends seconds while the model keeps milliseconds: a
                            // time_interval of 3600 is stored as 3,600,000.
                            item.setTimeInterval(timeInterval * 1000);
                            item.setDateTime(dateTime * 1000);
                            item.setPhoto(photo);
                            list.add(item);
                        }
                    } catch (Exception e) {
                        WTSApplication.getGlobalApplication().analyticsException(e);
                        e.printStackTrace();
                        list = null;
                    }
                }
                final List<TrackSharee> fList = list;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The store is rewritten only when parsing succeeded, so a failed or
                        // erroneous load leaves the previously stored sharees in place.
                        if (fList != null) {
                            final DaoSession source = m_dbSource;
                            // Delete-all and the inserts run in one transaction, so readers never
                            // see an empty or half-filled table, and a failure rolls back to the
                            // old rows.
                            source.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    source.getTrackShareeDao().deleteAll();
                                    for (TrackSharee sharee : fList) {
                                        source.insertOrReplace(sharee);
                                    }
                                }
                            });
                        }
                        // The store is updated before the callback runs, so a callback that calls
                        // existingTrackSharee already sees the new rows.
                        if (callback != null) {
                            callback.didCompleteRequest(fList, getErrorMessage(status));
                        }
                    }
                });
            }
        };
        m_connection.requestMySharedDevices(null, response);
    }

    @Override
    public TrackSharee existingTrackSharee(Long shareeID) {
        // Queries in greenDAO are tied to the thread that built them; forCurrentThread returns an
        // instance usable on the calling thread.
        final Query<TrackSharee> query = m_dbSource.queryBuilder(TrackSharee.class)
                .where(TrackShareeDao.Properties.ShareeID.eq(shareeID))
                .build().forCurrentThread();
        List<TrackSharee> trackSharees = query.list();
        // Returns the first stored row with a matching sharee ID, or null when there are none.
        return trackSharees == null || trackSharees.size() <= 0 ? null : trackSharees.get(0);
    }

    @Override
    public void loadTrackSharer(final TrackSharerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object rawData) {
                // Parsed like the sharee list but without a photo field, and the result is only
                // handed to the callback; nothing is written to m_dbSource.
                List<TrackSharer> list = null;
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    try {
                        JSONArray listData = (JSONArray) rawData;
                        int count = listData.length();
                        list = new ArrayList<>(count);
                        for (int ii = 0; ii < count; ++ii) {
                            JSONObject data = listData.getJSONObject(ii);
                            String emailAddress = data.optString(KeyEmailAddress);
                            String firstName = data.optString(KeyFirstName);
                            String lastName = data.optString(KeyLastName);
                            String trackerID = data.optString(KeyTrackerId);
                            // A missing numeric field throws and nulls the entire sharer list.
                            long shareId = data.getLong(KeyShareId);
                            long timeInterval = data.getLong(KeyTimeInterval);
                            long dateTime = data.getLong(KeyDateTime);
                            TrackSharer item = new TrackSharer();
                            item.setTrackerID(trackerID);
                            // Both date_time and time_interval arrive in seconds and are scaled to
                            // milliseconds, for example 120 becomes 120,000.
                            item.setDateTime(dateTime * 1000);
                            item.setEmailAddress(emailAddress);
                            item.setFirstName(firstName);
                            item.setLastName(lastName);
                            item.setSharerID(shareId);
                            item.setTimeInterval(timeInterval * 1000);
                            list.add(item);
                        }
                    } catch (Exception e) {
                        WTSApplication.getGlobalApplication().analyticsException(e);
                        e.printStackTrace();
                        list = null;
                    }
                }
                final List<TrackSharer> fList = list;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.didCompleteRequest(fList, getErrorMessage(status));
                        }
                    }
                });
            }
        };
        m_connection.requestDevicesSharedWithMe(null, response);
    }

    @Override
    public void requestShareMyTracker(Tracker tracker, String recipientEmail, long durationInSecs, final AddTrackShareeCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(BaseConnection.ConnectionMessageStatus status, Object rawData) {
                // The reply here is a single JSON object describing the new sharee, not an array.
                TrackSharee item = null;
                if (BaseConnection.ConnectionMessageStatus.OK.equals(status)) {
                    try {
                        JSONObject data = (JSONObject) rawData;
                        String emailAddress = data.optString(KeyEmailAddress);
                        String firstName = data.optString(KeyFirstName);
                        String lastName = data.optString(KeyLastName);
                        String trackerId = data.optString(KeyTrackerId);
                        long shareId = data.getLong(KeyShareId);
                        long timeInterval = data.getLong(KeyTimeInterval);
                        long dateTime = data.getLong(KeyDateTime);
                        String rawPhoto = data.optString(KeyPhoto);
                        // The photo follows the same rule as in the list loaders: an empty string
                        // gives null, and bad Base64 fails the parse.
                        byte[] photo = rawPhoto == null || rawPhoto.length() <= 0 ? null : Base64.decode(rawPhoto.getBytes(), Base64.DEFAULT);

                        item = new TrackSharee();
                        item.setEmailAddress(emailAddress);
                        item.setFirstName(firstName);
                        item.setLastName(lastName);
                        item.setTrackerID(trackerId);
                        item.setShareeID(shareId);
                        // Same seconds-to-milliseconds scaling as in loadTrackSharee, so rows
                        // inserted here match rows written by the full reload.
                        item.setTimeInterval(timeInterval * 1000);
                        item.setDateTime(dateTime * 1000);
                        item.setPhoto(photo);
                    } catch (Exception e) {
                        WTSApplication.getGlobalApplication().analyticsException(e);
                        e.printStackTrace();
                        item = null;
                    }
                }
                final TrackSharee fItem = item;
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (fItem != null) {
                            // The new sharee is stored before the callback so that
                            // existingTrackSharee can look it up by the ID that the callback
                            // receives.
                            m_dbSource.insertOrReplace(fItem);
                        }
                        if (callback != null) {
                            // The caller gets only the sharee ID, or null when the status was not
                            // OK or parsing failed.
                            callback.didCompleteRequest(fItem != null ? Long.valueOf(fItem.getShareeID()) : null, getErrorMessage(status));
                        }
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            // The body carries the tracker ID, the recipient address and the duration exactly as
            // passed in, without any unit conversion.
            data.put(KeyTrackerId, tracker.getTrackerID());
            data.put(KeyEmailAddress, recipientEmail);
            data.put(KeyTimeInterval, durationInSecs);
            // The current time in seconds, as time_interval and every reply's date_time.
            data.put(KeyDateTime, new Date().getTime() / 1000);
            m_connection.requestShareTracker(data, response);
        } catch (JSONException e) {
            // JSON build failures surface as unchecked exceptions thrown from this call, not
            // through the callback.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void verifyShareMyTracker(String trackerID, String email, final ShareTrackerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Success depends only on the OK status; the message is chosen separately
                        // below.
                        boolean success = BaseConnection.ConnectionMessageStatus.OK.equals(status);
                        // A string payload, whether it accompanies success or failure, is
                        // preferred as the message over the generic status text.
                        String resultMessage = data instanceof String ? (String) data : null;
                        if (resultMessage == null) {
                            resultMessage = getErrorMessage(status);
                        }
                        // This callback has no null check, so one must be supplied.
                        callback.didCompleteRequest(success, resultMessage, null);
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            // Only the tracker ID and email address are sent; no duration or timestamp is included
            // in the body.
            data.put(KeyTrackerId, trackerID);
            data.put(KeyEmailAddress, email);
            Log.d("DEVTRACE", "RequestVerifyShareTracker");
            m_connection.requestVerifyShareTracker(data, response);
        } catch (JSONException e) {
            // The exception is reported to analytics before it is rethrown unchecked.
            WTSApplication.getGlobalApplication().analyticsException(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancelMyShareTracker(TrackSharee request, final ShareTrackerCallback callback) {
        BaseConnection.ConnectionResponseCallback response = new BaseConnection.ConnectionResponseCallback() {
            @Override
            public void onResponseReceived(final BaseConnection.ConnectionMessageStatus status, final Object data) {
                performCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The status code and name are logged before the result is reported.
                        Log.d("DEVTRACE", "Status code of error: " + status.statusCode);
                        Log.d("DEVTRACE", "Status: " + status.toString());
                        String error = getErrorMessage(status);
                        // As in the permission methods, a null message from getErrorMessage is
                        // treated as success and the payload is ignored.
                        callback.didCompleteRequest((error == null), error, null);
                    }
                });
            }
        };
        try {
            JSONObject data = new JSONObject();
            // The sharee ID is sent as the share_id number. The stored TrackSharee row is not
            // removed here, so it stays until the next successful loadTrackSharee reload.
            data.put(KeyShareId, request.getShareeID());
            // The cancel is sent through requestCancelPermission, and the body carries only the
            // share ID.
            m_connection.requestCancelPermission(data, response);
        } catch (JSONException e) {
            WTSApplication.getGlobalApplication().analyticsException(e);
            throw new RuntimeException(e);
        }
    }
}
