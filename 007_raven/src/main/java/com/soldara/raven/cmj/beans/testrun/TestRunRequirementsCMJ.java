/*
 * Pairs a requirement, identified by a long id and a string key, with an int status code for a
 * test run. Jackson 1 and 2 fill it through the no-argument constructor and the annotated fields,
 * and code uses the three-argument constructor.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestRunRequirementsCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int status;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long requirementId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String requirementKey;

    public TestRunRequirementsCMJ(){ }

    public TestRunRequirementsCMJ(int status, long requirementId, String requirementKey) {
        this.status = status;
        this.requirementId = requirementId;
        this.requirementKey = requirementKey;
    }

    public int getStatus() {
        return status;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public String getRequirementKey() {
        return requirementKey;
    }
}
