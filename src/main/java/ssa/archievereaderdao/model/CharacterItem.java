/*
 * Plain bean holding one CHARACTER_ITEM row (key, name and URL), which CharacterItemDao writes and
 * reads.
 */
package ssa.archievereaderdao.model;

import java.io.Serializable;

/**
 * A character tag; works link to it through WorkCharacter rows. It also travels inside the
 * Serializable object.WorkItem, hence Serializable.
 */
public class CharacterItem implements Serializable {
    /**
     * The fixed value lets serialized instances be read back after recompiling; changing it makes
     * older serialized copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until the row is inserted; CharacterItemDao.updateKeyAfterInsert then fills it from the
     * new row id.
     */
    private Long id;
    private String characterItemName;
    private String characterItemUrl;

    public CharacterItem() {
    }

    public CharacterItem(Long id, String characterItemName, String characterItemUrl) {
        this.id = id;
        this.characterItemName = characterItemName;
        this.characterItemUrl = characterItemUrl;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCharacterItemName() {
        return this.characterItemName;
    }

    public void setCharacterItemName(String characterItemName) {
        this.characterItemName = characterItemName;
    }

    public String getCharacterItemUrl() {
        return this.characterItemUrl;
    }

    public void setCharacterItemUrl(String characterItemUrl) {
        this.characterItemUrl = characterItemUrl;
    }
}
