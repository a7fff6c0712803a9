/*
 * Plain bean holding one FANDOM row (key, name and URL), which FandomDao writes and reads; unlike
 * CharacterItem and Relationship it is not Serializable.
 */
package ssa.archievereaderdao.model;

/**
 * A fandom tag; works link to it through WorkFandom rows.
 */
public class Fandom {
    /**
     * Null until inserted; FandomDao.updateKeyAfterInsert then sets it from the new row id.
     */
    private Long id;
    private String fandomName;
    private String fandomUrl;

    public Fandom() {
    }

    public Fandom(Long id, String fandomName, String fandomUrl) {
        this.id = id;
        this.fandomName = fandomName;
        this.fandomUrl = fandomUrl;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFandomName() {
        return this.fandomName;
    }

    public void setFandomName(String fandomName) {
        this.fandomName = fandomName;
    }

    public String getFandomUrl() {
        return this.fandomUrl;
    }

    public void setFandomUrl(String fandomUrl) {
        this.fandomUrl = fandomUrl;
    }
}
