/*
 * Holds one saved work as a greenDAO entity: plain text fields plus a nullable scroll position,
 * and four relation lists that are fetched lazily through the DaoSession. __setDaoSession must run
 * before any relation getter or update(), since each of them throws DaoException while no session
 * or WorkItemDao is set. Each relation getter passes this entity's id to a query method of the
 * target DAO, and the link DAOs match it against their own work id column. A fetched list is
 * stored in its field and returned on every later call, so the entity and its lists share one
 * cached state.
 */
package ssa.archievereaderdao.model;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * A work saved for offline reading. Its chapters and its fandom, relationship and character link
 * rows are to-many relations, loaded from the database on first access.
 */
public class WorkItem {
    /**
     * Database key; it is the value the relation getters pass as the work id, so they should only
     * be used once this entity has an id.
     */
    private Long id;
    /**
     * A separate string field, not the key used by any relation query in this class.
     */
    private String workId;
    private String ratingTags;
    private String archiveWarnings;
    private String category;
    private String language;
    private String published;
    private String updated;
    private String words;
    private String chaptersCount;
    private String kudos;
    private String hits;
    private String bookmarks;
    private String comments;
    private String workTitle;
    private String author;
    private String stats;
    private String complete;
    private String workContent;
    private String nextChapter;
    private String topic;
    private String topicPreview;
    private String tags;
    private String datetime;
    private String currentChapter;
    /**
     * Boxed so it can be null, meaning no position has been stored; the two setters below differ
     * only in whether null can be passed.
     */
    private Float scrollProgress;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient WorkItemDao myDao;

    /**
     * All four lists stay null until their getter first runs; null means not yet fetched, not
     * empty, and a fetch that finds no rows stores a list that is not null.
     */
    private List<Chapter> chapters;
    private List<WorkFandom> fandomIds;
    private List<WorkRelationship> relationshipIds;
    private List<WorkCharacter> characterIds;

    public WorkItem() {
    }

