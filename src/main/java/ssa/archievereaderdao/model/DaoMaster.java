/*
 * Sets up the schema for eight entity tables over one SQLite database: it registers a DaoConfig
 * per DAO class, creates or drops all tables, and opens DaoSession objects from those configs.
 * DevOpenHelper connects this to Android's database create and upgrade callbacks. Code reaches the
 * individual DAOs only through a session obtained from newSession.
 */
package ssa.archievereaderdao.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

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
     * Used both by the master and by DevOpenHelper; raising it makes the next open of an existing
     * database run onUpgrade, which wipes all stored data.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, as passed from onCreate, any table that already exists makes
        // execSQL throw and stops the remaining creates.
        WorkItemDao.createTable(db, ifNotExists);
        ChapterDao.createTable(db, ifNotExists);
        FandomDao.createTable(db, ifNotExists);
        RelationshipDao.createTable(db, ifNotExists);
        CharacterItemDao.createTable(db, ifNotExists);
        WorkFandomDao.createTable(db, ifNotExists);
        WorkCharacterDao.createTable(db, ifNotExists);
        WorkRelationshipDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        WorkItemDao.dropTable(db, ifExists);
        ChapterDao.dropTable(db, ifExists);
        FandomDao.dropTable(db, ifExists);
        RelationshipDao.dropTable(db, ifExists);
        CharacterItemDao.dropTable(db, ifExists);
        WorkFandomDao.dropTable(db, ifExists);
        WorkCharacterDao.dropTable(db, ifExists);
        WorkRelationshipDao.dropTable(db, ifExists);
    }

    /**
     * Wraps the raw SQLiteDatabase in greenDAO's StandardDatabase; each registerDaoClass puts a
     * DaoConfig into daoConfigMap, which every new session copies.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(new StandardDatabase(db), SCHEMA_VERSION);
        registerDaoClass(WorkItemDao.class);
        registerDaoClass(ChapterDao.class);
        registerDaoClass(FandomDao.class);
        registerDaoClass(RelationshipDao.class);
        registerDaoClass(CharacterItemDao.class);
        registerDaoClass(WorkFandomDao.class);
        registerDaoClass(WorkCharacterDao.class);
        registerDaoClass(WorkRelationshipDao.class);
    }

    public DaoSession newSession() {
        // The Session identity scope caches loaded entities by key, so loading the same row twice
        // in one session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick the caching mode, for example IdentityScopeType.None to get a new
        // object on every load.
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates every table; on a schema version change it drops all tables and creates them anew. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // ifExists true lets the drop pass over tables that are missing; every stored row is
            // lost, and onCreate then builds empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
