/*
 * Declares read-side operations on test runs for issues: status strings, status bars, lists of
 * TestRunEntryBean entries and CSV text. Several lookups come in pairs, a deprecated form with
 * only the issue and a form that also takes a TestRunEntryBeanBuilder, whose has methods select
 * the entry fields.
 */
package com.soldara.raven.export.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.export.beans.TestRunStatusWrapperBean;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;

import java.util.List;
import java.util.Set;

@RavenComponent
@SuppressWarnings({"java:S1820","java:S1133"})
public interface TestRunExportService
{
    boolean isRequirement(Issue issue);

    @Deprecated
    TestRunStatusWrapperBean getTestRunsFromTestExecution(Issue testExecution);

    TestRunStatusWrapperBean getTestRunsFromTestExecution(Issue testExecution, TestRunEntryBeanBuilder builder);

    ExecStatusBarBean getTestSetStatus(Issue testSet);

    String getTestRunStatus(Issue testKey);

    String getRequirementStatus(Issue requirement);

    ExecStatusBarBean getTestExecutionStatusBar(Issue testExecution);

    @Deprecated
    List<TestRunEntryBean> getTestRunEntries(Issue testRunIssue);

    // The builder form of getTestRunEntries. Passing TestRunEntryBeanBuilder.ALL makes every has
    // method return true.
    List<TestRunEntryBean> getTestRunEntries(Issue testExecution, TestRunEntryBeanBuilder builder);

    @Deprecated
    List<TestRunEntryBean> getTestRunsFromTest(Issue test);

    List<TestRunEntryBean> getTestRunsFromTest(Issue test, TestRunEntryBeanBuilder builder);

    @Deprecated
    List<TestRunEntryBean> exportTestRunIssueDefinition(Issue issueDefinition);

    List<TestRunEntryBean> exportTestRunIssueDefinition(Issue test, TestRunEntryBeanBuilder builder);

    // Turns an already built list of entries, together with the test issue, into one CSV string.
    String getCSVString(List<TestRunEntryBean> identifier, Issue test);

    List<TestRunEntryBean> getTestPlanTestTestsRuns(Set<Issue> testPlanTests, Issue testPlan);

    // Returns a single entry for one execution and test pair, rather than a list.
    TestRunEntryBean getTestRun(Issue testExecution, Issue test);
}
