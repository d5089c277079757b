package com.soldara.raven.beans.testdefinition;

/**
 * Generic definition text of a test entity. testVersionId may be null, unlike the primitive
 * entityId.
 */
public class GenericDefinitionBean {
    private long entityId;
    private String value;
    private Integer testVersionId;

    public GenericDefinitionBean(long entityId, String value, Integer testVersionId) {
        this.entityId = entityId;
        this.value = value;
        this.testVersionId = testVersionId;
    }

    public long getEntityId() {
        return entityId;
    }

    public String getValue() {
        return value;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
