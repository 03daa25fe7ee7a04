/*
 * Maps MiscAlertSettings entities to rows of the MISC_ALERT_SETTINGS table for greenDAO: it
 * creates and drops the table, binds an entity's eight fields to statement parameters in column
 * order, and rebuilds entities from cursor rows at a given column offset. The key is the nullable
 * id, which SQLite fills on insert and which is then copied back into the entity. Deep loading
 * builds one cached SELECT that left-joins the TRACKER table on TRACKER_FK, reads this table's
 * columns first and the tracker's after them, and attaches the loaded Tracker to each result. Deep
 * queries need the DaoSession passed to the two-argument constructor.
 */
package com.pellenex.trax.core.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

/**
 * DAO for table "MISC_ALERT_SETTINGS".
*/
public class MiscAlertSettingsDao extends AbstractDao<MiscAlertSettings, Long> {

    public static final String TABLENAME = "MISC_ALERT_SETTINGS";

    /**
     * Properties of entity MiscAlertSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 7 give each column's position: cursor reads use offset plus ordinal and
         * statement binds use ordinal plus one. Only Id is the primary key, and it is stored in
         * the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BatteryAlertsEnabled = new Property(1, Boolean.class, "batteryAlertsEnabled", false, "BATTERY_ALERTS_ENABLED");
        public final static Property GeofenceAlertsEnabled = new Property(2, Boolean.class, "geofenceAlertsEnabled", false, "GEOFENCE_ALERTS_ENABLED");
        public final static Property GpsSignalAlertEnabled = new Property(3, Boolean.class, "gpsSignalAlertEnabled", false, "GPS_SIGNAL_ALERT_ENABLED");
        public final static Property RealTimeTrackingEnabled = new Property(4, Boolean.class, "realTimeTrackingEnabled", false, "REAL_TIME_TRACKING_ENABLED");
        public final static Property RealTimeTrackingRefreshRate = new Property(5, Float.class, "realTimeTrackingRefreshRate", false, "REAL_TIME_TRACKING_REFRESH_RATE");
        public final static Property SpeedAlertsEnabled = new Property(6, Boolean.class, "speedAlertsEnabled", false, "SPEED_ALERTS_ENABLED");
        public final static Property TrackerFK = new Property(7, Long.class, "trackerFK", false, "TRACKER_FK");
    }

    /**
     * Set only by the two-argument constructor; attachEntity passes it to each entity, and the
     * deep-select methods use it to reach the tracker DAO and its columns.
     */
    private DaoSession daoSession;


    public MiscAlertSettingsDao(DaoConfig config) {
        super(config);
    }
    
