/*
 * Builds one DAO per entity for a single session, each over its own copy of the config registered
 * in DaoMaster, and registers them by entity class so the session's generic methods can find the
 * right DAO. The typed getters give direct access to each DAO. Every DAO is handed this session,
 * which ChapterDao and the others keep for their lifetime.
 */
package ssa.archievereaderdao.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; the identity scope each holds is therefore not
     * shared with other sessions.
     */
    private final DaoConfig workItemDaoConfig;
    private final DaoConfig chapterDaoConfig;
    private final DaoConfig fandomDaoConfig;
    private final DaoConfig relationshipDaoConfig;
    private final DaoConfig characterItemDaoConfig;
    private final DaoConfig workFandomDaoConfig;
    private final DaoConfig workCharacterDaoConfig;
    private final DaoConfig workRelationshipDaoConfig;

    /**
     * Created once in the constructor and kept for as long as the session lives.
     */
    private final WorkItemDao workItemDao;
    private final ChapterDao chapterDao;
    private final FandomDao fandomDao;
    private final RelationshipDao relationshipDao;
    private final CharacterItemDao characterItemDao;
    private final WorkFandomDao workFandomDao;
    private final WorkCharacterDao workCharacterDao;
    private final WorkRelationshipDao workRelationshipDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the master's shared config unchanged and gives
        // this session its own entity cache; a DAO class missing from daoConfigMap makes get
        // return null, and clone then throws a NullPointerException.
        workItemDaoConfig = daoConfigMap.get(WorkItemDao.class).clone();
        workItemDaoConfig.initIdentityScope(type);

        chapterDaoConfig = daoConfigMap.get(ChapterDao.class).clone();
        chapterDaoConfig.initIdentityScope(type);

        fandomDaoConfig = daoConfigMap.get(FandomDao.class).clone();
        fandomDaoConfig.initIdentityScope(type);

        relationshipDaoConfig = daoConfigMap.get(RelationshipDao.class).clone();
        relationshipDaoConfig.initIdentityScope(type);

        characterItemDaoConfig = daoConfigMap.get(CharacterItemDao.class).clone();
        characterItemDaoConfig.initIdentityScope(type);

        workFandomDaoConfig = daoConfigMap.get(WorkFandomDao.class).clone();
        workFandomDaoConfig.initIdentityScope(type);

        workCharacterDaoConfig = daoConfigMap.get(WorkCharacterDao.class).clone();
        workCharacterDaoConfig.initIdentityScope(type);

        workRelationshipDaoConfig = daoConfigMap.get(WorkRelationshipDao.class).clone();
        workRelationshipDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config has its identity scope, since each DAO is
        // built on its config.
        workItemDao = new WorkItemDao(workItemDaoConfig, this);
        chapterDao = new ChapterDao(chapterDaoConfig, this);
        fandomDao = new FandomDao(fandomDaoConfig, this);
        relationshipDao = new RelationshipDao(relationshipDaoConfig, this);
        characterItemDao = new CharacterItemDao(characterItemDaoConfig, this);
        workFandomDao = new WorkFandomDao(workFandomDaoConfig, this);
        workCharacterDao = new WorkCharacterDao(workCharacterDaoConfig, this);
        workRelationshipDao = new WorkRelationshipDao(workRelationshipDaoConfig, this);

        // Maps each entity class to its DAO so that AbstractDaoSession's generic insert, update,
        // delete and load calls can pick the right DAO from the entity's class.
        registerDao(WorkItem.class, workItemDao);
        registerDao(Chapter.class, chapterDao);
        registerDao(Fandom.class, fandomDao);
        registerDao(Relationship.class, relationshipDao);
        registerDao(CharacterItem.class, characterItemDao);
        registerDao(WorkFandom.class, workFandomDao);
        registerDao(WorkCharacter.class, workCharacterDao);
        registerDao(WorkRelationship.class, workRelationshipDao);
    }

    public WorkItemDao getWorkItemDao() {
        return workItemDao;
    }

    public ChapterDao getChapterDao() {
        return chapterDao;
    }

    public FandomDao getFandomDao() {
        return fandomDao;
    }

    public RelationshipDao getRelationshipDao() {
        return relationshipDao;
    }

    public CharacterItemDao getCharacterItemDao() {
        return characterItemDao;
    }

    public WorkFandomDao getWorkFandomDao() {
        return workFandomDao;
    }

    public WorkCharacterDao getWorkCharacterDao() {
        return workCharacterDao;
    }

    public WorkRelationshipDao getWorkRelationshipDao() {
        return workRelationshipDao;
    }
}
