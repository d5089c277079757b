package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.List;

/**
 * The statuses test runs give to requirements.
 */
@RavenComponent
public interface TestRunRequirementStatusService {
    /**
     * Gives every result of the run, where getRequirementResult gives only the one for a single
     * requirement.
     */
    List<TestRunRequirement> getRequirementResults(TestRun testRun);

    /**
     * Null when the run gives no status to the requirement.
     */
    TestRunRequirement getRequirementResult(TestRun testRun, Issue requirement);

    /**
     * Sets the status the run gives to the requirement, creating the result if needed.
     */
    TestRunRequirement updateRequirementResult(TestRun testRun, Issue requirement, RequirementStatus status);

    /**
     * Deletes the results of every run for the requirement.
     */
    void deleteRequirementResults(Issue requirement);

    /**
     * Run at start-up: makes the stored results usable by this version.
     */
    void initStatuses();
}
