/*
 * Central registry for the eleven entity DAOs of this database at schema version 1. The static
 * createAllTables and dropAllTables run each DAO's own DDL. The constructor registers every DAO
 * class so the base class can build their configs, and newSession turns those configs into a
 * DaoSession bound to the same database. OpenHelper creates all tables the first time the database
 * file is made, while DevOpenHelper wipes and recreates the schema whenever the stored version is
 * older.
 */
package com.pellenex.trax.core.data.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the base class and the open helpers and compared with the version stored in
     * the database file, so raising it makes the next open call onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, a table that already exists makes its CREATE statement fail, so
        // the false passed by OpenHelper.onCreate relies on a brand-new database.
        NotificationDao.createTable(db, ifNotExists);
        TrackShareeDao.createTable(db, ifNotExists);
        TrackerGeofenceScheduleDao.createTable(db, ifNotExists);
        GeofenceDao.createTable(db, ifNotExists);
        BatteryAlertSettingsDao.createTable(db, ifNotExists);
        GeofenceScheduleDao.createTable(db, ifNotExists);
        TrackSharerDao.createTable(db, ifNotExists);
        TrackerDao.createTable(db, ifNotExists);
        TrackRequestDao.createTable(db, ifNotExists);
        SpeedAlertSettingsDao.createTable(db, ifNotExists);
        MiscAlertSettingsDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true, a table that was never created is skipped instead of raising an
        // error, which DevOpenHelper relies on when an older file lacks some tables.
        NotificationDao.dropTable(db, ifExists);
        TrackShareeDao.dropTable(db, ifExists);
        TrackerGeofenceScheduleDao.dropTable(db, ifExists);
        GeofenceDao.dropTable(db, ifExists);
        BatteryAlertSettingsDao.dropTable(db, ifExists);
        GeofenceScheduleDao.dropTable(db, ifExists);
        TrackSharerDao.dropTable(db, ifExists);
        TrackerDao.dropTable(db, ifExists);
        TrackRequestDao.dropTable(db, ifExists);
        SpeedAlertSettingsDao.dropTable(db, ifExists);
        MiscAlertSettingsDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android handle in greenDAO's Database abstraction and delegates to the
        // other constructor.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration derives a DaoConfig (table name, columns, key) from the DAO class and
        // stores it in daoConfigMap, which newSession hands to every DaoSession; a DAO left out
        // here has no config in any session.
        registerDaoClass(NotificationDao.class);
        registerDaoClass(TrackShareeDao.class);
        registerDaoClass(TrackerGeofenceScheduleDao.class);
        registerDaoClass(GeofenceDao.class);
        registerDaoClass(BatteryAlertSettingsDao.class);
        registerDaoClass(GeofenceScheduleDao.class);
        registerDaoClass(TrackSharerDao.class);
        registerDaoClass(TrackerDao.class);
        registerDaoClass(TrackRequestDao.class);
        registerDaoClass(SpeedAlertSettingsDao.class);
        registerDaoClass(MiscAlertSettingsDao.class);
    }

    public DaoSession newSession() {
        // Session identity scope means that, within one session, loading the same key twice yields
        // the same cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates all tables when the database is first created. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade and creates them again. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every row in every table is lost on any version change, because the tables are
            // dropped and rebuilt empty by onCreate rather than migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
