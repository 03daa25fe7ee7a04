/*
 * Maps Notification objects to the NOTIFICATION table. On the way in it converts the Boolean read
 * flag to 1/0 and the Date timestamp to epoch milliseconds, and on the way out it converts them
 * back. It also answers two relation lookups: all notifications whose TRACKER_FK, or whose
 * GEOFENCE_FK, equals a given key. Each lookup builds its query once, caches it in a field, then
 * runs a per-thread copy with the key bound, so concurrent callers don't share one parameter slot.
 */
package com.pellenex.trax.core.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "NOTIFICATION".
*/
public class NotificationDao extends AbstractDao<Notification, Long> {

    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 8 are the column positions used by createTable and readEntity; the bind
         * indices in bindValues are these plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NotificationID = new Property(1, Long.class, "notificationID", false, "NOTIFICATION_ID");
        public final static Property Data = new Property(2, String.class, "data", false, "DATA");
        public final static Property ReadStatus = new Property(3, Boolean.class, "readStatus", false, "READ_STATUS");
        public final static Property Timestamp = new Property(4, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property TrackerIDReference = new Property(6, String.class, "trackerIDReference", false, "TRACKER_IDREFERENCE");
        /**
         * TrackerFK and GeofenceFK are the columns the two relation queries filter on; both are
         * nullable, so a notification may carry either, both or neither.
         */
        public final static Property TrackerFK = new Property(7, Long.class, "trackerFK", false, "TRACKER_FK");
        public final static Property GeofenceFK = new Property(8, Long.class, "geofenceFK", false, "GEOFENCE_FK");
    }

    private DaoSession daoSession;

    /**
     * Lazily built, shared query templates that stay null until the first call of the matching
     * _query method.
     */
    private Query<Notification> tracker_NotificationsQuery;
    private Query<Notification> geofence_NotificationsQuery;

    public NotificationDao(DaoConfig config) {
        super(config);
    }
    
    public NotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOTIFICATION_ID is UNIQUE, so an insert with a duplicate non-null notificationID is
        // rejected. The foreign-key columns have no constraint, so a key with no matching tracker
        // or geofence row is stored as it is.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NOTIFICATION_ID\" INTEGER UNIQUE ," + // 1: notificationID
                "\"DATA\" TEXT," + // 2: data
                "\"READ_STATUS\" INTEGER," + // 3: readStatus
                "\"TIMESTAMP\" INTEGER," + // 4: timestamp
                "\"TYPE\" TEXT," + // 5: type
                "\"TRACKER_IDREFERENCE\" TEXT," + // 6: trackerIDReference
                "\"TRACKER_FK\" INTEGER," + // 7: trackerFK
                "\"GEOFENCE_FK\" INTEGER);"); // 8: geofenceFK
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Notification entity) {
        // Cleared first because statements are reused; each null field below is left unbound and
        // lands as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long notificationID = entity.getNotificationID();
        if (notificationID != null) {
            stmt.bindLong(2, notificationID);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
 
        Boolean readStatus = entity.getReadStatus();
        if (readStatus != null) {
            // Booleans are stored as integers, true as 1 and false as 0, while null becomes SQL
            // NULL, so all three states survive.
            stmt.bindLong(4, readStatus ? 1L: 0L);
        }
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // The Date is stored as its millisecond count, so a Date built from 1500 ms goes in as
            // 1500.
            stmt.bindLong(5, timestamp.getTime());
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String trackerIDReference = entity.getTrackerIDReference();
        if (trackerIDReference != null) {
            stmt.bindString(7, trackerIDReference);
        }
 
        Long trackerFK = entity.getTrackerFK();
        if (trackerFK != null) {
            stmt.bindLong(8, trackerFK);
        }
 
        Long geofenceFK = entity.getGeofenceFK();
        if (geofenceFK != null) {
            stmt.bindLong(9, geofenceFK);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Notification entity) {
        // Mirrors the DatabaseStatement overload for the raw Android statement; both must bind the
        // same nine indices.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long notificationID = entity.getNotificationID();
        if (notificationID != null) {
            stmt.bindLong(2, notificationID);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
 
        Boolean readStatus = entity.getReadStatus();
        if (readStatus != null) {
            stmt.bindLong(4, readStatus ? 1L: 0L);
        }
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp.getTime());
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
 
        String trackerIDReference = entity.getTrackerIDReference();
        if (trackerIDReference != null) {
            stmt.bindString(7, trackerIDReference);
        }
 
        Long trackerFK = entity.getTrackerFK();
        if (trackerFK != null) {
            stmt.bindLong(8, trackerFK);
        }
 
        Long geofenceFK = entity.getGeofenceFK();
        if (geofenceFK != null) {
            stmt.bindLong(9, geofenceFK);
        }
    }

    @Override
    protected final void attachEntity(Notification entity) {
        super.attachEntity(entity);
        // Gives each attached entity the session from the constructor, which is null when the
        // single-argument constructor was used.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        // Any non-zero READ_STATUS reads back as true, so a stored 2 becomes true; the timestamp
        // column becomes a new Date with the same milliseconds.
        Notification entity = new Notification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // notificationID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // data
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // readStatus
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // timestamp
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // trackerIDReference
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // trackerFK
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // geofenceFK
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        // In-place counterpart of the constructor form that reuses the same offsets and
        // conversions, so it must be changed along with it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNotificationID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReadStatus(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTrackerIDReference(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTrackerFK(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setGeofenceFK(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Notification entity, long rowId) {
        // Writes the rowid SQLite assigned to _id back into the entity so later updates target
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Notification entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Notification entity) {
        // Dereferences entity, so a null argument throws; an unsaved entity with a null id yields
        // false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "Notifications" to-many relationship of Tracker. */
    public List<Notification> _queryTracker_Notifications(Long trackerFK) {
        // The lock ensures only one thread builds the cached query; the null passed to eq is a
        // placeholder for parameter 0, which is replaced on every call.
        synchronized (this) {
            if (tracker_NotificationsQuery == null) {
                QueryBuilder<Notification> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TrackerFK.eq(null));
                tracker_NotificationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance owned by the calling thread, so setParameter
        // here does not disturb another thread's bound key.
        Query<Notification> query = tracker_NotificationsQuery.forCurrentThread();
        // A null trackerFK binds SQL NULL, and an equality with NULL is never true, so the result
        // is an empty list rather than the notifications that have no tracker.
        query.setParameter(0, trackerFK);
        return query.list();
    }
    
    /** Internal query to resolve the "Notifications" to-many relationship of Geofence. */
    public List<Notification> _queryGeofence_Notifications(Long geofenceFK) {
        // Built lazily in the same way as the tracker query, but it filters on GEOFENCE_FK and is
        // cached in its own field.
        synchronized (this) {
            if (geofence_NotificationsQuery == null) {
                QueryBuilder<Notification> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GeofenceFK.eq(null));
                geofence_NotificationsQuery = queryBuilder.build();
            }
        }
        Query<Notification> query = geofence_NotificationsQuery.forCurrentThread();
        query.setParameter(0, geofenceFK);
        // Returns all rows whose GEOFENCE_FK equals geofenceFK, or an empty list when none match.
        return query.list();
    }

}
