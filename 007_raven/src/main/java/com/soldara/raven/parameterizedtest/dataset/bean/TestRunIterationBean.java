package com.soldara.raven.parameterizedtest.dataset.bean;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One stored iteration of a data-driven test run: its id, rank (0 for the first), status id and the
 * parameter values recorded for it.
 */
@DoNotObfuscate
public class TestRunIterationBean {

    @JsonProperty
    private final long id;

    @JsonProperty
    private final int rank;

    @JsonProperty
    private final int status;

    /**
     * Serialized under the field name, so renaming these fields changes the JSON.
     */
    @JsonProperty
    private final List<DatasetParameter> paramMementos;

    public TestRunIterationBean(long id, int rank, int status, List<DatasetParameter> paramMementos) {
        this.id = id;
        this.rank = rank;
        this.status = status;
        // The bean holds its own copy, and a null list throws. The getter returns that copy
        // itself.
        this.paramMementos = new ArrayList<>(paramMementos);
    }

    public long getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    public List<DatasetParameter> getParamMementos() {
        return paramMementos;
    }
}
