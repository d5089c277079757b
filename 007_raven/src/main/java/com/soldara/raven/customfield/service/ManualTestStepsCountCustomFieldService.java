package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Keeps the manual test steps count custom field of tests.
 */
@RavenComponent
public interface ManualTestStepsCountCustomFieldService {

    /**
     * The number of manual steps of the test, which is the value the count field holds.
     */
    long countTestSteps(Issue testIssue);

    void updateTestStepsCount(Issue testIssue);
}
