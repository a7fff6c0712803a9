/*
 * Maps Relationship objects to the three-column RELATIONSHIP table for greenDAO. createTable and
 * dropTable manage the table, bindValues copies an entity's fields into a prepared statement, and
 * readKey and the two readEntity methods read a cursor row back. The Properties ordinals, the
 * CREATE TABLE column order, the bind indexes and the cursor offsets all share one order, so they
 * must change together. SQLite picks the _id key on insert, and updateKeyAfterInsert writes it
 * back into the entity.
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
 * DAO for table "RELATIONSHIP".
*/
public class RelationshipDao extends AbstractDao<Relationship, Long> {

    /**
     * Must match the table name used by the SQL in createTable and dropTable.
     */
    public static final String TABLENAME = "RELATIONSHIP";

    /**
     * Properties of entity Relationship.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The ordinal is this column's cursor offset in readEntity; its bind index is the ordinal
         * plus one.
         */
        public final static Property RelationshipName = new Property(1, String.class, "relationshipName", false, "RELATIONSHIP_NAME");
        public final static Property RelationshipUrl = new Property(2, String.class, "relationshipUrl", false, "RELATIONSHIP_URL");
    }

    public RelationshipDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id SQLite's rowid, so inserting with no id gets a fresh one.
        db.execSQL("CREATE TABLE " + constraint + "\"RELATIONSHIP\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RELATIONSHIP_NAME\" TEXT," + // 1: relationshipName
                "\"RELATIONSHIP_URL\" TEXT);"); // 2: relationshipUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RELATIONSHIP\"";
        db.execSQL(sql);
    }

    /**
     * SQL parameters count from 1, so each field is bound at its ordinal plus one;
     * relationshipName, ordinal 1, goes to index 2.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Relationship entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String relationshipName = entity.getRelationshipName();
        if (relationshipName != null) {
            stmt.bindString(2, relationshipName);
        }
 
        String relationshipUrl = entity.getRelationshipUrl();
        if (relationshipUrl != null) {
            stmt.bindString(3, relationshipUrl);
        }
    }

    /**
     * Same binding for the Android SQLiteStatement type; keep both overloads identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Relationship entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String relationshipName = entity.getRelationshipName();
        if (relationshipName != null) {
            stmt.bindString(2, relationshipName);
        }
 
        String relationshipUrl = entity.getRelationshipUrl();
        if (relationshipUrl != null) {
            stmt.bindString(3, relationshipUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns start in the cursor row, above 0 when a join
        // puts other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Relationship readEntity(Cursor cursor, int offset) {
        // isNull checks keep SQL NULL as Java null; getLong alone would turn a NULL id into 0.
        Relationship entity = new Relationship(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // relationshipName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // relationshipUrl
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Relationship entity, int offset) {
        // Overwrites an existing object's fields from the row instead of creating a new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRelationshipName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRelationshipUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Relationship entity, long rowId) {
        // SQLite's row id equals _id, so storing it lets later updates and deletes address this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Relationship entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Relationship entity) {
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
