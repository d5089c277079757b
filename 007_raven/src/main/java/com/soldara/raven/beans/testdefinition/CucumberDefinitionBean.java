package com.soldara.raven.beans.testdefinition;

/**
 * Cucumber definition of a test entity. testVersionId is boxed and may be null; the primitive
 * entityId cannot be.
 */
public class CucumberDefinitionBean {
    private long entityId;
    private String type;
    private String value;
    private Integer testVersionId;

    public CucumberDefinitionBean(long entityId, String type, String value, Integer testVersionId) {
        this.entityId = entityId;
        this.type = type;
        this.value = value;
        this.testVersionId = testVersionId;
    }

    public long getEntityId() {
        return entityId;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
