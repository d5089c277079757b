package com.soldara.raven.datatable;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issue.view.requirement.TestCoverageBean;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.List;

/**
 * The rows of the test coverage table of a requirement: its tests with their status in the scope
 * and the values of the user's coverage columns.
 */
@RavenComponent
public interface TestCoverageDataSetService {

    /**
     * All rows matching the options (no paging), keeping only the given statuses (comma separated
     * status names) when there are some.
     */
    List<TestCoverageBean> getTestCoverage(ApplicationUser user, DataTableOptions options, Issue requirement,
                                           RequirementScope<?> scope, String selectedStatuses);

    /**
     * The page of the rows of the requirement's tests, directly linked or through its Test Sets,
     * narrowed by the JQL filter when one is given.
     */
    DataTableResult<TestCoverageBean> getTestCoverageDataSet(ApplicationUser user, Issue requirement,
                                                             DataTableOptions options, String search,
                                                             RequirementScope<?> scope);

    /**
     * As getTestCoverageDataSet, with the tests of the sub-requirements as well.
     */
    DataTableResult<TestCoverageBean> getTestSetCoverageDataSet(ApplicationUser user, Issue requirement,
                                                                DataTableOptions options, String search,
                                                                RequirementScope<?> scope);
}
