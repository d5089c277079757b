package com.soldara.raven.appmigration.beans.test;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A migrated custom field value of a test step: the field id; the value is in the subclasses.
 */
@DoNotObfuscate
public abstract class MigrationCustomFieldValueBean {

    @JsonProperty
    private final String fieldId;

    /**
     * The constructor is protected, so only subclasses set the field id. Each subclass adds its
     * own value field.
     */
    protected MigrationCustomFieldValueBean(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
