package com.soldara.raven.dynamictestplan;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;

/**
 * Dynamic test plans: test plans whose tests are the tests found by a saved filter. Their links to tests
 * are kept in step with the filter's results.
 */
@RavenComponent
public interface DynamicTestPlanService {

    /** True when the test plan takes its tests from a filter. */
    boolean isDynamicTestPlan(long testPlanId);

    /** True when a saved filter with the id exists, whoever may see it. */
    boolean filterExists(long filterId);

    /** True when the current user may see the saved filter. */
    boolean isFilterAccessible(Long filterId);

    /** True for a static test plan, and for a dynamic one whose filter the current user may see. */
    boolean isFilterAccessible(Issue testPlan);

    /** Like {@link #isFilterAccessible(Issue)}, for the test plan with the id. */
    boolean hasFilterAccess(long testPlanId);

    /** True when the filter finds more tests than a test plan may hold. */
    boolean exceedsMaxTests(long filterId);

    /** True when the test plan holds as many tests as a test plan may hold. */
    boolean isTestsLimitReached(long testPlanId);

    /** Links a dynamic test plan to the tests its filter finds now, and unlinks the others. */
    void refreshTests(long testPlanId);

    /** Like {@link #refreshTests(long)}, when the last refresh is older than the given milliseconds. */
    void refreshTests(long testPlanId, long minIntervalMillis);

    /**
     * Sets the type of the test plan ({@link TestPlanType} name) and, for a dynamic one, its filter, then
     * refreshes its tests.
     */
    ServiceResultBean<Boolean> upsertFilter(long testPlanId, String testPlanType, Long filterId);

    /** Removes the filter of the test plan, making it static. */
    void deleteTestPlanTestsFilter(long testPlanId);
}
