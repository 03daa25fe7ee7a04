/*
 * Maps BatteryAlertSettings to the BATTERY_ALERT_SETTINGS SQLite table through greenDAO.
 * AbstractDao calls bindValues to fill insert and update statements, readEntity and readKey to
 * turn cursor rows back into objects, and updateKeyAfterInsert to copy the new row id into the
 * entity. Column order is the contract tying these together. The Properties ordinals, the CREATE
 * TABLE columns, the 1-based bind indexes and the cursor offsets must all list id, enabled, label,
 * value and trackerId in that order. The tracker query is built once and shared, and each call
 * works on a per-thread copy.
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
 * DAO for table "BATTERY_ALERT_SETTINGS".
*/
public class BatteryAlertSettingsDao extends AbstractDao<BatteryAlertSettings, Long> {

    public static final String TABLENAME = "BATTERY_ALERT_SETTINGS";

    /**
     * Properties of entity BatteryAlertSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used as the cursor offset; id is the primary
         * key, stored in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Enabled = new Property(1, Boolean.class, "enabled", false, "ENABLED");
        public final static Property Label = new Property(2, String.class, "label", false, "LABEL");
        public final static Property Value = new Property(3, Float.class, "value", false, "VALUE");
        public final static Property TrackerId = new Property(4, Long.class, "trackerId", false, "TRACKER_ID");
    }

    /**
     * Built lazily on first use under the DAO's lock and then reused.
     */
    private Query<BatteryAlertSettings> tracker_BatteryAlertSettingsQuery;

    public BatteryAlertSettingsDao(DaoConfig config) {
        super(config);
    }
    
    public BatteryAlertSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement can run against a database that already has the
        // table without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is INTEGER PRIMARY KEY, so SQLite fills it with the row id when it is bound NULL;
        // ENABLED holds 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "\"BATTERY_ALERT_SETTINGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENABLED\" INTEGER," + // 1: enabled
                "\"LABEL\" TEXT," + // 2: label
                "\"VALUE\" REAL," + // 3: value
                "\"TRACKER_ID\" INTEGER);"); // 4: trackerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS the statement fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BATTERY_ALERT_SETTINGS\"";
        db.execSQL(sql);
    }

    /**
     * The two bindValues overloads serve greenDAO's statement wrapper and the raw Android
     * statement; they must stay identical in order and null handling.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BatteryAlertSettings entity) {
        // Clearing first makes every unbound parameter NULL; a reused statement would otherwise
        // keep the previous entity's values for this entity's null fields.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left NULL so SQLite assigns a new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // true is stored as 1 and false as 0; readEntity reverses this with a non-zero test.
            stmt.bindLong(2, enabled ? 1L: 0L);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(3, label);
        }
 
        Float value = entity.getValue();
        if (value != null) {
            // The Float widens to double for the REAL column.
            stmt.bindDouble(4, value);
        }
 
        Long trackerId = entity.getTrackerId();
        if (trackerId != null) {
            stmt.bindLong(5, trackerId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BatteryAlertSettings entity) {
        // Same bind positions and null handling as the overload above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            stmt.bindLong(2, enabled ? 1L: 0L);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(3, label);
        }
 
        Float value = entity.getValue();
        if (value != null) {
            stmt.bindDouble(4, value);
        }
 
        Long trackerId = entity.getTrackerId();
        if (trackerId != null) {
            stmt.bindLong(5, trackerId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the "_id" column at the row's offset; NULL yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BatteryAlertSettings readEntity(Cursor cursor, int offset) {
        // Each column is NULL-checked so that a SQL NULL becomes a Java null rather than 0 or
        // false.
        BatteryAlertSettings entity = new BatteryAlertSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // enabled
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // label
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // trackerId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BatteryAlertSettings entity, int offset) {
        // Overwrites every field of an existing entity in place, setting null for NULL columns, as
        // used when refreshing it.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Any non-zero value reads as true, so a stored 2 or -1 also counts as enabled.
        entity.setEnabled(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setTrackerId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(BatteryAlertSettings entity, long rowId) {
        // Because "_id" is INTEGER PRIMARY KEY, the SQLite row id is the primary key, so it
        // becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BatteryAlertSettings entity) {
        // Null-safe, unlike hasKey, which expects a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(BatteryAlertSettings entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update and refresh rows of this table.
        return true;
    }
    
    /** Internal query to resolve the battery alert settings of a Tracker. */
    public List<BatteryAlertSettings> _queryTracker_BatteryAlertSettings(Long trackerId) {
        // The lock ensures only one thread builds and stores the shared query.
        synchronized (this) {
            if (tracker_BatteryAlertSettingsQuery == null) {
                QueryBuilder<BatteryAlertSettings> queryBuilder = queryBuilder();
                // eq(null) only sets up parameter 0, which each call replaces below.
                queryBuilder.where(Properties.TrackerId.eq(null));
                tracker_BatteryAlertSettingsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by the calling thread, so setParameter here cannot
        // change the parameter another thread is using.
        Query<BatteryAlertSettings> query = tracker_BatteryAlertSettingsQuery.forCurrentThread();
        query.setParameter(0, trackerId);
        return query.list();
    }

}
