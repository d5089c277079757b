package com.soldara.raven.appmigration.beans.test;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A migrated custom field value holding the selected options.
 */
@DoNotObfuscate
public class MigrationCustomFieldListValueBean extends MigrationCustomFieldValueBean {

    /**
     * The selected options keep the list's order. The list is stored without a copy.
     */
    @JsonProperty
    private final List<String> value;

    public MigrationCustomFieldListValueBean(String fieldId, List<String> value) {
        super(fieldId);
        this.value = value;
    }

    public List<String> getValue() {
        return value;
    }
}
