/*
 * Holds one named result within a test run, with its id, log text, rank, duration and int status
 * code. Jackson 1 and 2 fill it through the no-argument constructor and the annotated private
 * fields, and code creates it with the all-argument constructor.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestRunResultCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String log;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;

    /**
     * The duration is a long, with no unit conversion in this class. It stays 0 when absent from
     * the JSON.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long duration;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int status;

    public TestRunResultCMJ() {}

    /**
     * name and log are adjacent String parameters, as are rank and status as ints, so a swapped
     * pair compiles without error.
     */
    public TestRunResultCMJ(int id, String name, String log, int rank, long duration, int status) {
        this.id = id;
        this.name = name;
        this.log = log;
        this.rank = rank;
        this.duration = duration;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLog() {
        return log;
    }

    public int getRank() {
        return rank;
    }

    public long getDuration() {
        return duration;
    }

    public int getStatus() {
        return status;
    }
}
