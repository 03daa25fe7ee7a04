/*
 * Stores rows that link a tracker id to a geofence schedule id, and lists those links from either
 * side through greenDAO. Besides the usual schema, bind and cursor methods, it keeps two lazily
 * built queries: one selects rows by TRACKER_FK, the other by GEOFENCE_SCHEDULE_FK. Each query is
 * built once under the DAO's lock, then copied per thread and given its id before running.
 * Entities loaded or inserted through this DAO receive the DaoSession stored by the two-argument
 * constructor via attachEntity.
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
 * DAO for table "TRACKER_GEOFENCE_SCHEDULE".
*/
public class TrackerGeofenceScheduleDao extends AbstractDao<TrackerGeofenceSchedule, Long> {

    public static final String TABLENAME = "TRACKER_GEOFENCE_SCHEDULE";

    /**
     * Properties of entity TrackerGeofenceSchedule.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Boxed Long, so a link row may lack a tracker id.
         */
        public final static Property TrackerFK = new Property(1, Long.class, "trackerFK", false, "TRACKER_FK");
        public final static Property GeofenceScheduleFK = new Property(2, Long.class, "geofenceScheduleFK", false, "GEOFENCE_SCHEDULE_FK");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes that null on.
     */
    private DaoSession daoSession;

    /**
     * Null until the first _queryTracker_TrackerGeofenceSchedules call builds it; after that it is
     * reused for every call.
     */
    private Query<TrackerGeofenceSchedule> tracker_TrackerGeofenceSchedulesQuery;
    private Query<TrackerGeofenceSchedule> geofenceSchedule_TrackerGeofenceSchedulesQuery;

    public TrackerGeofenceScheduleDao(DaoConfig config) {
        super(config);
    }
    
    public TrackerGeofenceScheduleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Neither link column has a FOREIGN KEY clause, so SQLite does not check that the ids they
        // hold exist in any other table. Both may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TRACKER_GEOFENCE_SCHEDULE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TRACKER_FK\" INTEGER," + // 1: trackerFK
                "\"GEOFENCE_SCHEDULE_FK\" INTEGER);"); // 2: geofenceScheduleFK
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a missing table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACKER_GEOFENCE_SCHEDULE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrackerGeofenceSchedule entity) {
        // Resets parameters to NULL, so a null link id skipped below does not keep the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL so SQLite assigns the row id.
            stmt.bindLong(1, id);
        }
 
        Long trackerFK = entity.getTrackerFK();
        if (trackerFK != null) {
            stmt.bindLong(2, trackerFK);
        }
 
        Long geofenceScheduleFK = entity.getGeofenceScheduleFK();
        if (geofenceScheduleFK != null) {
            stmt.bindLong(3, geofenceScheduleFK);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrackerGeofenceSchedule entity) {
        // Same bindings as the DatabaseStatement overload, for the platform SQLiteStatement; keep
        // both in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long trackerFK = entity.getTrackerFK();
        if (trackerFK != null) {
            stmt.bindLong(2, trackerFK);
        }
 
        Long geofenceScheduleFK = entity.getGeofenceScheduleFK();
        if (geofenceScheduleFK != null) {
            stmt.bindLong(3, geofenceScheduleFK);
        }
    }

    @Override
    protected final void attachEntity(TrackerGeofenceSchedule entity) {
        // The base class is called first, then the entity is handed this DAO's stored session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key at offset + 0, giving null for a NULL _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TrackerGeofenceSchedule readEntity(Cursor cursor, int offset) {
        // Column i is read at offset + i; with offset 5, trackerFK comes from column 6 and
        // geofenceScheduleFK from column 7. All three columns may be NULL, so each is checked with
        // isNull.
        TrackerGeofenceSchedule entity = new TrackerGeofenceSchedule( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // trackerFK
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // geofenceScheduleFK
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TrackerGeofenceSchedule entity, int offset) {
        // Overwrites all three fields of an existing instance, using the same offsets as the
        // two-argument readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTrackerFK(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setGeofenceScheduleFK(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TrackerGeofenceSchedule entity, long rowId) {
        // Copies SQLite's new row id onto the entity so later updates and deletes can address the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TrackerGeofenceSchedule entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TrackerGeofenceSchedule entity) {
        // Needs a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets this DAO update rows that already exist.
        return true;
    }
    
    /** Internal query to resolve the "TrackerGeofenceSchedules" to-many relationship of Tracker. */
    public List<TrackerGeofenceSchedule> _queryTracker_TrackerGeofenceSchedules(Long trackerFK) {
        // The lock on this DAO makes concurrent first calls build the shared query only once.
        synchronized (this) {
            if (tracker_TrackerGeofenceSchedulesQuery == null) {
                QueryBuilder<TrackerGeofenceSchedule> queryBuilder = queryBuilder();
                // eq(null) only reserves the parameter slot in the WHERE clause; its value is
                // supplied later by setParameter(0, ...).
                queryBuilder.where(Properties.TrackerFK.eq(null));
                tracker_TrackerGeofenceSchedulesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // disturb other threads using the cached query.
        Query<TrackerGeofenceSchedule> query = tracker_TrackerGeofenceSchedulesQuery.forCurrentThread();
        // Index 0 is the single condition added above; for trackerFK 7 the query lists every row
        // whose TRACKER_FK is 7.
        query.setParameter(0, trackerFK);
        // list() loads all matching rows at once; no match gives an empty list.
        return query.list();
    }
    
    /** Internal query to resolve the "TrackerGeofenceSchedules" to-many relationship of GeofenceSchedule. */
    public List<TrackerGeofenceSchedule> _queryGeofenceSchedule_TrackerGeofenceSchedules(Long geofenceScheduleFK) {
        // Same lazy, locked build as the tracker query, but with its own cached field.
        synchronized (this) {
            if (geofenceSchedule_TrackerGeofenceSchedulesQuery == null) {
                QueryBuilder<TrackerGeofenceSchedule> queryBuilder = queryBuilder();
                // The null is again a placeholder, filled by setParameter(0, ...) below.
                queryBuilder.where(Properties.GeofenceScheduleFK.eq(null));
                geofenceSchedule_TrackerGeofenceSchedulesQuery = queryBuilder.build();
            }
        }
        // Per-thread copy, so the parameter set next stays local to this call's thread.
        Query<TrackerGeofenceSchedule> query = geofenceSchedule_TrackerGeofenceSchedulesQuery.forCurrentThread();
        query.setParameter(0, geofenceScheduleFK);
        // Returns every row whose GEOFENCE_SCHEDULE_FK equals the given id, or an empty list when
        // none match.
        return query.list();
    }

}
