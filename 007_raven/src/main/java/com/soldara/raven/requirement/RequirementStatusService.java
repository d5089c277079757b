package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;

/**
 * A service to calculate requirement status values.
 */
@RavenComponent
public interface RequirementStatusService {

    /**
     * Get the requirement status resulting from the combination of the given collection of test status.
     *
     * @param testStatus The Test Statuses that compute the requirement Status.
     * @return The overall requirement Status.
     */
    RequirementStatus statusOf(Iterable<RequirementStatusEntry> testStatus);

    /**
     * These operations are declared only here. Their behaviour is defined by the implementations.
     */
    RequirementStatus statusOfWithIssue(Iterable<RequirementStatusEntry> testStatus, Issue issue);

    RequirementStatus statusOfRun(final TestRun testRun);

    RequirementStatus statusOfRunWithIssue(final TestRun testRun, final Issue issue);

    /**
     * statusId is looked up by order number, not by ordinal.
     */
    RequirementStatus statusByOrder(final int statusId);

    /**
     * The requirement status the test run status with the given id stands for.
     */
    RequirementStatus toRequirementStatus(Integer testRunStatusId);

    void invalidate(long statusId);
}
