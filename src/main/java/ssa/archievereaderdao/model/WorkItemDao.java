/*
 * Maps WorkItem objects to rows of a SQLite table through greenDAO. Properties and createTable fix
 * 26 columns in one order. The bindValues overloads write an entity's fields into a prepared
 * statement, and the readEntity overloads rebuild the fields from a cursor at the same positions.
 * One ordinal drives all of them, so a column with ordinal N is read at cursor offset N and bound
 * at slot N+1. After an insert, the generated row id is written back into the entity, and attached
 * entities receive the session this DAO was built with.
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
 * DAO for table "WORK_ITEM".
*/
public class WorkItemDao extends AbstractDao<WorkItem, Long> {

    /**
     * Must match the quoted table name in createTable, in dropTable and in the index target,
     * because those SQL strings are built separately and nothing ties them to this constant.
     */
    public static final String TABLENAME = "WORK_ITEM";

    /**
     * Properties of entity WorkItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name. The
         * ordinal is the cursor offset that readEntity reads, and Id is the only property flagged
         * as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * WORK_ID is covered by the unique index built in createTable, so inserting a second row
         * with the same non-null value fails. SQLite treats NULLs as distinct, so many rows may
         * leave it null.
         */
        public final static Property WorkId = new Property(1, String.class, "workId", false, "WORK_ID");
        public final static Property RatingTags = new Property(2, String.class, "ratingTags", false, "RATING_TAGS");
        public final static Property ArchiveWarnings = new Property(3, String.class, "archiveWarnings", false, "ARCHIVE_WARNINGS");
        public final static Property Category = new Property(4, String.class, "category", false, "CATEGORY");
        public final static Property Language = new Property(5, String.class, "language", false, "LANGUAGE");
        public final static Property Published = new Property(6, String.class, "published", false, "PUBLISHED");
        public final static Property Updated = new Property(7, String.class, "updated", false, "UPDATED");
        public final static Property Words = new Property(8, String.class, "words", false, "WORDS");
        public final static Property ChaptersCount = new Property(9, String.class, "chaptersCount", false, "CHAPTERS_COUNT");
        public final static Property Kudos = new Property(10, String.class, "kudos", false, "KUDOS");
        public final static Property Hits = new Property(11, String.class, "hits", false, "HITS");
        public final static Property Bookmarks = new Property(12, String.class, "bookmarks", false, "BOOKMARKS");
        public final static Property Comments = new Property(13, String.class, "comments", false, "COMMENTS");
        public final static Property WorkTitle = new Property(14, String.class, "workTitle", false, "WORK_TITLE");
        public final static Property Author = new Property(15, String.class, "author", false, "AUTHOR");
        public final static Property Stats = new Property(16, String.class, "stats", false, "STATS");
        public final static Property Complete = new Property(17, String.class, "complete", false, "COMPLETE");
        public final static Property WorkContent = new Property(18, String.class, "workContent", false, "WORK_CONTENT");
        public final static Property NextChapter = new Property(19, String.class, "nextChapter", false, "NEXT_CHAPTER");
        public final static Property Topic = new Property(20, String.class, "topic", false, "TOPIC");
        public final static Property TopicPreview = new Property(21, String.class, "topicPreview", false, "TOPIC_PREVIEW");
        public final static Property Tags = new Property(22, String.class, "tags", false, "TAGS");
        public final static Property Datetime = new Property(23, String.class, "datetime", false, "DATETIME");
        public final static Property CurrentChapter = new Property(24, String.class, "currentChapter", false, "CURRENT_CHAPTER");
        /**
         * The only column that is neither text nor the key: a Float stored as REAL, bound with
         * bindDouble at slot 26 and read back with getFloat at offset 25.
         */
        public final static Property ScrollProgress = new Property(25, Float.class, "scrollProgress", false, "SCROLL_PROGRESS");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity then hands null to every entity.
     */
    private DaoSession daoSession;