    /**
     * Arguments follow the field declaration order; most are Strings, so passing two of them in
     * the wrong order still compiles and silently stores values in the wrong fields.
     */
    public WorkItem(Long id, String workId, String ratingTags, String archiveWarnings,
            String category, String language, String published, String updated, String words,
            String chaptersCount, String kudos, String hits, String bookmarks, String comments,
            String workTitle, String author, String stats, String complete, String workContent,
            String nextChapter, String topic, String topicPreview, String tags, String datetime,
            String currentChapter, Float scrollProgress) {
        this.id = id;
        this.workId = workId;
        this.ratingTags = ratingTags;
        this.archiveWarnings = archiveWarnings;
        this.category = category;
        this.language = language;
        this.published = published;
        this.updated = updated;
        this.words = words;
        this.chaptersCount = chaptersCount;
        this.kudos = kudos;
        this.hits = hits;
        this.bookmarks = bookmarks;
        this.comments = comments;
        this.workTitle = workTitle;
        this.author = author;
        this.stats = stats;
        this.complete = complete;
        this.workContent = workContent;
        this.nextChapter = nextChapter;
        this.topic = topic;
        this.topicPreview = topicPreview;
        this.tags = tags;
        this.datetime = datetime;
        this.currentChapter = currentChapter;
        this.scrollProgress = scrollProgress;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao is derived from the session, so passing null clears both and detaches the entity
        // for update() as well as for the relation getters.
        myDao = daoSession != null ? daoSession.getWorkItemDao() : null;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWorkId() {
        return this.workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getRatingTags() {
        return this.ratingTags;
    }

    public void setRatingTags(String ratingTags) {
        this.ratingTags = ratingTags;
    }

    public String getArchiveWarnings() {
        return this.archiveWarnings;
    }

    public void setArchiveWarnings(String archiveWarnings) {
        this.archiveWarnings = archiveWarnings;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPublished() {
        return this.published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getUpdated() {
        return this.updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getWords() {
        return this.words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getChaptersCount() {
        return this.chaptersCount;
    }

    public void setChaptersCount(String chaptersCount) {
        this.chaptersCount = chaptersCount;
    }

    public String getKudos() {
        return this.kudos;
    }

    public void setKudos(String kudos) {
        this.kudos = kudos;
    }

    public String getHits() {
        return this.hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getBookmarks() {
        return this.bookmarks;
    }

    public void setBookmarks(String bookmarks) {
        this.bookmarks = bookmarks;
    }

    public String getComments() {
        return this.comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getWorkTitle() {
        return this.workTitle;
    }

    public void setWorkTitle(String workTitle) {
        this.workTitle = workTitle;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getStats() {
        return this.stats;
    }

    public void setStats(String stats) {
        this.stats = stats;
    }

    public String getComplete() {
        return this.complete;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    public String getWorkContent() {
        return this.workContent;
    }

    public void setWorkContent(String workContent) {
        this.workContent = workContent;
    }

    public String getNextChapter() {
        return this.nextChapter;
    }

    public void setNextChapter(String nextChapter) {
        this.nextChapter = nextChapter;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTopicPreview() {
        return this.topicPreview;
    }

    public void setTopicPreview(String topicPreview) {
        this.topicPreview = topicPreview;
    }

    public String getTags() {
        return this.tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getDatetime() {
        return this.datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getCurrentChapter() {
        return this.currentChapter;
    }

    public void setCurrentChapter(String currentChapter) {
        this.currentChapter = currentChapter;
    }

    public Float getScrollProgress() {
        return this.scrollProgress;
    }

    /** Used by WorkItemDao.readEntity, where a NULL column gives null. */
    public void setScrollProgress(Float scrollProgress) {
        this.scrollProgress = scrollProgress;
    }

    /** Lets callers pass a plain number, e.g. setScrollProgress(0), which does not box to Float. */
    public void setScrollProgress(float scrollProgress) {
        this.scrollProgress = scrollProgress;
    }

    /**
     * To-many relationship, resolved on first access. The loaded list is kept, so rows written
     * later are not seen through this entity.
     */
    public List<Chapter> getChapters() {
        if (chapters == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Thrown before any query runs, so a detached entity never caches a list.
                throw new DaoException("Entity is detached from DAO context");
            }
            ChapterDao targetDao = daoSession.getChapterDao();
            // The id is bound as the query parameter; for example id 7 returns the chapters
            // ChapterDao matches for work 7.
            List<Chapter> chaptersNew = targetDao._queryWorkItem_Chapters(id);
            // The query runs outside the lock, so two threads may both fetch; only the lock and
            // the second null check decide which list is stored.
            synchronized (this) {
                // The first list stored wins and a later result is dropped, so every caller gets
                // the same list instance.
                if (chapters == null) {
                    chapters = chaptersNew;
                }
            }
        }
        // May return a list that another thread stored after this thread's own fetch.
        return chapters;
    }

    /**
     * To-many relationship, resolved on first access. The loaded list is kept, so rows written
     * later are not seen through this entity.
     */
    public List<WorkFandom> getFandomIds() {
        if (fandomIds == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkFandomDao targetDao = daoSession.getWorkFandomDao();
            // Binds id as parameter 0 of the cached FWORK_ID query in WorkFandomDao; for id 12 the
            // list holds every WORK_FANDOM row whose FWORK_ID is 12.
            List<WorkFandom> fandomIdsNew = targetDao._queryWorkItem_FandomIds(id);
            synchronized (this) {
                if (fandomIds == null) {
                    // The same first-wins rule as for chapters keeps one shared list per entity.
                    fandomIds = fandomIdsNew;
                }
            }
        }
        // The returned list holds link rows; the Fandom behind each one is fetched separately by
        // WorkFandom.getFandom.
        return fandomIds;
    }

    /**
     * To-many relationship, resolved on first access. The loaded list is kept, so rows written
     * later are not seen through this entity.
     */
    public List<WorkRelationship> getRelationshipIds() {
        if (relationshipIds == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkRelationshipDao targetDao = daoSession.getWorkRelationshipDao();
            // Binds id as parameter 0 of the cached RWORK_ID query in WorkRelationshipDao, so only
            // WORK_RELATIONSHIP rows with that work id are returned.
            List<WorkRelationship> relationshipIdsNew = targetDao._queryWorkItem_RelationshipIds(id);
            synchronized (this) {
                if (relationshipIds == null) {
                    // The same second check as the other getters, so a concurrent fetch does not
                    // replace a list a caller already holds.
                    relationshipIds = relationshipIdsNew;
                }
            }
        }
        // Contains link rows only, one per related id, as the unique column pair in that table
        // allows.
        return relationshipIds;
    }

    /**
     * To-many relationship, resolved on first access. The loaded list is kept, so rows written
     * later are not seen through this entity.
     */
    public List<WorkCharacter> getCharacterIds() {
        if (characterIds == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkCharacterDao targetDao = daoSession.getWorkCharacterDao();
            // Binds id as parameter 0 of the cached CWORK_ID query in WorkCharacterDao; for id 12
            // the result is every WORK_CHARACTER row whose CWORK_ID is 12.
            List<WorkCharacter> characterIdsNew = targetDao._queryWorkItem_CharacterIds(id);
            synchronized (this) {
                if (characterIds == null) {
                    // The first list stored is kept and any later fetch result is dropped.
                    characterIds = characterIdsNew;
                }
            }
        }
        // Each link's CharacterItem is fetched on demand by WorkCharacter.getCharacterItem, which
        // checks its cached key against characterId.
        return characterIds;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must
     * attached to an entity context.
     */
    public void update() {
        // myDao is set only through __setDaoSession, so an entity built with either constructor
        // and never attached fails here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Delegates to WorkItemDao, which writes this entity's current field values to its row.
        myDao.update(this);
    }
}
