package com.soldara.raven.appmigration.beans.testrun.iteration;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A parameter value of a migrated test run iteration.
 */
@DoNotObfuscate
public class IterationParameterBean {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String value;

    /**
     * The name and value are kept as strings. Null values and repeated names are not rejected
     * here.
     */
    public IterationParameterBean(String name, String value) {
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
