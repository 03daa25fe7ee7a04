/*
 * Maps Geofence objects to rows of the GEOFENCE table and back. Properties fixes each field's
 * ordinal, which is its column position in the CREATE statement and, plus one, its bind index in
 * bindValues; readEntity reads the same positions from a cursor. Inserts without an id get
 * SQLite's rowid, which updateKeyAfterInsert writes back into the entity, and loaded entities are
 * handed the session passed to the constructor.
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
 * DAO for table "GEOFENCE".
*/
public class GeofenceDao extends AbstractDao<Geofence, Long> {

    public static final String TABLENAME = "GEOFENCE";

    /**
     * Properties of entity Geofence.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks _id as the primary key; ordinals 0 to 7 must keep
         * matching the column order in createTable, the bind indices 1 to 8 and the cursor offsets
         * in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GeofenceID = new Property(1, Long.class, "geofenceID", false, "GEOFENCE_ID");
        public final static Property ColorString = new Property(2, String.class, "colorString", false, "COLOR_STRING");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Photo = new Property(4, byte[].class, "photo", false, "PHOTO");
        public final static Property Points = new Property(5, String.class, "points", false, "POINTS");
        public final static Property Radius = new Property(6, Float.class, "radius", false, "RADIUS");
        public final static Property Type = new Property(7, String.class, "type", false, "TYPE");
    }

    /**
     * Null when the single-argument constructor is used, in which case attachEntity gives entities
     * a null session.
     */
    private DaoSession daoSession;

    public GeofenceDao(DaoConfig config) {
        super(config);
    }
    
    public GeofenceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert with no id
        // gets the next rowid. Because GEOFENCE_ID is UNIQUE, a second row with the same non-null
        // geofenceID fails with a constraint error, while several NULLs are allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"GEOFENCE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GEOFENCE_ID\" INTEGER UNIQUE ," + // 1: geofenceID
                "\"COLOR_STRING\" TEXT," + // 2: colorString
                "\"NAME\" TEXT," + // 3: name
                "\"PHOTO\" BLOB," + // 4: photo
                "\"POINTS\" TEXT," + // 5: points
                "\"RADIUS\" REAL," + // 6: radius
                "\"TYPE\" TEXT);"); // 7: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GEOFENCE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Geofence entity) {
        // Statements are reused across inserts, so the previous values are cleared first; any
        // field skipped below because it is null is then stored as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long geofenceID = entity.getGeofenceID();
        if (geofenceID != null) {
            stmt.bindLong(2, geofenceID);
        }
 
        String colorString = entity.getColorString();
        if (colorString != null) {
            stmt.bindString(3, colorString);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(5, photo);
        }
 
        String points = entity.getPoints();
        if (points != null) {
            stmt.bindString(6, points);
        }
 
        Float radius = entity.getRadius();
        if (radius != null) {
            // The Float widens exactly to double for binding, and readEntity narrows it back with
            // getFloat, so 2.5f round-trips as 2.5f.
            stmt.bindDouble(7, radius);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(8, type);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Geofence entity) {
        // Binds the same values as the DatabaseStatement overload above, but for the raw Android
        // statement type; the two must stay in step when a column changes.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long geofenceID = entity.getGeofenceID();
        if (geofenceID != null) {
            stmt.bindLong(2, geofenceID);
        }
 
        String colorString = entity.getColorString();
        if (colorString != null) {
            stmt.bindString(3, colorString);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(5, photo);
        }
 
        String points = entity.getPoints();
        if (points != null) {
            stmt.bindString(6, points);
        }
 
        Float radius = entity.getRadius();
        if (radius != null) {
            stmt.bindDouble(7, radius);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(8, type);
        }
    }

    @Override
    protected final void attachEntity(Geofence entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity and gives it the session stored at
        // construction.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read, at the row's offset, and a NULL _id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Geofence readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row; with offset 3, id
        // comes from column 3 and type from column 10.
        Geofence entity = new Geofence( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // geofenceID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // colorString
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // photo
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // points
            cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6), // radius
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Geofence entity, int offset) {
        // Refreshes an existing object in place using the same column positions as the constructor
        // form, so a changed column must be edited in both.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGeofenceID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setColorString(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhoto(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setPoints(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRadius(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
        entity.setType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Geofence entity, long rowId) {
        // rowId is the value SQLite assigned to _id; storing it keys the entity for later updates
        // and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Geofence entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Geofence entity) {
        // Unlike getKey, this dereferences entity and throws NullPointerException for null; an
        // entity not yet inserted, with a null id, reports false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true pairs with the setter-based readEntity above, which refreshes an entity
        // in place.
        return true;
    }

}
