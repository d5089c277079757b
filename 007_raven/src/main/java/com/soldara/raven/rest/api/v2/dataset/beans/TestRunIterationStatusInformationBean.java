package com.soldara.raven.rest.api.v2.dataset.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An iteration of a data-driven test run: its id, status and parameter values.
 */
@DoNotObfuscate
public class TestRunIterationStatusInformationBean {

    /**
     * An int id, matching what IterationStatusBean reads for the same iteration.
     */
    @JsonProperty
    private final int id;
    @JsonProperty
    private final String status;
    @JsonProperty
    private final List<ParamMementoBeanRest> parameters;

    /**
     * Fields are set only here. The parameter list is kept as passed, in its given order.
     */
    public TestRunIterationStatusInformationBean(int id, String status, List<ParamMementoBeanRest> parameters) {
        this.id = id;
        this.status = status;
        this.parameters = parameters;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public List<ParamMementoBeanRest> getParameters() {
        return parameters;
    }
}