    public MiscAlertSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists, so it
        // can run on every start without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans are stored as INTEGER 0 or 1 and the refresh rate as REAL; _id INTEGER PRIMARY
        // KEY makes the id the SQLite row id, so an insert without an id gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"MISC_ALERT_SETTINGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"BATTERY_ALERTS_ENABLED\" INTEGER," + // 1: batteryAlertsEnabled
                "\"GEOFENCE_ALERTS_ENABLED\" INTEGER," + // 2: geofenceAlertsEnabled
                "\"GPS_SIGNAL_ALERT_ENABLED\" INTEGER," + // 3: gpsSignalAlertEnabled
                "\"REAL_TIME_TRACKING_ENABLED\" INTEGER," + // 4: realTimeTrackingEnabled
                "\"REAL_TIME_TRACKING_REFRESH_RATE\" REAL," + // 5: realTimeTrackingRefreshRate
                "\"SPEED_ALERTS_ENABLED\" INTEGER," + // 6: speedAlertsEnabled
                "\"TRACKER_FK\" INTEGER);"); // 7: trackerFK
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MISC_ALERT_SETTINGS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MiscAlertSettings entity) {
        // Statements are reused across entities, so clearing first makes every field skipped below
        // for being null go in as NULL instead of a value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Example: true binds 1, false binds 0, and null leaves parameter 2 unbound and therefore
        // NULL.
        Boolean batteryAlertsEnabled = entity.getBatteryAlertsEnabled();
        if (batteryAlertsEnabled != null) {
            stmt.bindLong(2, batteryAlertsEnabled ? 1L: 0L);
        }
 
        Boolean geofenceAlertsEnabled = entity.getGeofenceAlertsEnabled();
        if (geofenceAlertsEnabled != null) {
            stmt.bindLong(3, geofenceAlertsEnabled ? 1L: 0L);
        }
 
        Boolean gpsSignalAlertEnabled = entity.getGpsSignalAlertEnabled();
        if (gpsSignalAlertEnabled != null) {
            stmt.bindLong(4, gpsSignalAlertEnabled ? 1L: 0L);
        }
 
        Boolean realTimeTrackingEnabled = entity.getRealTimeTrackingEnabled();
        if (realTimeTrackingEnabled != null) {
            stmt.bindLong(5, realTimeTrackingEnabled ? 1L: 0L);
        }
 
        // The Float is widened to double for the REAL column; readEntity narrows it back with
        // getFloat.
        Float realTimeTrackingRefreshRate = entity.getRealTimeTrackingRefreshRate();
        if (realTimeTrackingRefreshRate != null) {
            stmt.bindDouble(6, realTimeTrackingRefreshRate);
        }
 
        Boolean speedAlertsEnabled = entity.getSpeedAlertsEnabled();
        if (speedAlertsEnabled != null) {
            stmt.bindLong(7, speedAlertsEnabled ? 1L: 0L);
        }
 
        Long trackerFK = entity.getTrackerFK();
        if (trackerFK != null) {
            stmt.bindLong(8, trackerFK);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MiscAlertSettings entity) {
        // Same binding as the DatabaseStatement overload, parameter for parameter, for the plain
        // Android statement type; both must change together when a column is added.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean batteryAlertsEnabled = entity.getBatteryAlertsEnabled();
        if (batteryAlertsEnabled != null) {
            stmt.bindLong(2, batteryAlertsEnabled ? 1L: 0L);
        }
 
        Boolean geofenceAlertsEnabled = entity.getGeofenceAlertsEnabled();
        if (geofenceAlertsEnabled != null) {
            stmt.bindLong(3, geofenceAlertsEnabled ? 1L: 0L);
        }
 
        Boolean gpsSignalAlertEnabled = entity.getGpsSignalAlertEnabled();
        if (gpsSignalAlertEnabled != null) {
            stmt.bindLong(4, gpsSignalAlertEnabled ? 1L: 0L);
        }
 
        Boolean realTimeTrackingEnabled = entity.getRealTimeTrackingEnabled();
        if (realTimeTrackingEnabled != null) {
            stmt.bindLong(5, realTimeTrackingEnabled ? 1L: 0L);
        }
 
        Float realTimeTrackingRefreshRate = entity.getRealTimeTrackingRefreshRate();
        if (realTimeTrackingRefreshRate != null) {
            stmt.bindDouble(6, realTimeTrackingRefreshRate);
        }
 
        Boolean speedAlertsEnabled = entity.getSpeedAlertsEnabled();
        if (speedAlertsEnabled != null) {
            stmt.bindLong(7, speedAlertsEnabled ? 1L: 0L);
        }
 
        Long trackerFK = entity.getTrackerFK();
        if (trackerFK != null) {
            stmt.bindLong(8, trackerFK);
        }
    }

    @Override
    protected final void attachEntity(MiscAlertSettings entity) {
        super.attachEntity(entity);
        // Hands the session to the entity so its relationship getters and convenience methods can
        // reach the DAOs.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the id at offset + 0 is read; a NULL column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MiscAlertSettings readEntity(Cursor cursor, int offset) {
        // Any nonzero integer in a boolean column reads as true, so stored 1 gives true, 0 gives
        // false and NULL gives null; the offset lets the same code read this entity from the start
        // of a plain row or from inside a joined row.
        MiscAlertSettings entity = new MiscAlertSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // batteryAlertsEnabled
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // geofenceAlertsEnabled
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // gpsSignalAlertEnabled
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // realTimeTrackingEnabled
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // realTimeTrackingRefreshRate
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // speedAlertsEnabled
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // trackerFK
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MiscAlertSettings entity, int offset) {
        // Overwrites every field of an existing instance from the row, setting a field to null
        // where its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBatteryAlertsEnabled(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setGeofenceAlertsEnabled(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setGpsSignalAlertEnabled(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setRealTimeTrackingEnabled(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setRealTimeTrackingRefreshRate(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setSpeedAlertsEnabled(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setTrackerFK(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(MiscAlertSettings entity, long rowId) {
        // Copies the row id SQLite produced into the entity, so an entity inserted with a null id
        // ends up holding its assigned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MiscAlertSettings entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(MiscAlertSettings entity) {
        // An entity with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Built once on first use and then reused; it ends with a space so a WHERE clause can be
     * appended directly.
     */
    private String selectDeep;
    
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns of this table come first under alias T, so their indexes match readEntity at
            // offset 0; the tracker's columns follow under alias T0.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTrackerDao().getAllColumns());
            builder.append(" FROM MISC_ALERT_SETTINGS T");
            // A LEFT JOIN keeps settings rows whose TRACKER_FK is NULL or matches no tracker, with
            // the tracker columns NULL.
            builder.append(" LEFT JOIN TRACKER T0 ON T.\"TRACKER_FK\"=T0.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected MiscAlertSettings loadCurrentDeep(Cursor cursor, boolean lock) {
        MiscAlertSettings entity = loadCurrent(cursor, 0, lock);
        // The tracker columns start right after this table's eight, so the offset is 8.
        int offset = getAllColumns().length;

        Tracker tracker = loadCurrentOther(daoSession.getTrackerDao(), cursor, offset);
        entity.setTracker(tracker);

        return entity;    
    }

    public MiscAlertSettings loadDeep(Long key) {
        // Requires a single-column primary key, since only one key value is bound.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds the primary-key equality condition with a placeholder, which keyArray fills with
        // the key's decimal string.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws with the count; exactly one row is
            // loaded with the identity scope lock taken.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new MiscAlertSettings objects. */
    public List<MiscAlertSettings> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized for the row count; an empty cursor returns an empty list without
        // touching the identity scope. The cursor stays open for the caller to close.
        int count = cursor.getCount();
        List<MiscAlertSettings> list = new ArrayList<MiscAlertSettings>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole loop, which is why each row is loaded
                // with lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Owns the cursor and closes it even when reading throws.
     */
    protected List<MiscAlertSettings> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<MiscAlertSettings> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the cached select, so it must begin with its own
        // keyword such as WHERE and name columns through T and T0; selectionArg fills its
        // placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