    /**
     * Builds a DAO without a session, so entities attached through it get a null session from
     * attachEntity.
     */
    public WorkItemDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so attachEntity can pass it on to each entity this DAO attaches.
     */
    public WorkItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the index get IF NOT EXISTS, so running this
        // on an existing schema does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must follow the Properties ordinals, because readEntity reads by
        // position. Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid, so an insert
        // with a null id lets SQLite pick one.
        db.execSQL("CREATE TABLE " + constraint + "\"WORK_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"WORK_ID\" TEXT," + // 1: workId
                "\"RATING_TAGS\" TEXT," + // 2: ratingTags
                "\"ARCHIVE_WARNINGS\" TEXT," + // 3: archiveWarnings
                "\"CATEGORY\" TEXT," + // 4: category
                "\"LANGUAGE\" TEXT," + // 5: language
                "\"PUBLISHED\" TEXT," + // 6: published
                "\"UPDATED\" TEXT," + // 7: updated
                "\"WORDS\" TEXT," + // 8: words
                "\"CHAPTERS_COUNT\" TEXT," + // 9: chaptersCount
                "\"KUDOS\" TEXT," + // 10: kudos
                "\"HITS\" TEXT," + // 11: hits
                "\"BOOKMARKS\" TEXT," + // 12: bookmarks
                "\"COMMENTS\" TEXT," + // 13: comments
                "\"WORK_TITLE\" TEXT," + // 14: workTitle
                "\"AUTHOR\" TEXT," + // 15: author
                "\"STATS\" TEXT," + // 16: stats
                "\"COMPLETE\" TEXT," + // 17: complete
                "\"WORK_CONTENT\" TEXT," + // 18: workContent
                "\"NEXT_CHAPTER\" TEXT," + // 19: nextChapter
                "\"TOPIC\" TEXT," + // 20: topic
                "\"TOPIC_PREVIEW\" TEXT," + // 21: topicPreview
                "\"TAGS\" TEXT," + // 22: tags
                "\"DATETIME\" TEXT," + // 23: datetime
                "\"CURRENT_CHAPTER\" TEXT," + // 24: currentChapter
                "\"SCROLL_PROGRESS\" REAL);"); // 25: scrollProgress
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_WORK_ITEM_WORK_ID ON WORK_ITEM" +
                " (\"WORK_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops IDX_WORK_ITEM_WORK_ID together with the table. Without ifExists, dropping a
        // table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORK_ITEM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, WorkItem entity) {
        // Statements are reused, and null fields below are skipped rather than bound. Without
        // clearing, a field that is null now would keep the value bound for the previous entity.
        stmt.clearBindings();
 
