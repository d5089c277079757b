package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.VersionScope;

/**
 * Tells whether tests and test sets count for the coverage of a requirement scope.
 */
@RavenComponent
public interface TestCoverageService {
    /**
     * Test-specific form of isIssueInScope.
     */
    boolean isTestInScope(Issue test, RequirementScope scope);

    /**
     * Takes any issue, not only a test.
     */
    boolean isIssueInScope(Issue issue, RequirementScope scope);

    /**
     * The test set has coverage in the version scope.
     */
    boolean isCovered(Issue testSet, VersionScope scope);
}
