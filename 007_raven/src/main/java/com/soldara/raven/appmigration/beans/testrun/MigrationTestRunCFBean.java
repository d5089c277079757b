package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Header of a migrated test run custom field value: field id, untranslated name, type name and required flag.
 */
@DoNotObfuscate
public abstract class MigrationTestRunCFBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String untranslatedName;

    /**
     * The type is a plain type name string, unlike the CustomFieldType2 used by the settings
     * beans.
     */
    @JsonProperty
    private final String type;

    @JsonProperty
    private final boolean required;

    /**
     * The constructor is protected, so subclasses supply the value. This header is shared by all
     * of them.
     */
    protected MigrationTestRunCFBean(String id, String untranslatedName, String type, boolean required) {
        this.id = id;
        this.untranslatedName = untranslatedName;
        this.type = type;
        this.required = required;
    }

    public String getId() {
        return id;
    }

    public String getUntranslatedName() {
        return untranslatedName;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }
}
