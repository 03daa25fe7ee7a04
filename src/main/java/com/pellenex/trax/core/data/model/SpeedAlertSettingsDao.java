/*
 * Maps SpeedAlertSettings objects to the SPEED_ALERT_SETTINGS table, storing the Boolean enabled
 * flag as 1/0 and the Float value as REAL. Rows link to a tracker through TRACKER_ID.
 * _queryTracker_SpeedAlertSettings returns every row for one tracker, using a query built once and
 * then copied per thread. Unlike GeofenceDao and NotificationDao, it keeps no session reference
 * and does not override attachEntity, so loaded entities are not given the session.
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
 * DAO for table "SPEED_ALERT_SETTINGS".
*/
public class SpeedAlertSettingsDao extends AbstractDao<SpeedAlertSettings, Long> {

    public static final String TABLENAME = "SPEED_ALERT_SETTINGS";

    /**
     * Properties of entity SpeedAlertSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 match the column order in createTable and the cursor offsets in
         * readEntity; the bind indices are one higher.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Enabled = new Property(1, Boolean.class, "enabled", false, "ENABLED");
        public final static Property Label = new Property(2, String.class, "label", false, "LABEL");
        public final static Property Value = new Property(3, Float.class, "value", false, "VALUE");
        public final static Property TrackerId = new Property(4, Long.class, "trackerId", false, "TRACKER_ID");
    }

    /**
     * Cached query template for the tracker lookup, built on first use.
     */
    private Query<SpeedAlertSettings> tracker_SpeedAlertSettingsQuery;

    public SpeedAlertSettingsDao(DaoConfig config) {
        super(config);
    }
    
    public SpeedAlertSettingsDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class, and no field here keeps it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TRACKER_ID has no UNIQUE constraint, so one tracker can own any number of rows, and the
        // to-many query reads them all back.
        db.execSQL("CREATE TABLE " + constraint + "\"SPEED_ALERT_SETTINGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENABLED\" INTEGER," + // 1: enabled
                "\"LABEL\" TEXT," + // 2: label
                "\"VALUE\" REAL," + // 3: value
                "\"TRACKER_ID\" INTEGER);"); // 4: trackerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SPEED_ALERT_SETTINGS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SpeedAlertSettings entity) {
        // Cleared first because statements are reused; null fields stay unbound and are stored as
        // SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // true is stored as 1 and false as 0, and readEntity turns any non-zero value back
            // into true.
            stmt.bindLong(2, enabled ? 1L: 0L);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(3, label);
        }
 
        Float value = entity.getValue();
        if (value != null) {
            // The Float widens exactly to double for binding and is narrowed back by getFloat when
            // read, so 55.5f round-trips unchanged.
            stmt.bindDouble(4, value);
        }
 
        Long trackerId = entity.getTrackerId();
        if (trackerId != null) {
            stmt.bindLong(5, trackerId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SpeedAlertSettings entity) {
        // Binds the same values as the DatabaseStatement overload, but for the raw Android
        // statement; keep the two in step.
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
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SpeedAlertSettings readEntity(Cursor cursor, int offset) {
        // offset is the row position of this entity's first column; with offset 2, enabled is read
        // from column 3 and trackerId from column 6.
        SpeedAlertSettings entity = new SpeedAlertSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // enabled
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // label
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // trackerId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SpeedAlertSettings entity, int offset) {
        // Overwrites an existing entity through its setters, using the same offsets and
        // conversions as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnabled(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setTrackerId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SpeedAlertSettings entity, long rowId) {
        // Copies the rowid SQLite assigned to _id into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SpeedAlertSettings entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SpeedAlertSettings entity) {
        // Throws on a null entity, unlike getKey, and returns false for an entity that was never
        // inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "SpeedAlertSettings" to-many relationship of Tracker. */
    public List<SpeedAlertSettings> _queryTracker_SpeedAlertSettings(Long trackerId) {
        // Synchronized so only one thread builds the template; eq(null) reserves parameter 0 for
        // the tracker key bound below.
        synchronized (this) {
            if (tracker_SpeedAlertSettingsQuery == null) {
                QueryBuilder<SpeedAlertSettings> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TrackerId.eq(null));
                tracker_SpeedAlertSettingsQuery = queryBuilder.build();
            }
        }
        // A per-thread copy lets concurrent callers bind different tracker keys without sharing a
        // parameter; a null trackerId matches no rows.
        Query<SpeedAlertSettings> query = tracker_SpeedAlertSettingsQuery.forCurrentThread();
        query.setParameter(0, trackerId);
        return query.list();
    }

}
