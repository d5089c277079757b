package com.soldara.raven.jqlfunc.helper;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Set;

/**
 * Finds the Test Sets related to a group of tests, and the tests reached by a saved filter.
 */
@RavenComponent
public interface TestSetHelper {

    /**
     * Test Sets that hold at least one of the given tests.
     */
    Set<Long> findTestSetIdsForTests(List<Long> testIds);

    /**
     * Test Sets whose tests are all among the given tests.
     */
    Set<Long> findFullyContainedTestSets(List<Long> testIds);

    /**
     * Tests of the executions and plans found by the saved filter, as the given user sees them.
     */
    Set<Long> findTestSetIdsForFilter(ApplicationUser user, long filterId);
}
