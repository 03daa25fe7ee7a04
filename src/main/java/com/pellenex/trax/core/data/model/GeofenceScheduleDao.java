/*
 * Maps GeofenceSchedule entities to the GEOFENCE_SCHEDULE table through greenDAO. The static
 * methods create or drop the table, the two bindValues overloads write an entity's 13 fields into
 * a statement, and the readEntity methods rebuild the fields from a cursor. Properties,
 * createTable, binding and reading all address columns by position, so their column order must
 * stay in step. The session-aware constructor gives attached entities their session. The deep-load
 * methods join each row to its GEOFENCE row through GEOFENCE_FK, so each schedule comes back with
 * its Geofence already set.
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
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "GEOFENCE_SCHEDULE".
*/
public class GeofenceScheduleDao extends AbstractDao<GeofenceSchedule, Long> {

    /**
     * Table name used by greenDAO; createTable, dropTable and the deep SELECT also spell it out
     * literally, so a rename must touch them too.
     */
    public static final String TABLENAME = "GEOFENCE_SCHEDULE";

    /**
     * Properties of entity GeofenceSchedule.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which is both the cursor offset used by readEntity
         * and one less than the bind index; Id maps to the "_id" column and is the only
         * primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ScheduleID = new Property(1, String.class, "scheduleID", false, "SCHEDULE_ID");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0.
         */
        public final static Property Enabled = new Property(2, Boolean.class, "enabled", false, "ENABLED");
        public final static Property EntryAlertEnabled = new Property(3, Boolean.class, "entryAlertEnabled", false, "ENTRY_ALERT_ENABLED");
        public final static Property EntrySound = new Property(4, String.class, "entrySound", false, "ENTRY_SOUND");
        public final static Property ExitAlertEnabled = new Property(5, Boolean.class, "exitAlertEnabled", false, "EXIT_ALERT_ENABLED");
        public final static Property ExitSound = new Property(6, String.class, "exitSound", false, "EXIT_SOUND");
        public final static Property AllDay = new Property(7, Boolean.class, "allDay", false, "ALL_DAY");
        public final static Property MonitoringEnd = new Property(8, Integer.class, "monitoringEnd", false, "MONITORING_END");
        public final static Property MonitoringStart = new Property(9, Integer.class, "monitoringStart", false, "MONITORING_START");
        public final static Property AllTrackers = new Property(10, Boolean.class, "allTrackers", false, "ALL_TRACKERS");
        public final static Property WeeklySchedule = new Property(11, Integer.class, "weeklySchedule", false, "WEEKLY_SCHEDULE");
        public final static Property GeofenceFK = new Property(12, Long.class, "geofenceFK", false, "GEOFENCE_FK");
    }

    /**
     * Session handed to attached entities and used to reach GeofenceDao for deep loads; it stays
     * null when the one-argument constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Cached query for one geofence's schedules, built on first use and then reused by every call.
     */
    private Query<GeofenceSchedule> geofence_GeofenceSchedulesQuery;

    /**
     * Without a session, attachEntity gives entities a null session and the deep-load methods
     * cannot reach GeofenceDao.
     */
    public GeofenceScheduleDao(DaoConfig config) {
        super(config);
    }
    
    public GeofenceScheduleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running setup again does nothing if the table already exists
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" as INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert with a null id gets a
        // generated key; SCHEDULE_ID is UNIQUE, so a second row with the same non-null scheduleID
        // fails to insert.
        db.execSQL("CREATE TABLE " + constraint + "\"GEOFENCE_SCHEDULE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SCHEDULE_ID\" TEXT UNIQUE ," + // 1: scheduleID
                "\"ENABLED\" INTEGER," + // 2: enabled
                "\"ENTRY_ALERT_ENABLED\" INTEGER," + // 3: entryAlertEnabled
                "\"ENTRY_SOUND\" TEXT," + // 4: entrySound
                "\"EXIT_ALERT_ENABLED\" INTEGER," + // 5: exitAlertEnabled
                "\"EXIT_SOUND\" TEXT," + // 6: exitSound
                "\"ALL_DAY\" INTEGER," + // 7: allDay
                "\"MONITORING_END\" INTEGER," + // 8: monitoringEnd
                "\"MONITORING_START\" INTEGER," + // 9: monitoringStart
                "\"ALL_TRACKERS\" INTEGER," + // 10: allTrackers
                "\"WEEKLY_SCHEDULE\" INTEGER," + // 11: weeklySchedule
                "\"GEOFENCE_FK\" INTEGER);"); // 12: geofenceFK
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GEOFENCE_SCHEDULE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GeofenceSchedule entity) {
        // Clearing first stops a reused statement from keeping values of the previous entity, so
        // each null field skipped below is written as SQL NULL. Bind indexes are 1-based, one
        // above the Property ordinal.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String scheduleID = entity.getScheduleID();
        if (scheduleID != null) {
            stmt.bindString(2, scheduleID);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // Booleans become 1 or 0; reading turns any nonzero value back into true.
            stmt.bindLong(3, enabled ? 1L: 0L);
        }
 
        Boolean entryAlertEnabled = entity.getEntryAlertEnabled();
        if (entryAlertEnabled != null) {
            stmt.bindLong(4, entryAlertEnabled ? 1L: 0L);
        }
 
        String entrySound = entity.getEntrySound();
        if (entrySound != null) {
            stmt.bindString(5, entrySound);
        }
 
        Boolean exitAlertEnabled = entity.getExitAlertEnabled();
        if (exitAlertEnabled != null) {
            stmt.bindLong(6, exitAlertEnabled ? 1L: 0L);
        }
 
        String exitSound = entity.getExitSound();
        if (exitSound != null) {
            stmt.bindString(7, exitSound);
        }
 
        Boolean allDay = entity.getAllDay();
        if (allDay != null) {
            stmt.bindLong(8, allDay ? 1L: 0L);
        }
 
        Integer monitoringEnd = entity.getMonitoringEnd();
        if (monitoringEnd != null) {
            // Integer values widen to long for binding.
            stmt.bindLong(9, monitoringEnd);
        }
 
        Integer monitoringStart = entity.getMonitoringStart();
        if (monitoringStart != null) {
            stmt.bindLong(10, monitoringStart);
        }
 
        Boolean allTrackers = entity.getAllTrackers();
        if (allTrackers != null) {
            stmt.bindLong(11, allTrackers ? 1L: 0L);
        }
 
        Integer weeklySchedule = entity.getWeeklySchedule();
        if (weeklySchedule != null) {
            stmt.bindLong(12, weeklySchedule);
        }
 
        Long geofenceFK = entity.getGeofenceFK();
        if (geofenceFK != null) {
            stmt.bindLong(13, geofenceFK);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GeofenceSchedule entity) {
        // Same binding as the DatabaseStatement overload, for the platform SQLiteStatement; the
        // two must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String scheduleID = entity.getScheduleID();
        if (scheduleID != null) {
            stmt.bindString(2, scheduleID);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            stmt.bindLong(3, enabled ? 1L: 0L);
        }
 
        Boolean entryAlertEnabled = entity.getEntryAlertEnabled();
        if (entryAlertEnabled != null) {
            stmt.bindLong(4, entryAlertEnabled ? 1L: 0L);
        }
 
        String entrySound = entity.getEntrySound();
        if (entrySound != null) {
            stmt.bindString(5, entrySound);
        }
 
        Boolean exitAlertEnabled = entity.getExitAlertEnabled();
        if (exitAlertEnabled != null) {
            stmt.bindLong(6, exitAlertEnabled ? 1L: 0L);
        }
 
        String exitSound = entity.getExitSound();
        if (exitSound != null) {
            stmt.bindString(7, exitSound);
        }
 
        Boolean allDay = entity.getAllDay();
        if (allDay != null) {
            stmt.bindLong(8, allDay ? 1L: 0L);
        }
 
        Integer monitoringEnd = entity.getMonitoringEnd();
        if (monitoringEnd != null) {
            stmt.bindLong(9, monitoringEnd);
        }
 
        Integer monitoringStart = entity.getMonitoringStart();
        if (monitoringStart != null) {
            stmt.bindLong(10, monitoringStart);
        }
 
        Boolean allTrackers = entity.getAllTrackers();
        if (allTrackers != null) {
            stmt.bindLong(11, allTrackers ? 1L: 0L);
        }
 
        Integer weeklySchedule = entity.getWeeklySchedule();
        if (weeklySchedule != null) {
            stmt.bindLong(12, weeklySchedule);
        }
 
        Long geofenceFK = entity.getGeofenceFK();
        if (geofenceFK != null) {
            stmt.bindLong(13, geofenceFK);
        }
    }

    @Override
    protected final void attachEntity(GeofenceSchedule entity) {
        super.attachEntity(entity);
        // Passes this DAO's session to the entity after the base class has attached it; with the
        // one-argument constructor this passes null.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row's block, so offset points at "_id".
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GeofenceSchedule readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so a deep load can read this entity from offset
        // 0 and the joined Geofence after it. A SQL NULL in any column gives a null field rather
        // than 0 or false.
        GeofenceSchedule entity = new GeofenceSchedule( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // scheduleID
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // enabled
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // entryAlertEnabled
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // entrySound
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // exitAlertEnabled
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // exitSound
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // allDay
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // monitoringEnd
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // monitoringStart
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // allTrackers
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // weeklySchedule
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // geofenceFK
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GeofenceSchedule entity, int offset) {
        // Overwrites every field of an existing entity in place, setting null wherever the column
        // is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setScheduleID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEnabled(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setEntryAlertEnabled(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setEntrySound(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setExitAlertEnabled(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setExitSound(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAllDay(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setMonitoringEnd(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setMonitoringStart(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setAllTrackers(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setWeeklySchedule(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setGeofenceFK(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(GeofenceSchedule entity, long rowId) {
        // The rowid SQLite assigned on insert becomes the entity's id; for example, if an insert
        // with a null id is given rowid 42, getId() then returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GeofenceSchedule entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(GeofenceSchedule entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "geofenceSchedules" to-many relationship of Geofence. */
    public List<GeofenceSchedule> _queryGeofence_GeofenceSchedules(Long geofenceFK) {
        // Only the lazy build is synchronized, so racing threads still create a single Query; the
        // list call below runs outside the lock.
        synchronized (this) {
            if (geofence_GeofenceSchedulesQuery == null) {
                QueryBuilder<GeofenceSchedule> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GeofenceFK.eq(null));
                geofence_GeofenceSchedulesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter here
        // does not disturb other threads using the shared query.
        Query<GeofenceSchedule> query = geofence_GeofenceSchedulesQuery.forCurrentThread();
        // Parameter 0 is the value compared against GEOFENCE_FK, so the list holds the schedules
        // of that one geofence.
        query.setParameter(0, geofenceFK);
        return query.list();
    }

    /**
     * Cached text of the joined SELECT, built on first use.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Schedule columns come first under alias T, then Geofence columns under T0;
            // loadCurrentDeep relies on this order to find the Geofence at index
            // getAllColumns().length, which is 13 here.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGeofenceDao().getAllColumns());
            builder.append(" FROM GEOFENCE_SCHEDULE T");
            // A LEFT JOIN keeps schedules whose GEOFENCE_FK is NULL or matches no geofence; their
            // Geofence columns come back NULL.
            builder.append(" LEFT JOIN GEOFENCE T0 ON T.\"GEOFENCE_FK\"=T0.\"_id\"");
            // The trailing space lets callers append a clause such as WHERE directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected GeofenceSchedule loadCurrentDeep(Cursor cursor, boolean lock) {
        // lock tells loadCurrent whether to lock the identity scope itself; batch loading passes
        // false because it already holds the lock.
        GeofenceSchedule entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Geofence geofence = loadCurrentOther(daoSession.getGeofenceDao(), cursor, offset);
        entity.setGeofence(geofence);

        return entity;    
    }

    public GeofenceSchedule loadDeep(Long key) {
        // Loading by key here requires a single primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as its decimal string; for example, 42L becomes "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row for the key throws.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new GeofenceSchedule objects. */
    public List<GeofenceSchedule> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<GeofenceSchedule> list = new ArrayList<GeofenceSchedule>(count);
        
        // An empty cursor returns the empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole batch, with room reserved for count
                // entries, so each row loads with lock false; the finally releases the lock even
                // if a row fails.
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
     * Closes the cursor whether or not loading succeeds.
     */
    protected List<GeofenceSchedule> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<GeofenceSchedule> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the join, so it must start with its own keyword, for
        // example "WHERE T.\"ENABLED\"=1"; column names found in both tables need the T or T0
        // alias, and selectionArg values fill the ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
