package com.soldara.raven.rest.api.v2.dataset.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A parameter of a test run iteration with the value it had.
 */
@DoNotObfuscate
public class ParamMementoBeanRest {

    /**
     * Final fields and no no-argument constructor. Jackson writes this bean, but by its defaults
     * cannot build one from JSON.
     */
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String value;

    public ParamMementoBeanRest(String name, String value) {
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
