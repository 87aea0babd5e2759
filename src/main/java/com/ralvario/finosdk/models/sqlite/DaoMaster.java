/*
 * Declares the greenDAO schema at version 11 with two tables, FieldDetails and ImpsMapping, and
 * creates sessions over an open SQLiteDatabase. OpenHelper creates both tables when a database is
 * first made. DevOpenHelper handles an upgrade to a higher version by dropping and recreating
 * every table, so stored rows are lost. The constructor registers both DAO classes; newSession
 * passes their configs to DaoSession.
 */
package com.ralvario.finosdk.models.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper. Raising it makes existing databases run onUpgrade, which in
     * DevOpenHelper erases all data.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        FieldDetailsDao.createTable(db, ifNotExists);
        ImpsMappingDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FieldDetailsDao.dropTable(db, ifExists);
        ImpsMappingDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means plain CREATE TABLE statements. That works here because onCreate runs
            // only for a database with no tables yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * Uses IF EXISTS so a missing table does not abort the upgrade, then rebuilds empty tables
         * through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Both registrations are needed because DaoSession looks up each DAO class in daoConfigMap
        // and clones its config.
        registerDaoClass(FieldDetailsDao.class);
        registerDaoClass(ImpsMappingDao.class);
    }
    
    /**
     * The Session identity scope keeps loaded entities cached per session.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
