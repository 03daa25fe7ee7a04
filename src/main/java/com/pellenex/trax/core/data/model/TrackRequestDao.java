/*
 * Maps TrackRequest objects to and from rows of a SQLite table through greenDAO. The static
 * createTable and dropTable manage the schema. bindValues copies an entity's ten fields into a
 * statement, and readKey and the two readEntity methods turn a cursor row back into an entity. One
 * column order is shared by four places: the Properties ordinals, the CREATE TABLE text, the bind
 * indexes (ordinal plus one) and the cursor offsets (offset plus ordinal). A column that is added
 * or moved must be changed in all four. After an insert, updateKeyAfterInsert stores the new row
 * id on the entity, and getKey and hasKey then report it.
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
 * DAO for table "TRACK_REQUEST".
*/
public class TrackRequestDao extends AbstractDao<TrackRequest, Long> {

    /**
     * Bare table name; the SQL built in this class wraps it in double quotes.
     */
    public static final String TABLENAME = "TRACK_REQUEST";

    /**
     * Properties of entity TrackRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the 0-based column position that readEntity adds to its offset. Only Id
         * is flagged as the primary key, and it maps to the _id column rather than to an
         * upper-case name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RequestID = new Property(1, long.class, "requestID", false, "REQUEST_ID");
        public final static Property FirstName = new Property(2, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(3, String.class, "lastName", false, "LAST_NAME");
        public final static Property Status = new Property(4, String.class, "status", false, "STATUS");
        public final static Property DateStamp = new Property(5, long.class, "dateStamp", false, "DATE_STAMP");
        public final static Property EmailAddress = new Property(6, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property NotificationID = new Property(7, Long.class, "notificationID", false, "NOTIFICATION_ID");
        public final static Property Message = new Property(8, String.class, "message", false, "MESSAGE");
        public final static Property Photo = new Property(9, byte[].class, "photo", false, "PHOTO");
    }

    public TrackRequestDao(DaoConfig config) {
        super(config);
    }
    
    public TrackRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, an existing table is left untouched. When it is false, SQLite
        // reports an error if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so it is SQLite's row id, and inserting NULL there makes
        // SQLite choose the id. REQUEST_ID and DATE_STAMP are NOT NULL because they hold primitive
        // long fields; every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TRACK_REQUEST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"REQUEST_ID\" INTEGER NOT NULL ," + // 1: requestID
                "\"FIRST_NAME\" TEXT," + // 2: firstName
                "\"LAST_NAME\" TEXT," + // 3: lastName
                "\"STATUS\" TEXT," + // 4: status
                "\"DATE_STAMP\" INTEGER NOT NULL ," + // 5: dateStamp
                "\"EMAIL_ADDRESS\" TEXT," + // 6: emailAddress
                "\"NOTIFICATION_ID\" INTEGER," + // 7: notificationID
                "\"MESSAGE\" TEXT," + // 8: message
                "\"PHOTO\" BLOB);"); // 9: photo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a table that is not there raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACK_REQUEST\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrackRequest entity) {
        // Clearing resets every parameter to NULL. A null field below is skipped rather than
        // bound, so without this reset a reused statement would keep the previous entity's value
        // in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns the row id;
            // updateKeyAfterInsert then copies it back.
            stmt.bindLong(1, id);
        }
        // Primitive fields are always bound; a value that was never set is stored as 0.
        stmt.bindLong(2, entity.getRequestID());
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(3, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(4, lastName);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
        stmt.bindLong(6, entity.getDateStamp());
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(7, emailAddress);
        }
 
        Long notificationID = entity.getNotificationID();
        if (notificationID != null) {
            stmt.bindLong(8, notificationID);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(9, message);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            // Parameter indexes are 1-based, one above the Properties ordinal: photo has ordinal 9
            // and binds at 10.
            stmt.bindBlob(10, photo);
        }
    }

    /**
     * Repeats the DatabaseStatement overload for the platform SQLiteStatement type. The two must
     * bind the same indexes, so a change to one has to be made in the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TrackRequest entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRequestID());
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(3, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(4, lastName);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
        stmt.bindLong(6, entity.getDateStamp());
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(7, emailAddress);
        }
 
        Long notificationID = entity.getNotificationID();
        if (notificationID != null) {
            stmt.bindLong(8, notificationID);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(9, message);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(10, photo);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0; a NULL _id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TrackRequest readEntity(Cursor cursor, int offset) {
        // With offset 0 the fields come from columns 0 to 9. With offset 3, where three other
        // columns come first in the row, id comes from column 3 and photo from column 12. Nullable
        // columns are checked with isNull first, so SQL NULL becomes Java null instead of a
        // default value.
        TrackRequest entity = new TrackRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // requestID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // firstName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lastName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // status
            cursor.getLong(offset + 5), // dateStamp
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // emailAddress
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // notificationID
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // message
            cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9) // photo
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TrackRequest entity, int offset) {
        // Refills an existing instance using the same offsets as the two-argument readEntity.
        // Every setter is called, so each field is overwritten, including those whose column is
        // NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // REQUEST_ID is NOT NULL, so it is read without an isNull check.
        entity.setRequestID(cursor.getLong(offset + 1));
        entity.setFirstName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDateStamp(cursor.getLong(offset + 5));
        entity.setEmailAddress(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNotificationID(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setMessage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPhoto(cursor.isNull(offset + 9) ? null : cursor.getBlob(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TrackRequest entity, long rowId) {
        // rowId is the id SQLite gave the new row. Storing it makes hasKey true and lets later
        // updates and deletes address this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TrackRequest entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TrackRequest entity) {
        // Unlike getKey, this needs a non-null entity. The result is true whether the id came from
        // an insert or was set by the caller.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets this DAO update rows that already exist.
        return true;
    }

}
