package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The new status of one iteration of a data-driven test run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class IterationStatusBean {

    /**
     * A missing id reads as 0, since the field is a primitive int. A missing status stays null.
     */
    @JsonProperty
    private int id;
    @JsonProperty
    private String status;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
