package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

/**
 * A parameter value a test run iteration was run with.
 */
@DoNotObfuscate
public class ParametersCMJ {

    /**
     * Annotated for both Jackson versions, so either mapper can fill these fields, which have no
     * setters.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String value;

    /**
     * For the JSON mappers.
     */
    public ParametersCMJ() {}

    public ParametersCMJ(String name, String value) {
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