        // Bind slots are 1-based and equal the ordinal plus one: id, with ordinal 0, goes to slot
        // 1. A null id leaves slot 1 NULL, so SQLite assigns the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Every string field down to currentChapter at slot 25 follows this pattern: bind it when
        // non-null, otherwise leave the cleared slot NULL. For example, a null workId leaves slot
        // 2 NULL, which the unique index accepts for many rows.
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(2, workId);
        }
 
        String ratingTags = entity.getRatingTags();
        if (ratingTags != null) {
            stmt.bindString(3, ratingTags);
        }
 
        String archiveWarnings = entity.getArchiveWarnings();
        if (archiveWarnings != null) {
            stmt.bindString(4, archiveWarnings);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(5, category);
        }
 
        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(6, language);
        }
 
        String published = entity.getPublished();
        if (published != null) {
            stmt.bindString(7, published);
        }
 
        String updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindString(8, updated);
        }
 
        String words = entity.getWords();
        if (words != null) {
            stmt.bindString(9, words);
        }
 
        String chaptersCount = entity.getChaptersCount();
        if (chaptersCount != null) {
            stmt.bindString(10, chaptersCount);
        }
 
        String kudos = entity.getKudos();
        if (kudos != null) {
            stmt.bindString(11, kudos);
        }
 
        String hits = entity.getHits();
        if (hits != null) {
            stmt.bindString(12, hits);
        }
 
        String bookmarks = entity.getBookmarks();
        if (bookmarks != null) {
            stmt.bindString(13, bookmarks);
        }
 
        String comments = entity.getComments();
        if (comments != null) {
            stmt.bindString(14, comments);
        }
 
        String workTitle = entity.getWorkTitle();
        if (workTitle != null) {
            stmt.bindString(15, workTitle);
        }
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(16, author);
        }
 
        String stats = entity.getStats();
        if (stats != null) {
            stmt.bindString(17, stats);
        }
 
        String complete = entity.getComplete();
        if (complete != null) {
            stmt.bindString(18, complete);
        }
 
        String workContent = entity.getWorkContent();
        if (workContent != null) {
            stmt.bindString(19, workContent);
        }
 
        String nextChapter = entity.getNextChapter();
        if (nextChapter != null) {
            stmt.bindString(20, nextChapter);
        }
 
        String topic = entity.getTopic();
        if (topic != null) {
            stmt.bindString(21, topic);
        }
 
        String topicPreview = entity.getTopicPreview();
        if (topicPreview != null) {
            stmt.bindString(22, topicPreview);
        }
 
        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(23, tags);
        }
 
        String datetime = entity.getDatetime();
        if (datetime != null) {
            stmt.bindString(24, datetime);
        }
 
        String currentChapter = entity.getCurrentChapter();
        if (currentChapter != null) {
            stmt.bindString(25, currentChapter);
        }
 
        // The Float widens to double for binding. For example, 0.5f is bound as 0.5 at slot 26 and
        // read back as a float by readEntity.
        Float scrollProgress = entity.getScrollProgress();
        if (scrollProgress != null) {
            stmt.bindDouble(26, scrollProgress);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload, for Android's SQLiteStatement. Both must bind the
     * same fields to the same slots, so any column change has to be made in each overload.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WorkItem entity) {
        // As in the other overload, a reused statement would otherwise carry the previous entity's
        // values into every slot skipped as null.
        stmt.clearBindings();
 
        // Slot numbers here must equal those in the first overload, for example id at 1 and
        // scrollProgress at 26. Otherwise, inserts through the two statement types would store
        // fields in different columns.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(2, workId);
        }
 
        String ratingTags = entity.getRatingTags();
        if (ratingTags != null) {
            stmt.bindString(3, ratingTags);
        }
 
        String archiveWarnings = entity.getArchiveWarnings();
        if (archiveWarnings != null) {
            stmt.bindString(4, archiveWarnings);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(5, category);
        }
 
        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(6, language);
        }
 
        String published = entity.getPublished();
        if (published != null) {
            stmt.bindString(7, published);
        }
 
        String updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindString(8, updated);
        }
 
        String words = entity.getWords();
        if (words != null) {
            stmt.bindString(9, words);
        }
 
        String chaptersCount = entity.getChaptersCount();
        if (chaptersCount != null) {
            stmt.bindString(10, chaptersCount);
        }
 
        String kudos = entity.getKudos();
        if (kudos != null) {
            stmt.bindString(11, kudos);
        }
 
        String hits = entity.getHits();
        if (hits != null) {
            stmt.bindString(12, hits);
        }
 
        String bookmarks = entity.getBookmarks();
        if (bookmarks != null) {
            stmt.bindString(13, bookmarks);
        }
 
        String comments = entity.getComments();
        if (comments != null) {
            stmt.bindString(14, comments);
        }
 
        String workTitle = entity.getWorkTitle();
        if (workTitle != null) {
            stmt.bindString(15, workTitle);
        }
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(16, author);
        }
 
        String stats = entity.getStats();
        if (stats != null) {
            stmt.bindString(17, stats);
        }
 
        String complete = entity.getComplete();
        if (complete != null) {
            stmt.bindString(18, complete);
        }
 
        String workContent = entity.getWorkContent();
        if (workContent != null) {
            stmt.bindString(19, workContent);
        }
 
        String nextChapter = entity.getNextChapter();
        if (nextChapter != null) {
            stmt.bindString(20, nextChapter);
        }
 
        String topic = entity.getTopic();
        if (topic != null) {
            stmt.bindString(21, topic);
        }
 
        String topicPreview = entity.getTopicPreview();
        if (topicPreview != null) {
            stmt.bindString(22, topicPreview);
        }
 
        String tags = entity.getTags();
        if (tags != null) {
            stmt.bindString(23, tags);
        }
 
        String datetime = entity.getDatetime();
        if (datetime != null) {
            stmt.bindString(24, datetime);
        }
 
        String currentChapter = entity.getCurrentChapter();
        if (currentChapter != null) {
            stmt.bindString(25, currentChapter);
        }
 
        Float scrollProgress = entity.getScrollProgress();
        if (scrollProgress != null) {
            stmt.bindDouble(26, scrollProgress);
        }
    }

    /**
     * Runs the base attach step first, then gives the entity this DAO's session. That session is
     * null if the one-argument constructor built the DAO.
     */
    @Override
    protected final void attachEntity(WorkItem entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the start of this entity's columns. The offset lets the
        // entity sit after other columns in a joined row; for example, offset 26 reads _id from
        // cursor column 26.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WorkItem readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL column becomes a null field rather
        // than whatever the typed getter yields for NULL. The argument order must match WorkItem's
        // full constructor, id first and scrollProgress last.
        WorkItem entity = new WorkItem(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // workId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ratingTags
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // archiveWarnings
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // category
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // language
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // published
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // updated
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // words
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // chaptersCount
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // kudos
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // hits
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // bookmarks
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // comments
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // workTitle
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // author
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // stats
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // complete
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // workContent
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // nextChapter
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // topic
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // topicPreview
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // tags
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // datetime
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // currentChapter
            cursor.isNull(offset + 25) ? null : cursor.getFloat(offset + 25) // scrollProgress
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WorkItem entity, int offset) {
        // Refills an existing instance in place, as greenDAO does on refresh, so a caller holding
        // the object sees the row's current values. It uses the same offsets and null handling as
        // the constructor-based overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWorkId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRatingTags(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArchiveWarnings(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCategory(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLanguage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPublished(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUpdated(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWords(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setChaptersCount(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setKudos(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHits(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setBookmarks(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setComments(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setWorkTitle(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAuthor(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setStats(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setComplete(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setWorkContent(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setNextChapter(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setTopic(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setTopicPreview(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setTags(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDatetime(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setCurrentChapter(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        // A NULL SCROLL_PROGRESS becomes a null Float, not 0.0, so an unset value stays
        // distinguishable from real progress at zero.
        entity.setScrollProgress(cursor.isNull(offset + 25) ? null : cursor.getFloat(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(WorkItem entity, long rowId) {
        // rowId is the value SQLite returned for the insert. Storing it in the entity lets a later
        // update or delete of the same object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WorkItem entity) {
        // Returns null for a null entity instead of throwing. A non-null entity that has no id yet
        // also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(WorkItem entity) {
        // False until the entity has an id, either set by the caller or written by
        // updateKeyAfterInsert after an insert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
