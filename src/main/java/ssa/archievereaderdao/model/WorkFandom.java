package ssa.archievereaderdao.model;

import org.greenrobot.greendao.DaoException;

/**
 * Link row that joins one WorkItem (through fworkId) to one Fandom (through ffandomId).
 */
public class WorkFandom {
    private Long id;

    private Long fworkId;
    private Long ffandomId;

    private WorkItem workItem;
    private Fandom fandom;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Holds the ffandomId that fandom was last loaded for. It is compared with the current
     * ffandomId to decide whether the cached object is stale.
     */
    private transient Long fandom__resolvedKey;

    public WorkFandom(Long id, Long fworkId, Long ffandomId) {
        this.id = id;
        this.fworkId = fworkId;
        this.ffandomId = ffandomId;
    }

    public WorkFandom() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFworkId() {
        return this.fworkId;
    }

    public void setFworkId(Long fworkId) {
        this.fworkId = fworkId;
    }

    public Long getFfandomId() {
        return this.ffandomId;
    }

    public void setFfandomId(Long ffandomId) {
        this.ffandomId = ffandomId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setWorkItem(WorkItem workItem) {
        synchronized (this) {
            this.workItem = workItem;
            // Keeps the foreign key in step with the object.
            fworkId = workItem == null ? null : workItem.getId();
        }
    }

    /** To-one relationship, resolved on first access. */
    public Fandom getFandom() {
        Long __key = this.ffandomId;
        if (fandom__resolvedKey == null || !fandom__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Fandom fandomNew = daoSession.getFandomDao().load(__key);
            synchronized (this) {
                this.fandom = fandomNew;
                fandom__resolvedKey = __key;
            }
        }
        return fandom;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setFandom(Fandom fandom) {
        synchronized (this) {
            this.fandom = fandom;
            // Keeps the foreign key in step with the object.
            ffandomId = fandom == null ? null : fandom.getId();
            fandom__resolvedKey = ffandomId;
        }
    }
}
