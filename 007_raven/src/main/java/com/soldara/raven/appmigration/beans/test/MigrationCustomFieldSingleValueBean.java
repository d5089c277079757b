package com.soldara.raven.appmigration.beans.test;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A migrated custom field value holding one string.
 */
@DoNotObfuscate
public class MigrationCustomFieldSingleValueBean extends MigrationCustomFieldValueBean {

    /**
     * The value is kept as one string whatever the field type. A null value is not rejected.
     */
    @JsonProperty
    private final String value;

    public MigrationCustomFieldSingleValueBean(String fieldId, String value) {
        super(fieldId);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
