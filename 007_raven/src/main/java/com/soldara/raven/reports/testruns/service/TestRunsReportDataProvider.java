package com.soldara.raven.reports.testruns.service;

import com.atlassian.jira.issue.search.SearchException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.testruns.beans.TestRunsReportBean;

import java.util.List;

/**
 * Builds the data of the test runs report
 */
@RavenComponent
public interface TestRunsReportDataProvider {

  /**
   * One page of the report for the test runs matching the filters: the rows of
   * {@link #fetchFromFilters}, each with the paging of the whole result (a page size of -1: all)
   */
  Object getTestRunsReport(List<String> projectKeys, String testPlan, String fixVersion, String revision,
                           String testContains, String testExecutionContains, String testRunAssignee,
                           String testRunStatus, String testPriority, String testComponent, String testEnvironment,
                           String executedBy, int start, int pageSize, boolean showCustomFields,
                           boolean showIterationsProgress) throws SearchException;

  /**
   * One page of the report for the test runs of the saved filter's issues: the rows of
   * {@link #fetchFromSavedFilter}
   */
  Object getTestRunsReportFromSavedFilter(Long projectId, String savedFilter, int start, int pageSize,
                                          boolean showCustomFields, boolean showIterationsProgress)
      throws SearchException;

  /**
   * The report rows for the unarchived test runs matching the filters, newest run first; the filters
   * are names (test plan key, fix version, revision, user names, status, priority, component,
   * environment) and text searched in the test's and test execution's key or summary; a blank filter
   * means no restriction
   *
   * @throws java.util.NoSuchElementException when there is no test run status of that name
   * @throws com.soldara.raven.exception.InvalidTestRunException when the test or test execution of a
   *                                                           run does not exist
   */
  List<TestRunsReportBean> fetchFromFilters(List<String> projectKeys, String testPlan, String fixVersion,
                                            String revision, String testContains, String testExecutionContains,
                                            String testRunAssignee, String testRunStatus, String testPriority,
                                            String testComponent, String testEnvironment, String executedBy,
                                            int start, int pageSize, boolean showCustomFields,
                                            boolean showIterationsProgress) throws SearchException;

  /**
   * The report rows for the unarchived test runs of the saved filter's tests and test executions
   * (within the project unless the report is cross-project), newest run first
   *
   * @throws com.soldara.raven.exception.InvalidTestRunException when the test or test execution of a
   *                                                           run does not exist
   */
  List<TestRunsReportBean> fetchFromSavedFilter(Long projectId, String savedFilter, int start, int pageSize,
                                                boolean showCustomFields, boolean showIterationsProgress)
      throws SearchException;
}
