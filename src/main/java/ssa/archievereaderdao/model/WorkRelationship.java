/*
 * Links one WorkItem and one Relationship by holding both primary keys, rworkId and
 * relationshipId, and loads each side lazily through the DaoSession. The session and this entity's
 * own DAO arrive through __setDaoSession. Until then, the lazy getters throw DaoException, as do
 * delete, refresh and update. Each getter caches its loaded object together with the key it was
 * loaded for, so changing a foreign key through a plain setter makes the next get reload.
 */
package ssa.archievereaderdao.model;

import org.greenrobot.greendao.DaoException;

public class WorkRelationship {
    private Long id;

    private Long rworkId;
    private Long relationshipId;

    private WorkItem workItem;
    private Relationship relationship;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient WorkRelationshipDao myDao;

    /**
     * Holds the key the cached workItem was loaded for. Null means nothing is cached, so while
     * rworkId is null, every getWorkItem call goes back to the session.
     */
    private transient Long workItem__resolvedKey;

    private transient Long relationship__resolvedKey;

    public WorkRelationship(Long id, Long rworkId, Long relationshipId) {
        this.id = id;
        this.rworkId = rworkId;
        this.relationshipId = relationshipId;
    }

    public WorkRelationship() {
    }

    public WorkRelationship(Long id) {
        this.id = id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears myDao as well, which detaches the entity from both the lazy loads
        // and the active calls below.
        myDao = daoSession != null ? daoSession.getWorkRelationshipDao() : null;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRworkId() {
        return this.rworkId;
    }

    public void setRworkId(Long rworkId) {
        this.rworkId = rworkId;
    }

    public Long getRelationshipId() {
        return this.relationshipId;
    }

    public void setRelationshipId(Long relationshipId) {
        this.relationshipId = relationshipId;
    }

    /** To-one relationship, resolved on first access. */
    public WorkItem getWorkItem() {
        // The key is read once, so the comparison, the load and the cache all use the same value.
        // The load runs outside the lock, so two threads can both load; the synchronized block
        // only keeps workItem and its resolved key consistent with each other.
        Long __key = this.rworkId;
        if (workItem__resolvedKey == null
                || !workItem__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WorkItem workItemNew = daoSession.getWorkItemDao().load(__key);
            synchronized (this) {
                this.workItem = workItemNew;
                workItem__resolvedKey = __key;
            }
        }
        return workItem;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setWorkItem(WorkItem workItem) {
        synchronized (this) {
            this.workItem = workItem;
            // Keeps the foreign key and the cache in step. Passing a WorkItem with id 7 sets both
            // rworkId and the resolved key to 7, so getWorkItem returns it without a load. A
            // WorkItem without an id, or null, sets both to null.
            rworkId = workItem == null ? null : workItem.getId();
            workItem__resolvedKey = rworkId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Relationship getRelationship() {
        // Works like getWorkItem, but keyed on relationshipId and loaded through the session's
        // RelationshipDao.
        Long __key = this.relationshipId;
        if (relationship__resolvedKey == null
                || !relationship__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Relationship relationshipNew = daoSession.getRelationshipDao()
                    .load(__key);
            synchronized (this) {
                this.relationship = relationshipNew;
                relationship__resolvedKey = __key;
            }
        }
        return relationship;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setRelationship(Relationship relationship) {
        synchronized (this) {
            this.relationship = relationship;
            // Follows the same rule as setWorkItem: relationshipId and the resolved key always
            // take the given object's id, or null.
            relationshipId = relationship == null ? null : relationship.getId();
            relationship__resolvedKey = relationshipId;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}. Entity must
     * attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity that was built with new and never
        // attached fails here, before any database call.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must
     * attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}. Entity must
     * attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
}
