package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A parameter value passed to a called test by a call step.
 */
@DoNotObfuscate
public class MigrationCallStepParameterBean {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String value;

    /**
     * The name and value are stored as given. A null value or a repeated name is not rejected
     * here.
     */
    public MigrationCallStepParameterBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
