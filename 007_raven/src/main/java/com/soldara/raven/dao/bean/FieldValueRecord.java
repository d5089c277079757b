package com.soldara.raven.dao.bean;

/**
 * One stored value of a custom field on an entity (a test step or a test run): the text of a data
 * field, or the chosen option of an option field.
 */
public class FieldValueRecord {

    private final int entityId;
    private final Integer optionId;
    private final String value;

    /**
     * The readers in CustomFieldDAOImpl set exactly one of optionId and value and leave the other
     * null.
     */
    public FieldValueRecord(int entityId, Integer optionId, String value) {
        this.entityId = entityId;
        this.optionId = optionId;
        this.value = value;
    }

    public int getEntityId() {
        return entityId;
    }

    public Integer getOptionId() {
        return optionId;
    }

    public String getValue() {
        return value;
    }
}
