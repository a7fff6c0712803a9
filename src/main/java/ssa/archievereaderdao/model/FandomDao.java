/*
 * Maps Fandom objects to the three-column FANDOM table for greenDAO. createTable and dropTable
 * manage the table, bindValues fills a prepared statement from an entity, and readKey and the
 * readEntity methods rebuild objects from a cursor row. The same column order runs through the
 * Properties ordinals, the CREATE TABLE statement, the bind indexes and the cursor offsets, so a
 * column change has to be made in all of them. The _id key is assigned by SQLite on insert and
 * copied back into the entity.
 */
package ssa.archievereaderdao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "FANDOM".
*/
public class FandomDao extends AbstractDao<Fandom, Long> {

    /**
     * Must match the table name written into createTable and dropTable.
     */
    public static final String TABLENAME = "FANDOM";

    /**
     * Properties of entity Fandom.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The ordinal doubles as the cursor offset in readEntity; the bind index is the ordinal
         * plus one.
         */
        public final static Property FandomName = new Property(1, String.class, "fandomName", false, "FANDOM_NAME");
        public final static Property FandomUrl = new Property(2, String.class, "fandomUrl", false, "FANDOM_URL");
    }

    public FandomDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id SQLite's rowid, so a row inserted without an id gets a new
        // one.
        db.execSQL("CREATE TABLE " + constraint + "\"FANDOM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FANDOM_NAME\" TEXT," + // 1: fandomName
                "\"FANDOM_URL\" TEXT);"); // 2: fandomUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FANDOM\"";
        db.execSQL(sql);
    }

    /**
     * Fields are bound at their ordinal plus one because SQL parameters count from 1; fandomUrl,
     * ordinal 2, is bound at index 3.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Fandom entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String fandomName = entity.getFandomName();
        if (fandomName != null) {
            stmt.bindString(2, fandomName);
        }
 
        String fandomUrl = entity.getFandomUrl();
        if (fandomUrl != null) {
            stmt.bindString(3, fandomUrl);
        }
    }

    /**
     * Same binding for the Android SQLiteStatement type; both overloads have to stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Fandom entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String fandomName = entity.getFandomName();
        if (fandomName != null) {
            stmt.bindString(2, fandomName);
        }
 
        String fandomUrl = entity.getFandomUrl();
        if (fandomUrl != null) {
            stmt.bindString(3, fandomUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of this entity's first column in the cursor row, which is above 0
        // when a join puts other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Fandom readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as Java null instead of the 0 that getLong would return.
        Fandom entity = new Fandom(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fandomName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // fandomUrl
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Fandom entity, int offset) {
        // Refreshes an existing object in place rather than creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFandomName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFandomUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Fandom entity, long rowId) {
        // The row id equals _id, so storing it lets later updates and deletes find this row by
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Fandom entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Fandom entity) {
        // A null id means the fandom has not been inserted; a null entity throws a
        // NullPointerException here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows updating and refreshing instances in place.
        return true;
    }

}
