package com.soldara.raven.beans.customfields;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/** Written with its kind's name (registered by RavenCustomFieldUtil), so that a kept value is read back as its kind. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CustomFieldValueBean {
    private int entityId;
    private CustomFieldBean customField;

    /**
     * Subclass constructors pass the field definition here; it is stored by reference.
     */
    public CustomFieldValueBean(int entityId, CustomFieldBean customField) {
        this.entityId = entityId;
        this.customField = customField;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public CustomFieldBean getCustomField() {
        return customField;
    }

    public abstract Object getValue();

    /**
     * Each kind decides what counts as empty. The data kind treats whitespace-only text as empty.
     */
    public abstract boolean fieldValueIsEmpty();

    /**
     * Returns a new value bean. DataCustomFieldValueBean shares the same CustomFieldBean instance
     * rather than copying it.
     */
    public abstract CustomFieldValueBean deepClone();
}
