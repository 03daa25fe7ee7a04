/*
 * Maps Tracker entities to the TRACKER SQLite table through greenDAO's AbstractDao, keyed by a
 * nullable Long row id. The Properties ordinals, the column list in createTable, both bindValues
 * overloads and both readEntity overloads all follow one column order: cursor column n is
 * statement parameter n + 1. Writes go through bindValues and updateKeyAfterInsert. Reads go
 * through readEntity and attachEntity, which hands each entity the session so it can resolve its
 * relations. The deep-load methods use a cached SELECT that left-joins MISC_ALERT_SETTINGS, read
 * the tracker columns first, then read the joined columns starting at the tracker column count.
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
 * DAO for table "TRACKER".
 */
public class TrackerDao extends AbstractDao<Tracker, Long> {

    /**
     * Must match the literal table name quoted in createTable, dropTable and getSelectDeep.
     */
    public static final String TABLENAME = "TRACKER";

    /**
     * Properties of entity Tracker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column index used by the cursor reads below; the true
         * flag marks Id as the primary key, stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Properties typed with primitives (float, boolean, long) back NOT NULL columns, while
         * boxed types (Integer, Boolean, Long) back nullable columns that are bound and read with
         * null checks.
         */
        public final static Property BatteryLevel = new Property(1, float.class, "batteryLevel", false, "BATTERY_LEVEL");
        public final static Property BatteryLifeRemaining = new Property(2, float.class, "batteryLifeRemaining", false, "BATTERY_LIFE_REMAINING");
        public final static Property Latitude = new Property(3, float.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(4, float.class, "longitude", false, "LONGITUDE");
        public final static Property Radius = new Property(5, float.class, "radius", false, "RADIUS");
        public final static Property ColorString = new Property(6, String.class, "colorString", false, "COLOR_STRING");
        public final static Property Name = new Property(7, String.class, "name", false, "NAME");
        public final static Property UpdateFrequency = new Property(8, Integer.class, "updateFrequency", false, "UPDATE_FREQUENCY");
        public final static Property TimeToSleep = new Property(9, Integer.class, "timeToSleep", false, "TIME_TO_SLEEP");
        public final static Property TimeOuts = new Property(10, Integer.class, "timeOuts", false, "TIME_OUTS");
        public final static Property BandSelection = new Property(11, Integer.class, "bandSelection", false, "BAND_SELECTION");
        public final static Property Buffering = new Property(12, Boolean.class, "buffering", false, "BUFFERING");
        public final static Property Photo = new Property(13, byte[].class, "photo", false, "PHOTO");
        public final static Property SettingsPresetsID = new Property(14, String.class, "settingsPresetsID", false, "SETTINGS_PRESETS_ID");
        public final static Property Speed = new Property(15, float.class, "speed", false, "SPEED");
        public final static Property TrackerID = new Property(16, String.class, "trackerID", false, "TRACKER_ID");
        /**
         * Booleans are stored as INTEGER 1 or 0.
         */
        public final static Property Pending = new Property(17, boolean.class, "pending", false, "PENDING");
        public final static Property Shared = new Property(18, boolean.class, "shared", false, "SHARED");
        public final static Property DateRequested = new Property(19, long.class, "dateRequested", false, "DATE_REQUESTED");
        public final static Property Type = new Property(20, String.class, "type", false, "TYPE");
        public final static Property LocationLastUpdated = new Property(21, long.class, "locationLastUpdated", false, "LOCATION_LAST_UPDATED");
        /**
         * The column name has no underscore between GPS and AVAILABLE, and it must stay identical
         * to the one in createTable.
         */
        public final static Property IsGPSAvailable = new Property(22, boolean.class, "isGPSAvailable", false, "IS_GPSAVAILABLE");
        public final static Property FirmwareVersion = new Property(23, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property State = new Property(24, String.class, "state", false, "STATE");
        public final static Property Capabilities = new Property(25, Integer.class, "capabilities", false, "CAPABILITIES");
        public final static Property ExpiresInDays = new Property(26, Integer.class, "expiresInDays", false, "EXPIRES_IN_DAYS");
        /**
         * Holds the _id of a MISC_ALERT_SETTINGS row, which getSelectDeep joins on.
         */
        public final static Property MiscAlertSettingsFK = new Property(27, Long.class, "miscAlertSettingsFK", false, "MISC_ALERT_SETTINGS_FK");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity and the deep-load methods
     * read it, and the deep-load methods dereference it.
     */
    private DaoSession daoSession;

    /**
     * Cached SELECT prefix for deep loads; null until the first getSelectDeep call builds it.
     */
    private String selectDeep;

    public TrackerDao(DaoConfig config) {
        super(config);
    }

    /**
     * Keeps the session locally as well, because attachEntity and the join code need it.
     */
    public TrackerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "TRACKER"; with
        // false, creating an existing table fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order matches the Properties ordinals. "_id INTEGER PRIMARY KEY" aliases SQLite's
        // rowid, so a row inserted with a NULL id receives a new one. TRACKER_ID is UNIQUE, so
        // inserting a second row with the same trackerID violates a constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"TRACKER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"BATTERY_LEVEL\" REAL NOT NULL ," + // 1: batteryLevel
                "\"BATTERY_LIFE_REMAINING\" REAL NOT NULL ," + // 2: batteryLifeRemaining
                "\"LATITUDE\" REAL NOT NULL ," + // 3: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 4: longitude
                "\"RADIUS\" REAL NOT NULL ," + // 5: radius
                "\"COLOR_STRING\" TEXT," + // 6: colorString
                "\"NAME\" TEXT," + // 7: name
                "\"UPDATE_FREQUENCY\" INTEGER," + // 8: updateFrequency
                "\"TIME_TO_SLEEP\" INTEGER," + // 9: timeToSleep
                "\"TIME_OUTS\" INTEGER," + // 10: timeOuts
                "\"BAND_SELECTION\" INTEGER," + // 11: bandSelection
                "\"BUFFERING\" INTEGER," + // 12: buffering
                "\"PHOTO\" BLOB," + // 13: photo
                "\"SETTINGS_PRESETS_ID\" TEXT," + // 14: settingsPresetsID
                "\"SPEED\" REAL NOT NULL ," + // 15: speed
                "\"TRACKER_ID\" TEXT NOT NULL UNIQUE ," + // 16: trackerID
                "\"PENDING\" INTEGER NOT NULL ," + // 17: pending
                "\"SHARED\" INTEGER NOT NULL ," + // 18: shared
                "\"DATE_REQUESTED\" INTEGER NOT NULL ," + // 19: dateRequested
                "\"TYPE\" TEXT," + // 20: type
                "\"LOCATION_LAST_UPDATED\" INTEGER NOT NULL ," + // 21: locationLastUpdated
                "\"IS_GPSAVAILABLE\" INTEGER NOT NULL ," + // 22: isGPSAvailable
                "\"FIRMWARE_VERSION\" TEXT NOT NULL ," + // 23: firmwareVersion
                "\"STATE\" TEXT," + // 24: state
                "\"CAPABILITIES\" INTEGER," + // 25: capabilities
                "\"EXPIRES_IN_DAYS\" INTEGER," + // 26: expiresInDays
                "\"MISC_ALERT_SETTINGS_FK\" INTEGER);"); // 27: miscAlertSettingsFK
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACKER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Tracker entity) {
        // Bindings are cleared first because nullable fields that are null are skipped below; a
        // skipped parameter must read as NULL, not as a value left over from the previous entity
        // bound to this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so an insert lets SQLite assign the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameter indices are 1-based, so each index is the property ordinal plus one; for
        // example, batteryLevel has ordinal 1 and is bound at 2.
        stmt.bindDouble(2, entity.getBatteryLevel());
        stmt.bindDouble(3, entity.getBatteryLifeRemaining());
        stmt.bindDouble(4, entity.getLatitude());
        stmt.bindDouble(5, entity.getLongitude());
        stmt.bindDouble(6, entity.getRadius());
 
        String colorString = entity.getColorString();
        if (colorString != null) {
            stmt.bindString(7, colorString);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        Integer updateFrequency = entity.getUpdateFrequency();
        if (updateFrequency != null) {
            stmt.bindLong(9, updateFrequency);
        }
 
        Integer timeToSleep = entity.getTimeToSleep();
        if (timeToSleep != null) {
            stmt.bindLong(10, timeToSleep);
        }
 
        Integer timeOuts = entity.getTimeOuts();
        if (timeOuts != null) {
            stmt.bindLong(11, timeOuts);
        }
 
        Integer bandSelection = entity.getBandSelection();
        if (bandSelection != null) {
            stmt.bindLong(12, bandSelection);
        }
 
        Boolean buffering = entity.getBuffering();
        // A null Boolean stays NULL in the column, and readEntity turns that NULL back into null;
        // true and false become 1 and 0.
        if (buffering != null) {
            stmt.bindLong(13, buffering ? 1L: 0L);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(14, photo);
        }
 
        String settingsPresetsID = entity.getSettingsPresetsID();
        if (settingsPresetsID != null) {
            stmt.bindString(15, settingsPresetsID);
        }
        stmt.bindDouble(16, entity.getSpeed());
        // trackerID is bound without a null check, so it must be non-null for the NOT NULL UNIQUE
        // column.
        stmt.bindString(17, entity.getTrackerID());
        stmt.bindLong(18, entity.getPending() ? 1L: 0L);
        stmt.bindLong(19, entity.getShared() ? 1L: 0L);
        // dateRequested and locationLastUpdated are primitive longs, so they are always bound; 0
        // is stored as 0, not as NULL.
        stmt.bindLong(20, entity.getDateRequested());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(21, type);
        }
        stmt.bindLong(22, entity.getLocationLastUpdated());
        stmt.bindLong(23, entity.getIsGPSAvailable() ? 1L: 0L);
        // firmwareVersion is bound without a null check, so it must be non-null for the NOT NULL
        // column.
        stmt.bindString(24, entity.getFirmwareVersion());
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(25, state);
        }
 
