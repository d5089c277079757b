package com.soldara.raven.repository.dynamictestplan;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestPlanFilter;

import java.util.List;
import java.util.Optional;

/**
 * The saved filter that selects the tests of each dynamic test plan.
 */
@RavenComponent
public interface TestPlanFilterRepository {

    /**
     * Creates a record without checking for an existing one for the issue; saveFilter is the way
     * to set a plan's filter without adding a second record.
     */
    TestPlanFilter create(Long issueId, Long filterId, Long lastModified);

    /**
     * Empty when the test plan has no filter record.
     */
    Optional<TestPlanFilter> findByIssueId(long issueId);

    /**
     * Sets the filter of the test plan, creating its record when it has none.
     */
    TestPlanFilter saveFilter(long filterId, long testPlanIssueId);

    /**
     * Removes the filter record of the test plan, if any.
     */
    void deleteByIssueId(long issueId);

    /**
     * The filter records of all test plans.
     */
    List<TestPlanFilter> findAll();
}
