/*
 * Immutable JSON payload that links one executed step to its iteration, test run, test execution
 * issue and test issue by string ids. Jackson writes the five fields directly because each one
 * carries @JsonProperty, and the getters return what the constructor received.
 */
package com.soldara.raven.appmigration.beans.testrun.iteration;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class IterationStepBean {

    @JsonProperty
    private final String iterationId;
    @JsonProperty
    private final StepBean step;
    @JsonProperty
    private final String testExecIssueId;
    @JsonProperty
    private final String testIssueId;
    @JsonProperty
    private final String testRunId;

    public IterationStepBean(final String iterationId, final StepBean step, final String testExecIssueId, final String testIssueId, final String testRunId) {
        this.iterationId = iterationId;
        this.step = step;
        this.testExecIssueId = testExecIssueId;
        this.testIssueId = testIssueId;
        this.testRunId = testRunId;
    }

    public String getIterationId() {
        return iterationId;
    }

    public StepBean getStep() {
        return step;
    }

    public String getTestExecIssueId() {
        return testExecIssueId;
    }

    public String getTestIssueId() {
        return testIssueId;
    }

    public String getTestRunId() {
        return testRunId;
    }
}
