/*
 * Plain bean holding one RELATIONSHIP row (key, name and URL), which RelationshipDao writes and
 * reads.
 */
package ssa.archievereaderdao.model;

import java.io.Serializable;

/**
 * A relationship tag; works link to it through WorkRelationship rows. It also travels inside the
 * Serializable object.WorkItem, hence Serializable.
 */
public class Relationship implements Serializable {
    /**
     * A fixed value keeps serialized copies readable after recompiling; changing it makes
     * previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until the row is inserted; RelationshipDao.updateKeyAfterInsert then fills it from the
     * new row id.
     */
    private Long id;
    private String relationshipName;
    private String relationshipUrl;

    public Relationship() {
    }

    public Relationship(Long id, String relationshipName, String relationshipUrl) {
        this.id = id;
        this.relationshipName = relationshipName;
        this.relationshipUrl = relationshipUrl;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRelationshipName() {
        return this.relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public String getRelationshipUrl() {
        return this.relationshipUrl;
    }

    public void setRelationshipUrl(String relationshipUrl) {
        this.relationshipUrl = relationshipUrl;
    }
}
