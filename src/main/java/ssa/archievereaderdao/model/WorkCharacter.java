package ssa.archievereaderdao.model;

import org.greenrobot.greendao.DaoException;

/**
 * Link row that joins one WorkItem (through cworkId) to one CharacterItem (through characterId).
 */
public class WorkCharacter {
    private Long id;

    private Long cworkId;
    private Long characterId;

    private WorkItem workItem;
    private CharacterItem characterItem;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Holds the characterId that characterItem was last loaded for. It is compared with the current
     * characterId to decide whether the cached object is stale.
     */
    private transient Long characterItem__resolvedKey;

    public WorkCharacter(Long id, Long cworkId, Long characterId) {
        this.id = id;
        this.cworkId = cworkId;
        this.characterId = characterId;
    }

    public WorkCharacter() {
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

    public Long getCworkId() {
        return this.cworkId;
    }

    public void setCworkId(Long cworkId) {
        this.cworkId = cworkId;
    }

    public Long getCharacterId() {
        return this.characterId;
    }

    public void setCharacterId(Long characterId) {
        this.characterId = characterId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setWorkItem(WorkItem workItem) {
        synchronized (this) {
            this.workItem = workItem;
            // Keeps the foreign key in step with the object.
            cworkId = workItem == null ? null : workItem.getId();
        }
    }

    /** To-one relationship, resolved on first access. */
    public CharacterItem getCharacterItem() {
        Long __key = this.characterId;
        if (characterItem__resolvedKey == null || !characterItem__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CharacterItem characterItemNew = daoSession.getCharacterItemDao().load(__key);
            synchronized (this) {
                this.characterItem = characterItemNew;
                characterItem__resolvedKey = __key;
            }
        }
        return characterItem;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setCharacterItem(CharacterItem characterItem) {
        synchronized (this) {
            this.characterItem = characterItem;
            // Keeps the foreign key in step with the object.
            characterId = characterItem == null ? null : characterItem.getId();
            characterItem__resolvedKey = characterId;
        }
    }
}
