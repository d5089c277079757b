package com.soldara.raven.reports.testexecution.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.testexecution.beans.TestExecutionReportBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the data of the test execution report
 */
@RavenComponent
public interface TestExecutionReportDataProvider {

  /**
   * One page of the report for the test executions matching the filters: the rows of
   * {@link #getReportBeans}, each with the paging of the whole result (a page size of -1: all)
   */
  Object getTestExecutions(List<String> projectKeys, String version, String testPlan, String environment,
                           String assignee, String statuses, String executionStatus, String contains,
                           int start, int pageSize) throws SearchException;

  /**
   * Same as {@link #getTestExecutions}, as report beans
   */
  List<TestExecutionReportBean> getReportBeans(List<String> projectKeys, String version, String testPlan,
                                               String environment, String assignee, String status,
                                               String resolution, String contains, int start, int pageSize)
      throws SearchException;

  /**
   * The test plans of each of the given test executions
   */
  Map<Issue, List<Issue>> getTestPlansByTestExecution(Set<Long> testExecutionIds);

  /**
   * One page of the report for the given test executions (the keys of the map), out of total: the
   * rows of {@link #getReportBeansFromTests} for the tests of those test executions
   */
  Object buildReport(Map<Issue, List<Issue>> testPlansByTestExecution, int start, int pageSize, int total);

  /**
   * The tests of each of the given test executions
   */
  Map<Issue, List<Issue>> getTestsByIssueIds(Set<Long> testExecutionIds);

  /**
   * Report beans for the given test executions (with their tests), out of total
   */
  List<TestExecutionReportBean> getReportBeansFromTests(Map<Issue, List<Issue>> testsByTestExecution, int start,
                                                        int pageSize, int total);
}
