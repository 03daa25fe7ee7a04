/*
 * Maps TrackSharee objects to and from rows of a SQLite table through greenDAO, using the same
 * column-order scheme as the other DAOs. Ordinals, CREATE TABLE text, bind indexes (ordinal plus
 * one) and cursor offsets must stay in step. Its distinct rule is the UNIQUE constraint on
 * SHAREE_ID. The only NOT NULL column besides the key is DATE_TIME, so most fields are bound and
 * read with null checks. After an insert, updateKeyAfterInsert writes the row id onto the entity
 * for getKey and hasKey.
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
 * DAO for table "TRACK_SHAREE".
*/
public class TrackShareeDao extends AbstractDao<TrackSharee, Long> {

    public static final String TABLENAME = "TRACK_SHAREE";

    /**
     * Properties of entity TrackSharee.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are 0-based cursor positions relative to readEntity's offset; only Id is
         * flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Boxed Long, so a sharee can be stored without this value.
         */
        public final static Property ShareeID = new Property(1, Long.class, "shareeID", false, "SHAREE_ID");
        public final static Property TrackerID = new Property(2, String.class, "trackerID", false, "TRACKER_ID");
        public final static Property EmailAddress = new Property(3, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property FirstName = new Property(4, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(5, String.class, "lastName", false, "LAST_NAME");
        public final static Property DateTime = new Property(6, long.class, "dateTime", false, "DATE_TIME");
        public final static Property TimeInterval = new Property(7, Long.class, "timeInterval", false, "TIME_INTERVAL");
        public final static Property Photo = new Property(8, byte[].class, "photo", false, "PHOTO");
    }

    public TrackShareeDao(DaoConfig config) {
        super(config);
    }
    
    public TrackShareeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SHAREE_ID UNIQUE makes a plain insert fail with a constraint error when another row
        // already has that value, while SQLite still lets several rows hold NULL. DATE_TIME is NOT
        // NULL to match its primitive field; _id being INTEGER PRIMARY KEY means SQLite fills it
        // in when NULL is inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"TRACK_SHAREE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SHAREE_ID\" INTEGER UNIQUE ," + // 1: shareeID
                "\"TRACKER_ID\" TEXT," + // 2: trackerID
                "\"EMAIL_ADDRESS\" TEXT," + // 3: emailAddress
                "\"FIRST_NAME\" TEXT," + // 4: firstName
                "\"LAST_NAME\" TEXT," + // 5: lastName
                "\"DATE_TIME\" INTEGER NOT NULL ," + // 6: dateTime
                "\"TIME_INTERVAL\" INTEGER," + // 7: timeInterval
                "\"PHOTO\" BLOB);"); // 8: photo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a missing table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACK_SHAREE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrackSharee entity) {
        // Resets every parameter to NULL, because null fields below are skipped rather than bound
        // and a reused statement would otherwise keep the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL so SQLite assigns the row id.
            stmt.bindLong(1, id);
        }
 
        Long shareeID = entity.getShareeID();
        if (shareeID != null) {
            // A null shareeID leaves parameter 2 NULL, which the UNIQUE constraint allows any
            // number of times.
            stmt.bindLong(2, shareeID);
        }
 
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
        // dateTime is primitive and always bound; an unset value is stored as 0.
        stmt.bindLong(7, entity.getDateTime());
 
        Long timeInterval = entity.getTimeInterval();
        if (timeInterval != null) {
            stmt.bindLong(8, timeInterval);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            // Index 9 is ordinal 8 plus one, the last column.
            stmt.bindBlob(9, photo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrackSharee entity) {
        // Same bindings as the DatabaseStatement overload, for the platform SQLiteStatement; keep
        // both in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long shareeID = entity.getShareeID();
        if (shareeID != null) {
            stmt.bindLong(2, shareeID);
        }
 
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
 
        Long timeInterval = entity.getTimeInterval();
        if (timeInterval != null) {
            stmt.bindLong(8, timeInterval);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(9, photo);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key at offset + 0, giving null for a NULL _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TrackSharee readEntity(Cursor cursor, int offset) {
        // Column i of the entity is read at offset + i. With offset 0, shareeID comes from column
        // 1 and photo from column 8; with offset 2 they come from columns 3 and 10. isNull checks
        // turn SQL NULL into Java null.
        TrackSharee entity = new TrackSharee( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // shareeID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // trackerID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // emailAddress
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // firstName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lastName
            cursor.getLong(offset + 6), // dateTime
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // timeInterval
            cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8) // photo
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TrackSharee entity, int offset) {
        // Overwrites every field of an existing instance, using the same offsets as the
        // two-argument readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShareeID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTrackerID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmailAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFirstName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLastName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // DATE_TIME is NOT NULL, so no isNull check is made.
        entity.setDateTime(cursor.getLong(offset + 6));
        entity.setTimeInterval(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setPhoto(cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TrackSharee entity, long rowId) {
        // Copies SQLite's new row id onto the entity so later updates and deletes can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TrackSharee entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TrackSharee entity) {
        // Needs a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets this DAO update rows that already exist.
        return true;
    }

}
