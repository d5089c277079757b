package com.soldara.raven.beans.customfields;

/**
 * New custom field value for the entity with entityId.
 */
public class UpdateValueBean {
    private int entityId;
    private CustomFieldValueBean value;

    public UpdateValueBean(int entityId, CustomFieldValueBean value) {
        this.entityId = entityId;
        this.value = value;
    }

    public int getEntityId() {
        return entityId;
    }

    public CustomFieldValueBean getValue() {
        return value;
    }
}
