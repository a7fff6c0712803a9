/*
 * Maps Chapter objects to rows of the five-column CHAPTER table and back, with greenDAO's
 * AbstractDao driving inserts, loads and queries through the overrides below. The Properties
 * ordinals, the column order in createTable, the bind indexes and the cursor offsets all follow
 * the same order, so adding or moving a column means changing all four together.
 * _queryWorkItem_Chapters builds one filtered, sorted query the first time it is called and reuses
 * it on later calls to fetch the chapters of one work. The _id key comes from SQLite when a row is
 * inserted and is copied back into the entity.
 */
package ssa.archievereaderdao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "CHAPTER".
*/
public class ChapterDao extends AbstractDao<Chapter, Long> {

    /**
     * Must match the table name written into the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "CHAPTER";

    /**
     * Properties of entity Chapter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /** The first argument is the column ordinal, as in createTable, bindValues and readEntity. */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChapterIndex = new Property(1, Integer.class, "chapterIndex", false, "CHAPTER_INDEX");
        public final static Property ChapterName = new Property(2, String.class, "chapterName", false, "CHAPTER_NAME");
        public final static Property ChapterContent = new Property(3, String.class, "chapterContent", false, "CHAPTER_CONTENT");
        /**
         * createTable declares LWORK_ID as a plain INTEGER, so the link to a work is kept by
         * Chapter.setWorkItem and read by _queryWorkItem_Chapters, not by the database.
         */
        public final static Property LworkId = new Property(4, Long.class, "lworkId", false, "LWORK_ID");
    }

    /**
     * Null until the first _queryWorkItem_Chapters call builds it; after that it is shared by
     * every caller of this DAO.
     */
    private Query<Chapter> workItem_ChaptersQuery;

    /**
     * The config comes from DaoSession, which clones it per session, so each session's DAO has its
     * own identity scope.
     */
    public ChapterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is; with false, creating it a
        // second time makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid, so inserting with a null
        // id gets a new row id, which updateKeyAfterInsert writes back.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAPTER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAPTER_INDEX\" INTEGER," + // 1: chapterIndex
                "\"CHAPTER_NAME\" TEXT," + // 2: chapterName
                "\"CHAPTER_CONTENT\" TEXT," + // 3: chapterContent
                "\"LWORK_ID\" INTEGER);"); // 4: lworkId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAPTER\"";
        db.execSQL(sql);
    }

    /**
     * Bind index is the Property ordinal plus one, because SQL parameters count from 1; for
     * example lworkId has ordinal 4 and is bound at index 5.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Chapter entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer chapterIndex = entity.getChapterIndex();
        if (chapterIndex != null) {
            // The Integer is widened to long, since SQLite stores every integer the same way.
            stmt.bindLong(2, chapterIndex);
        }
 
        String chapterName = entity.getChapterName();
        if (chapterName != null) {
            stmt.bindString(3, chapterName);
        }
 
        String chapterContent = entity.getChapterContent();
        if (chapterContent != null) {
            stmt.bindString(4, chapterContent);
        }
 
        Long lworkId = entity.getLworkId();
        if (lworkId != null) {
            stmt.bindLong(5, lworkId);
        }
    }

    /**
     * Does the same binding as the DatabaseStatement overload but for a plain Android
     * SQLiteStatement; the two must be kept identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Chapter entity) {
        // Null fields are left unbound, so clearBindings makes them SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer chapterIndex = entity.getChapterIndex();
        if (chapterIndex != null) {
            stmt.bindLong(2, chapterIndex);
        }
 
        String chapterName = entity.getChapterName();
        if (chapterName != null) {
            stmt.bindString(3, chapterName);
        }
 
        String chapterContent = entity.getChapterContent();
        if (chapterContent != null) {
            stmt.bindString(4, chapterContent);
        }
 
        Long lworkId = entity.getLworkId();
        if (lworkId != null) {
            stmt.bindLong(5, lworkId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row: 0 for a plain load,
        // higher when another table's columns come first in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Chapter readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as Java null; without them getLong and getInt would
        // return 0.
        Chapter entity = new Chapter(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // chapterIndex
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // chapterName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chapterContent
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lworkId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Chapter entity, int offset) {
        // Overwrites an existing instance in place; only the five column fields change, and the
        // Chapter's workItem reference is left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChapterIndex(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setChapterName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChapterContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLworkId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Chapter entity, long rowId) {
        // rowId is the SQLite row id of the new row, which is also the _id value; it is stored so
        // later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Chapter entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Chapter entity) {
        // A null id means the chapter has not been inserted yet; unlike getKey, a null entity
        // throws a NullPointerException here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows instances to be updated and refreshed in place, which the readEntity
        // overload that fills an existing object supports.
        return true;
    }
    
    /** Internal query to resolve the "chapters" to-many relationship of WorkItem. */
    public List<Chapter> _queryWorkItem_Chapters(Long lworkId) {
        // The lock covers only the lazy build, so two threads cannot both build and assign the
        // shared query; running it happens outside the lock.
        synchronized (this) {
            if (workItem_ChaptersQuery == null) {
                QueryBuilder<Chapter> queryBuilder = queryBuilder();
                // The null is a placeholder: the work id is bound below as a parameter.
                queryBuilder.where(Properties.LworkId.eq(null));
                // Sorting on chapterIndex returns chapters in reading order: rows stored with
                // indexes 2, 0, 1 come back as 0, 1, 2.
                queryBuilder.orderAsc(Properties.ChapterIndex);
                workItem_ChaptersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands out a query copy for the calling thread, so setting the parameter
        // below does not interfere with another thread using the same query.
        Query<Chapter> query = workItem_ChaptersQuery.forCurrentThread();
        // Parameter 0 is the placeholder from the eq condition, now filled with the requested work
        // id.
        query.setParameter(0, lworkId);
        // Runs the query and loads every matching row into the returned list at once.
        return query.list();
    }

}
