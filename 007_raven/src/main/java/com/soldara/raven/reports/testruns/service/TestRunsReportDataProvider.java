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
   * One page of the report (a data table) for the test runs matching the filters
   */
  Object getTestRunsReport(List<String> projectKeys, String testPlan, String fixVersion, String revision,
                           String testContains, String testExecutionContains, String testRunAssignee,
                           String testRunStatus, String testPriority, String testComponent, String testEnvironment,
                           String executedBy, int start, int pageSize, boolean showCustomFields,
                           boolean showIterationsProgress) throws SearchException;

  /**
   * One page of the report (a data table) for the test runs of the saved filter's issues
   */
  Object getTestRunsReportFromSavedFilter(Long projectId, String savedFilter, int start, int pageSize,
                                          boolean showCustomFields, boolean showIterationsProgress)
      throws SearchException;

  /**
   * The report rows for the test runs matching the filters
   */
  List<TestRunsReportBean> fetchFromFilters(List<String> projectKeys, String testPlan, String fixVersion,
                                            String revision, String testContains, String testExecutionContains,
                                            String testRunAssignee, String testRunStatus, String testPriority,
                                            String testComponent, String testEnvironment, String executedBy,
                                            int start, int pageSize, boolean showCustomFields,
                                            boolean showIterationsProgress) throws SearchException;

  /**
   * The report rows for the test runs of the saved filter's issues
   */
  List<TestRunsReportBean> fetchFromSavedFilter(Long projectId, String savedFilter, int start, int pageSize,
                                                boolean showCustomFields, boolean showIterationsProgress)
      throws SearchException;
}
