/*
 * Maps TrackSharer objects to and from rows of a SQLite table through greenDAO. The schema,
 * Properties ordinals, bind indexes (ordinal plus one) and cursor offsets all use one column order
 * and must change together. SHARER_ID, DATE_TIME and TIME_INTERVAL are NOT NULL and back primitive
 * fields, so they are bound and read without null checks; only the key and the four text columns
 * go through isNull tests. After an insert, updateKeyAfterInsert puts the row id on the entity for
 * getKey and hasKey.
 */
package com.pellenex.trax.core.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TRACK_SHARER".
*/
public class TrackSharerDao extends AbstractDao<TrackSharer, Long> {

    public static final String TABLENAME = "TRACK_SHARER";

    /**
     * Properties of entity TrackSharer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are 0-based cursor positions relative to readEntity's offset; only Id is
         * flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SharerID = new Property(1, long.class, "sharerID", false, "SHARER_ID");
        public final static Property TrackerID = new Property(2, String.class, "trackerID", false, "TRACKER_ID");
        public final static Property EmailAddress = new Property(3, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property FirstName = new Property(4, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(5, String.class, "lastName", false, "LAST_NAME");
        public final static Property DateTime = new Property(6, long.class, "dateTime", false, "DATE_TIME");
        /**
         * Declared as long.class to match the primitive field and the NOT NULL column.
         */
        public final static Property TimeInterval = new Property(7, long.class, "timeInterval", false, "TIME_INTERVAL");
    }

    public TrackSharerDao(DaoConfig config) {
        super(config);
    }
    
    public TrackSharerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Three NOT NULL INTEGER columns back primitive fields. _id as INTEGER PRIMARY KEY is
        // SQLite's row id, assigned when NULL is inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"TRACK_SHARER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SHARER_ID\" INTEGER NOT NULL ," + // 1: sharerID
                "\"TRACKER_ID\" TEXT," + // 2: trackerID
                "\"EMAIL_ADDRESS\" TEXT," + // 3: emailAddress
                "\"FIRST_NAME\" TEXT," + // 4: firstName
                "\"LAST_NAME\" TEXT," + // 5: lastName
                "\"DATE_TIME\" INTEGER NOT NULL ," + // 6: dateTime
                "\"TIME_INTERVAL\" INTEGER NOT NULL );"); // 7: timeInterval
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a missing table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACK_SHARER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrackSharer entity) {
        // Resets every parameter to NULL, so a null text field skipped below does not keep a value
        // from the statement's previous use.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL and SQLite assigns the row id.
            stmt.bindLong(1, id);
        }
        // Primitive and always bound; unset means 0.
        stmt.bindLong(2, entity.getSharerID());
 
        String trackerID = entity.getTrackerID();
        if (trackerID != null) {
            stmt.bindString(3, trackerID);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(4, emailAddress);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(5, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(6, lastName);
        }
        stmt.bindLong(7, entity.getDateTime());
        // Parameter 8 is ordinal 7 plus one, the last of the eight columns; both times are
        // primitives and always bound.
        stmt.bindLong(8, entity.getTimeInterval());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrackSharer entity) {
        // Same bindings as the DatabaseStatement overload, for the platform SQLiteStatement; keep
        // both in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSharerID());
 
        String trackerID = entity.getTrackerID();
        if (trackerID != null) {
            stmt.bindString(3, trackerID);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(4, emailAddress);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(5, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(6, lastName);
        }
        stmt.bindLong(7, entity.getDateTime());
        stmt.bindLong(8, entity.getTimeInterval());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key at offset + 0, giving null for a NULL _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TrackSharer readEntity(Cursor cursor, int offset) {
        // Column i is read at offset + i. With offset 0, sharerID comes from column 1 and
        // timeInterval from column 7; with offset 4 they come from columns 5 and 11. The three NOT
        // NULL columns skip the isNull check.
        TrackSharer entity = new TrackSharer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // sharerID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // trackerID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // emailAddress
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // firstName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lastName
            cursor.getLong(offset + 6), // dateTime
            cursor.getLong(offset + 7) // timeInterval
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TrackSharer entity, int offset) {
        // Overwrites every field of an existing instance, using the same offsets as the
        // two-argument readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSharerID(cursor.getLong(offset + 1));
        entity.setTrackerID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmailAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFirstName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLastName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDateTime(cursor.getLong(offset + 6));
        // TIME_INTERVAL is NOT NULL, so it is read directly.
        entity.setTimeInterval(cursor.getLong(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TrackSharer entity, long rowId) {
        // Copies SQLite's new row id onto the entity so later updates and deletes can address the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TrackSharer entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TrackSharer entity) {
        // Needs a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets this DAO update rows that already exist.
        return true;
    }

}
