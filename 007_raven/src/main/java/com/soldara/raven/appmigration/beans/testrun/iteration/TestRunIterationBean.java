/*
 * Immutable JSON payload for one iteration of a test run: its id, its position given by order, the
 * owning test run, the status its steps default to, the step count, the parameters, the overall
 * status and the related test execution and test issue ids. parameterList is the only collection
 * and is wrapped read-only at construction.
 */
package com.soldara.raven.appmigration.beans.testrun.iteration;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class TestRunIterationBean {

    @JsonProperty
    private final String id;
    @JsonProperty
    private final int order;
    @JsonProperty
    private final String testRunId;
    @JsonProperty
    private final String defaultStepStatus;
    /**
     * Stored exactly as given; nothing here checks it against an actual list of steps or keeps it
     * non-negative.
     */
    @JsonProperty
    private final int numberOfSteps;
    @JsonProperty
    private final List<IterationParameterBean> parameterList;
    @JsonProperty
    private final String status;
    @JsonProperty
    private final String testExecIssueId;
    @JsonProperty
    private final String testIssueId;

    public TestRunIterationBean(final String id, final int order, final String testRunId, final String defaultStepStatus,
                                final int numberOfSteps, final List<IterationParameterBean> parameterList, final String status,
                                final String testExecIssueId, final String testIssueId) {
        this.id = id;
        this.order = order;
        this.testRunId = testRunId;
        this.defaultStepStatus = defaultStepStatus;
        this.numberOfSteps = numberOfSteps;
        // A read-only view of the caller's list, not a copy. Passing null throws
        // NullPointerException, so an iteration without parameters needs an empty list.
        this.parameterList = Collections.unmodifiableList(parameterList);
        this.status = status;
        this.testExecIssueId = testExecIssueId;
        this.testIssueId = testIssueId;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public String getDefaultStepStatus() {
        return defaultStepStatus;
    }

    public int getNumberOfSteps() {
        return numberOfSteps;
    }

    public List<IterationParameterBean> getParameterList() {
        return parameterList;
    }

    public String getStatus() {
        return status;
    }

    public String getTestExecIssueId() {
        return testExecIssueId;
    }

    public String getTestIssueId() {
        return testIssueId;
    }
}
