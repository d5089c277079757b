package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import java.util.Collection;
import java.util.List;

/**
 * Validates the tests added to test plans.
 */
@RavenComponent
public interface TestPlanTestValidatorHelper {
    /**
     * Key-based form of canLinkTests.
     */
    boolean canLinkTestsByKey(Issue testPlan, Collection<String> testKeys);

    /**
     * Key-based form of isWithinLimit; the limit is getTestLimit.
     */
    boolean isWithinLimitByKeys(List<String> testKeys);

    /**
     * Checks the tests against the plan before linking.
     */
    boolean canLinkTests(Issue testPlan, List<Issue> tests);

    /**
     * Compares the number of tests with getTestLimit.
     */
    boolean isWithinLimit(List<Issue> tests);

    boolean isTestLinked(Long testPlanId, Long issueId);

    boolean hasRoomForTestLink(Issue testPlan);

    /**
     * Another key-based limit check beside isWithinLimitByKeys.
     */
    boolean fitsLimitForKeys(List<String> testKeys);

    /**
     * Problems found while collecting are added to errorMessages.
     */
    List<Issue> collectTests(Collection<Issue> issues, List<String> errorMessages);

    /**
     * Returns the tests that are not yet linked to the plan.
     */
    List<Issue> filterUnlinkedTests(Collection<Issue> tests, Issue testPlan);

    int getTestLimit();
}