        Integer capabilities = entity.getCapabilities();
        if (capabilities != null) {
            stmt.bindLong(26, capabilities);
        }
 
        Integer expiresInDays = entity.getExpiresInDays();
        if (expiresInDays != null) {
            stmt.bindLong(27, expiresInDays);
        }
 
        Long miscAlertSettingsFK = entity.getMiscAlertSettingsFK();
        if (miscAlertSettingsFK != null) {
            stmt.bindLong(28, miscAlertSettingsFK);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for Android's SQLiteStatement, with the same indices
     * and null rules; a change to one overload must be made in the other too.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Tracker entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getBatteryLevel());
        stmt.bindDouble(3, entity.getBatteryLifeRemaining());
        stmt.bindDouble(4, entity.getLatitude());
        stmt.bindDouble(5, entity.getLongitude());
        stmt.bindDouble(6, entity.getRadius());
 
        String colorString = entity.getColorString();
        if (colorString != null) {
            stmt.bindString(7, colorString);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        Integer updateFrequency = entity.getUpdateFrequency();
        if (updateFrequency != null) {
            stmt.bindLong(9, updateFrequency);
        }
 
        Integer timeToSleep = entity.getTimeToSleep();
        if (timeToSleep != null) {
            stmt.bindLong(10, timeToSleep);
        }
 
        Integer timeOuts = entity.getTimeOuts();
        if (timeOuts != null) {
            stmt.bindLong(11, timeOuts);
        }
 
        Integer bandSelection = entity.getBandSelection();
        if (bandSelection != null) {
            stmt.bindLong(12, bandSelection);
        }
 
        Boolean buffering = entity.getBuffering();
        if (buffering != null) {
            stmt.bindLong(13, buffering ? 1L: 0L);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(14, photo);
        }
 
        String settingsPresetsID = entity.getSettingsPresetsID();
        if (settingsPresetsID != null) {
            stmt.bindString(15, settingsPresetsID);
        }
        stmt.bindDouble(16, entity.getSpeed());
        stmt.bindString(17, entity.getTrackerID());
        stmt.bindLong(18, entity.getPending() ? 1L: 0L);
        stmt.bindLong(19, entity.getShared() ? 1L: 0L);
        stmt.bindLong(20, entity.getDateRequested());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(21, type);
        }
        stmt.bindLong(22, entity.getLocationLastUpdated());
        stmt.bindLong(23, entity.getIsGPSAvailable() ? 1L: 0L);
        stmt.bindString(24, entity.getFirmwareVersion());
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(25, state);
        }
 
        Integer capabilities = entity.getCapabilities();
        if (capabilities != null) {
            stmt.bindLong(26, capabilities);
        }
 
        Integer expiresInDays = entity.getExpiresInDays();
        if (expiresInDays != null) {
            stmt.bindLong(27, expiresInDays);
        }
 
        Long miscAlertSettingsFK = entity.getMiscAlertSettingsFK();
        if (miscAlertSettingsFK != null) {
            stmt.bindLong(28, miscAlertSettingsFK);
        }
    }

    @Override
    protected final void attachEntity(Tracker entity) {
        // The superclass attach runs first. The session is then handed to the entity so its
        // relation getters can load through it; with the one-argument constructor, that session is
        // null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at offset + 0; a non-zero offset lets the tracker columns sit inside a wider
        // joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Tracker readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order. Nullable columns are tested with isNull
        // first, so NULL becomes Java null. Primitive-backed columns are read directly. Booleans
        // are read with getShort != 0, so any non-zero stored value reads as true.
        Tracker entity = new Tracker( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getFloat(offset + 1), // batteryLevel
            cursor.getFloat(offset + 2), // batteryLifeRemaining
            cursor.getFloat(offset + 3), // latitude
            cursor.getFloat(offset + 4), // longitude
            cursor.getFloat(offset + 5), // radius
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // colorString
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // updateFrequency
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // timeToSleep
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // timeOuts
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // bandSelection
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // buffering
            cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13), // photo
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // settingsPresetsID
            cursor.getFloat(offset + 15), // speed
            cursor.getString(offset + 16), // trackerID
            cursor.getShort(offset + 17) != 0, // pending
            cursor.getShort(offset + 18) != 0, // shared
            cursor.getLong(offset + 19), // dateRequested
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // type
            cursor.getLong(offset + 21), // locationLastUpdated
            cursor.getShort(offset + 22) != 0, // isGPSAvailable
            cursor.getString(offset + 23), // firmwareVersion
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // state
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // capabilities
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // expiresInDays
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27) // miscAlertSettingsFK
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tracker entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets and null
        // handling as the constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBatteryLevel(cursor.getFloat(offset + 1));
        entity.setBatteryLifeRemaining(cursor.getFloat(offset + 2));
        entity.setLatitude(cursor.getFloat(offset + 3));
        entity.setLongitude(cursor.getFloat(offset + 4));
        entity.setRadius(cursor.getFloat(offset + 5));
        entity.setColorString(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUpdateFrequency(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTimeToSleep(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTimeOuts(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setBandSelection(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setBuffering(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setPhoto(cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13));
        entity.setSettingsPresetsID(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSpeed(cursor.getFloat(offset + 15));
        entity.setTrackerID(cursor.getString(offset + 16));
        entity.setPending(cursor.getShort(offset + 17) != 0);
        entity.setShared(cursor.getShort(offset + 18) != 0);
        entity.setDateRequested(cursor.getLong(offset + 19));
        entity.setType(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setLocationLastUpdated(cursor.getLong(offset + 21));
        entity.setIsGPSAvailable(cursor.getShort(offset + 22) != 0);
        entity.setFirmwareVersion(cursor.getString(offset + 23));
        entity.setState(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setCapabilities(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setExpiresInDays(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setMiscAlertSettingsFK(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Tracker entity, long rowId) {
        // Copies SQLite's new row id into the entity so later updates and deletes address that
        // row; for example, an entity inserted with a null id that lands as row 42 then returns 42
        // from getId.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Tracker entity) {
        // A null entity yields a null key here, while hasKey below dereferences its argument
        // directly.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Tracker entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows this DAO to update existing rows.
        return true;
    }
    
    /** Builds and caches the SELECT prefix that joins the misc alert settings. */
    protected String getSelectDeep() {
        // Built on first use and then reused. The result has the form "SELECT T.<tracker
        // columns>,T0.<settings columns> FROM TRACKER T LEFT JOIN MISC_ALERT_SETTINGS T0 ON ... ".
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Tracker columns come first, aliased T, so they occupy the indices readEntity expects
            // at offset 0.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getMiscAlertSettingsDao().getAllColumns());
            builder.append(" FROM TRACKER T");
            // LEFT JOIN keeps trackers whose foreign key is null or has no matching settings row;
            // their T0 columns come back NULL.
            builder.append(" LEFT JOIN MISC_ALERT_SETTINGS T0 ON T.\"MISC_ALERT_SETTINGS_FK\"=T0.\"_id\"");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /** Reads the entity from Cursor and resolves 1-to-1 relationships based on availability of values in the Cursor. */
    protected Tracker loadCurrentDeep(Cursor cursor, boolean lock) {
        // The lock flag is passed through: loadDeep passes true, and loadAllDeepFromCursor passes
        // false because it already holds the identity scope lock.
        Tracker entity = loadCurrent(cursor, 0, lock);
        // The joined columns start right after the tracker columns; with the 28 columns declared
        // in createTable, they begin at index 28.
        int offset = getAllColumns().length;

        // Whatever loadCurrentOther returns for the joined columns is set on the tracker as its
        // settings object.
        MiscAlertSettings miscAlertSettings = loadCurrentOther(daoSession.getMiscAlertSettingsDao(), cursor, offset);
        entity.setMiscAlertSettings(miscAlertSettings);

        return entity;    
    }

    public Tracker loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends a T-qualified primary-key comparison with a ? placeholder, which keyArray fills
        // below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string selection argument rather than concatenated into the SQL.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row yields null; more than one row throws with the row count; exactly one row is
            // loaded.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes true because this single read does not already hold the identity scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception for a non-unique result.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and resolves 1-to-1 relationships based on availability of values in the Cursor. */    
    public List<Tracker> loadAllDeepFromCursor(Cursor cursor) {
        // The row count presizes the list and reserves room in the identity scope; an empty cursor
        // returns an empty list without taking the lock.
        int count = cursor.getCount();
        List<Tracker> list = new ArrayList<Tracker>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The lock is held across the whole loop and released in finally, even if reading
                // a row throws.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes false because the lock is already held here.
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
    
    protected List<Tracker> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor whether or not loading succeeds.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments and resolves 1-to-1 relationships based on availability of values in the Cursor. */
    public List<Tracker> queryDeep(String where, String... selectionArg) {
        // The where text is appended straight after the prefix's trailing space, so it must begin
        // with its own clause keyword and refer to columns through the T and T0 aliases; for
        // example, "WHERE T.\"NAME\"=?" with one argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
