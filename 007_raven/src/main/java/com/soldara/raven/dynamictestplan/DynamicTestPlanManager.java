package com.soldara.raven.dynamictestplan;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Stored filters of dynamic test plans.
 */
@RavenComponent
public interface DynamicTestPlanManager {

    /** The filter entry of the test plan; empty for a static plan. */
    Optional<DynamicTestPlanEntry> findByTestPlanId(long testPlanId);

    /** The JQL of the saved filter with the given id; empty when there is no such filter. */
    Optional<String> findFilterJql(String filterId);

    /**
     * Stores the type and filter of a test plan made by cloning another one, as they were on the
     * original, without checking the filter.
     */
    void upsertClonedTestPlan(Issue testPlan, TestPlanType type, Long filterId);
}
