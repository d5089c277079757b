/*
 * Carries one test step's result within a test run as a plain data object that both Jackson 1 and
 * Jackson 2 map to and from JSON through the paired annotations on each field. The no-argument
 * constructor lets either mapper create an empty instance and fill the public fields. The full
 * constructor serves code that builds a result directly, and the getters only read.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestStepResultCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public int testRunId;

    /**
     * Boxed so the step id can be absent: unlike the int ids, it can hold null instead of
     * defaulting to zero.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public Integer testStepId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public int testStepMementoId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public int status;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public String comment;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public String actualResult;

    /**
     * Also boxed, so a result without an iteration keeps null here instead of 0.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    public Long iterationId;

    public TestStepResultCMJ() {
    }

    public TestStepResultCMJ(int id, int testRunId, Integer testStepId, int testStepMementoId, int status, String comment, String actualResult, Long iterationId) {
        this.id = id;
        this.testRunId = testRunId;
        this.testStepId = testStepId;
        this.testStepMementoId = testStepMementoId;
        this.status = status;
        this.comment = comment;
        this.actualResult = actualResult;
        this.iterationId = iterationId;
    }

    public int getId() {
        return id;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public Integer getTestStepId() {
        return testStepId;
    }

    public int getTestStepMementoId() {
        return testStepMementoId;
    }

    public int getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public String getActualResult() {
        return actualResult;
    }

    public Long getIterationId() {
        return iterationId;
    }
}
