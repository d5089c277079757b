/*
 * Records the outcome of one example row in a test run. It holds the row text, rank, status code,
 * duration, table index, the linked result id and the list of per-step entries. Jackson 1 and 2
 * fill it through the no-argument constructor and the annotated fields, code uses the all-argument
 * constructor, and only getters are exposed.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class TestRunExamplesCMJ {

    /**
     * testRunResultId is an Integer rather than an int, so a row with no linked result can hold
     * null. Unboxing it into an int without a check throws a NullPointerException.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer testRunResultId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testExampleRow;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int status;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long duration;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int tableIndex;

    /**
     * The steps list is stored without copying. It is null when absent from the JSON or when
     * passed as null.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestExampleStepCMJ> steps;

    public TestRunExamplesCMJ(){ }

    public TestRunExamplesCMJ(Integer testRunResultId, String testExampleRow, int rank, int status, long duration,
                              int tableIndex, List<TestExampleStepCMJ> steps) {
        this.testRunResultId = testRunResultId;
        this.testExampleRow = testExampleRow;
        this.rank = rank;
        this.status = status;
        this.duration = duration;
        this.tableIndex = tableIndex;
        this.steps = steps;
    }

    public Integer getTestRunResultId() {
        return testRunResultId;
    }

    public String getTestExampleRow() {
        return testExampleRow;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public List<TestExampleStepCMJ> getSteps() {
        return steps;
    }
}
