package com.soldara.raven.appmigration.beans.testexec;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A fix version of a migrated test execution.
 */
@DoNotObfuscate
public class MigrationFixVersionBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    /**
     * The id and name are kept as strings. Nothing here checks that they belong to the same
     * version.
     */
    public MigrationFixVersionBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
