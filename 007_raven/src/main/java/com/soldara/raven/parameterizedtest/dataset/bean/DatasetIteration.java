package com.soldara.raven.parameterizedtest.dataset.bean;

import com.soldara.raven.statuses.TestRunStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * One iteration of a data-driven test run: its status and the parameter values it runs with.
 */
public class DatasetIteration {

    private final long id;
    /**
     * The parent run; the iteration's status is its own, apart from the run's.
     */
    private final long testRunId;
    private final TestRunStatus status;
    private final List<DatasetParameter> parameters;

    public DatasetIteration(long id, long testRunId, TestRunStatus status, List<DatasetParameter> parameters) {
        this.id = id;
        this.testRunId = testRunId;
        this.status = status;
        // Copied; getParameters and getParameterValues both return this same list.
        this.parameters = new ArrayList<>(parameters);
    }

    /** The id of the stored iteration; 0 for an iteration not stored yet. */
    public long getId() {
        return id;
    }

    public long getIterationId() {
        return id;
    }

    public long getTestRunId() {
        return testRunId;
    }

    public TestRunStatus getStatus() {
        return status;
    }

    public List<DatasetParameter> getParameters() {
        return parameters;
    }

    public List<DatasetParameter> getParameterValues() {
        return parameters;
    }
}
