package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRunRequirement;

import java.util.List;

/**
 * The status of each requirement in a test run.
 */
@RavenComponent
public interface TestRunRequirementRepository {

    /**
     * The status stored for requirements whose status must be calculated again.
     */
    int RECALCULATE_STATUS = -1;

    TestRunRequirement create(int testRunId, long requirementIssueId, int status);

    List<TestRunRequirement> getByTestRunId(int testRunId);

    /**
     * Sets every requirement of the run to RECALCULATE_STATUS so its status is worked out again.
     */
    void markForRecalculation(int testRunId);

    /**
     * Same as markForRecalculation, for several runs at once.
     */
    void markAllForRecalculation(Integer[] testRunIds);
}
