/*
 * Maps CharacterItem objects to the three-column CHARACTER_ITEM table for greenDAO. createTable
 * and dropTable manage the table, bindValues writes an entity into a prepared statement, and
 * readKey and the two readEntity methods turn a cursor row back into objects. Column order is
 * shared by the Properties ordinals, the CREATE TABLE statement, the bind indexes and the cursor
 * offsets, so they have to change together. SQLite assigns the _id key on insert, and
 * updateKeyAfterInsert copies it into the entity.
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
 * DAO for table "CHARACTER_ITEM".
*/
public class CharacterItemDao extends AbstractDao<CharacterItem, Long> {

    /**
     * Must match the table name used in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "CHARACTER_ITEM";

    /**
     * Properties of entity CharacterItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Each ordinal is also this column's cursor offset in readEntity; its bind index is the
         * ordinal plus one.
         */
        public final static Property CharacterItemName = new Property(1, String.class, "characterItemName", false, "CHARACTER_ITEM_NAME");
        public final static Property CharacterItemUrl = new Property(2, String.class, "characterItemUrl", false, "CHARACTER_ITEM_URL");
    }

    public CharacterItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the rowid, so a row inserted with no id gets a fresh one
        // from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"CHARACTER_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHARACTER_ITEM_NAME\" TEXT," + // 1: characterItemName
                "\"CHARACTER_ITEM_URL\" TEXT);"); // 2: characterItemUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHARACTER_ITEM\"";
        db.execSQL(sql);
    }

    /**
     * SQL parameters count from 1, so each field is bound at its ordinal plus one;
     * characterItemUrl, ordinal 2, goes to index 3.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CharacterItem entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String characterItemName = entity.getCharacterItemName();
        if (characterItemName != null) {
            stmt.bindString(2, characterItemName);
        }
 
        String characterItemUrl = entity.getCharacterItemUrl();
        if (characterItemUrl != null) {
            stmt.bindString(3, characterItemUrl);
        }
    }

    /**
     * Same binding for the Android SQLiteStatement type; the two overloads must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CharacterItem entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String characterItemName = entity.getCharacterItemName();
        if (characterItemName != null) {
            stmt.bindString(2, characterItemName);
        }
 
        String characterItemUrl = entity.getCharacterItemUrl();
        if (characterItemUrl != null) {
            stmt.bindString(3, characterItemUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor row, which is not 0 when a join
        // puts other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CharacterItem readEntity(Cursor cursor, int offset) {
        // isNull checks map SQL NULL to Java null; getLong alone would turn a NULL id into 0.
        CharacterItem entity = new CharacterItem(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // characterItemName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // characterItemUrl
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CharacterItem entity, int offset) {
        // Refreshes an existing object from the row instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCharacterItemName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCharacterItemUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CharacterItem entity, long rowId) {
        // Stores SQLite's row id, which equals _id, so the entity can later be updated or deleted
        // by key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CharacterItem entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CharacterItem entity) {
        // A null id marks an entity not yet inserted; a null entity throws a NullPointerException
        // here, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows instances to be updated and refreshed in place.
        return true;
    }

}
