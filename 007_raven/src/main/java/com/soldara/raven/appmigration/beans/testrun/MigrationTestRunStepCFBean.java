package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Header of a migrated test step custom field value: field id, name and type name.
 */
@DoNotObfuscate
public abstract class MigrationTestRunStepCFBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String type;

    /**
     * Unlike MigrationTestRunCFBean, this header has no required flag and a plain name.
     */
    protected MigrationTestRunStepCFBean(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
