/*
 * Holds one iteration within a test run: a long id, its rank, an int status code and a list of
 * parameters. Jackson 1 and 2 fill it through the no-argument constructor, while code sets
 * everything at once through the all-argument constructor.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class TestRunIterationCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int status;

    /**
     * The parameters list is kept as given, with no copy, so it stays null if it was never
     * supplied.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<ParametersCMJ> parameters;

    public TestRunIterationCMJ() {}

    public TestRunIterationCMJ(long id, int rank, int status, List<ParametersCMJ> parameters) {
        this.id = id;
        this.rank = rank;
        this.status = status;
        this.parameters = parameters;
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

    public List<ParametersCMJ> getParameters() {
        return parameters;
    }
}
