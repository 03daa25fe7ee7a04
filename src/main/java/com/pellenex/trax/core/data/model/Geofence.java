package com.pellenex.trax.core.data.model;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to hold geofence info formatted for storage in database.
 */
public class Geofence {

    // json string constants
    public static final String GEOFENCE_ID = "geofence_id";
    public static final String GEOFENCE_COLOR = "color";
    public static final String GEOFENCE_POINTS = "points";
    public static final String GEOFENCE_PHOTO = "photo";
    public static final String GEOFENCE_NAME = "name";
    public static final String GEOFENCE_TYPE = "type";
    public static final String GEOFENCE_RADIUS = "radius";

    // json string constants
    public static final String TYPE_POLY = "poly";
    public static final String TYPE_DYNA = "dyna";

    private Long id;
    private Long geofenceID;
    private String colorString;
    private String name;
    private byte[] photo;
    private String type;
    private String points;
    private Float radius;

    private List<GeofenceSchedule> geofenceSchedules;
    private List<Notification> notifications;

    /**
     * The session and DAO are transient and only set through __setDaoSession, so a fresh or
     * deserialized Geofence is detached.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GeofenceDao myDao;

    public Geofence() {
    }

    public Geofence(Long id) {
        this.id = id;
    }

    /**
     * The arguments come in the order points, radius, type, which differs from the field order.
     * Callers must match this order.
     */
    public Geofence(Long id, Long geofenceID, String colorString, String name, byte[] photo, String points, Float radius, String type) {
        this.id = id;
        this.geofenceID = geofenceID;
        this.colorString = colorString;
        this.name = name;
        this.photo = photo;
        this.points = points;
        this.radius = radius;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGeofenceID() {
        return geofenceID;
    }

    public void setGeofenceID(Long geofenceID) {
        this.geofenceID = geofenceID;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public Float getRadius() {
        return radius;
    }

    public void setRadius(Float radius) {
        this.radius = radius;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<GeofenceSchedule> getGeofenceSchedules() {
        // The query runs outside the lock. The synchronized re-check keeps the first stored list
        // if two threads race, so every caller gets the same list.
        if (geofenceSchedules == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GeofenceScheduleDao targetDao = daoSession.getGeofenceScheduleDao();
            // The lookup uses the local row id, not geofenceID. A Geofence that has never been
            // stored has a null id here.
            List<GeofenceSchedule> geofenceSchedulesNew = targetDao._queryGeofence_GeofenceSchedules(id);
            synchronized (this) {
                if(geofenceSchedules == null) {
                    geofenceSchedules = geofenceSchedulesNew;
                }
            }
        }
        return geofenceSchedules;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGeofenceSchedules() {
        // This is synchronized so it cannot interleave with the re-check in the getter.
        geofenceSchedules = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Notification> getNotifications() {
        if (notifications == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NotificationDao targetDao = daoSession.getNotificationDao();
            List<Notification> notificationsNew = targetDao._queryGeofence_Notifications(id);
            synchronized (this) {
                if(notifications == null) {
                    notifications = notificationsNew;
                }
            }
        }
        return notifications;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNotifications() {
        notifications = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, update and refresh all need an attached entity. Otherwise they throw instead of
        // doing nothing.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Initialize object from json string.
     *
     * @param jObject the json object
     * @throws JSONException
     */
    public Geofence(final JSONObject jObject) throws JSONException {
        // optLong yields 0 when the key is absent.
        this.geofenceID = jObject.optLong(GEOFENCE_ID);
        this.colorString = jObject.optString(GEOFENCE_COLOR);
        // photo is base 64 encoded
        final String rawPhoto = jObject.optString(GEOFENCE_PHOTO);
        if (rawPhoto != null) {
            try {
                // Invalid Base64 throws IllegalArgumentException, which is caught below and leaves
                // photo null.
                this.photo = Base64.decode(rawPhoto.getBytes(), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                // error occurred, leave photo as null
            }
        }
        this.points = jObject.optString(GEOFENCE_POINTS);
        this.name = jObject.optString(GEOFENCE_NAME);
        this.type = jObject.optString(GEOFENCE_TYPE);
        // A missing radius comes back from optDouble as NaN. toJsonString sends NaN as 0.0.
        this.radius = (float) jObject.optDouble(GEOFENCE_RADIUS);
    }

    /**
     * Create a json string of this object
     *
     * @return the string in json format
     */
    public String toJsonString() {
        // create the object to return
        final JSONObject jObject = new JSONObject();
        try {
            // load data for object
            jObject.put(GEOFENCE_ID, this.geofenceID);
            jObject.put(GEOFENCE_COLOR, this.colorString);

            // points must hold JSON array text. Otherwise the JSONException skips every field
            // after this one. Empty text (JSON without points) leaves the key out.
            if (!this.points.isEmpty()) {
                final JSONArray points = new JSONArray(this.points);
                jObject.put(GEOFENCE_POINTS, points);
            }
            // photo is sent base64 encoded
            if(this.photo != null && this.photo.length > 0) {
                jObject.put(GEOFENCE_PHOTO, Base64.encodeToString(this.photo, Base64.DEFAULT));
            }
            jObject.put(GEOFENCE_NAME, this.name);
            jObject.put(GEOFENCE_TYPE, this.type);
            // JSON cannot carry NaN and put throws on it, so 0.0 is sent instead.
            jObject.put(GEOFENCE_RADIUS, this.radius == null || Float.isNaN(this.radius) ? 0.0 : this.radius);

        } catch (JSONException e) {
            Log.d("com/pellenex/trax", "error creating json string: " + e.getLocalizedMessage());
        }

        return jObject.toString();
    }

    /**
     * Points use the "[[lat,lng],...]" text that setPointsArray writes. This returns null when
     * points is null.
     */
    public LatLng[] pointsToArray() {
        LatLng[] latLngs = null;
        JSONArray list;
        try {
            if (this.points != null) {
                list = new JSONArray(this.points);
                int len = list.length();
                // The array is sized before parsing. A failure part way leaves the remaining
                // entries null.
                latLngs = new LatLng[len];
                JSONArray current;
                for (int i = 0; i < len; i++) {
                    current = list.getJSONArray(i);
                    latLngs[i] = new LatLng(current.getDouble(0), current.getDouble(1));
                }
            }
        } catch (JSONException e) {
            // malformed points, return what was parsed so far
        }
        return latLngs;
    }

    public void setPointsArray(LatLng[] latLngs) {
        // For example, (1.5,2.0) and (3.0,4.0) give "[[1.5,2.0],[3.0,4.0]]". A null or empty array
        // gives "[]".
        StringBuffer sb = new StringBuffer("[");
        int len;
        if (latLngs != null) {
            for (LatLng latLng : latLngs) {
                sb.append("[");
                sb.append(latLng.latitude);
                sb.append(",");
                sb.append(latLng.longitude);
                sb.append("],");
            }
            len = sb.length();
            // drop the trailing comma, never the opening bracket
            if (len > 1) {
                sb.delete(len - 1, len);
            }
        }
        sb.append("]");
        this.setPoints(sb.toString());
    }

    public boolean isAttached() {
        // The entity counts as attached only after __setDaoSession has been given a non-null
        // session.
        return myDao != null;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, so the active operations throw again.
        myDao = daoSession != null ? daoSession.getGeofenceDao() : null;
    }
}
