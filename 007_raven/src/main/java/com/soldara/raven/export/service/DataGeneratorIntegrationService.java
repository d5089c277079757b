/*
 * Declares operations that write test data: test plan links and filters, creating and initialising
 * test runs, updating run, iteration, step and example statuses, and creating custom fields and
 * datasets. It also declares recalculation of test and requirement statuses.
 */
package com.soldara.raven.export.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

@RavenComponent
@SuppressWarnings({"java:S1820"})
public interface DataGeneratorIntegrationService
{
    Set<Integer> getTestPlanTestLinks(long testPlanId);

    // JqlParseException is checked, so every caller must handle a jql string that does not parse.
    // The returned long has the same type as the filterId that applyTestPlanFilter takes.
    long createFilter(String testPlanName, String jql, ApplicationUser user) throws JqlParseException;

    void applyTestPlanFilter(long testPlanId, long filterId);

    void refreshTestPlanTests(long testPlanId);

    // Returns Integer ids, the same int type taken by initTestRun, updateTestRunStatus and the
    // step status updates.
    Set<Integer> createTestRuns(String testExecutionKey, List<String> testKeys);

    void initTestRun(int testRunId);

    List<String> getAllCustomTestRunStatuses();

    List<String> getAllCustomTestStepStatuses();

    Map<Long, Integer> getIterationsCount(Set<Integer> testRunIds);

    // Both dates are @Nullable, so a caller may leave either the start or the finish time unset.
    void updateTestRunStatus(int testRunId, String statusData, @Nullable Date startedOn, @Nullable Date finishedOn);

    void updateIterationStatuses(int testRunItrId, List<String> statuses);

    void updateStepResultStatuses(int testRunId, List<String> statuses);

    void updateCucumberExampleResultStatuses(int testRunId, List<String> paramStatuses);

    void createTestRunCustomField(long projectId, String name, long typeId, String description,
                                  List<String> parentFields, List<String> validValues
    );

    // Unlike the test run variant, takes no list of valid values.
    void createTestStepCustomField(long projectId, String name, long typeId, String description,
                                   List<String> parentFields
    );

    void updateTestRunCustomFieldValue(int testRunId, Map<String, Object> paramValues);

    // Columns and rows are both given as maps from a String to a list of String values.
    void createDataset(long projectId, String name, Map<String, List<String>> columns,
                       Map<String, List<String>> rows
    );

    void calculateTestRunStatus(Set<Issue> tests);

    void calculateRequirementStatus(Set<Long> requirementIds);

    void enableRequirementProject(Project project);
}
