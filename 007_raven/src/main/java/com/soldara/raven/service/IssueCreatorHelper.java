package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestUpdateBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;

/**
 * Builds issue updates from imported execution results.
 */
@RavenComponent
public interface IssueCreatorHelper {
    TestUpdateBean createTestUpdate(IssueUpdateBean rawUpdate, TestType currentTestType, Project project, TestRunBean testRun, TestType testType);

    IssueUpdateBean buildExecutionResultUpdate(ExecutionResultBean executionResult);

    IssueUpdateBean parseExecutionResultFile(FilePart file);

    IssueUpdateBean parseTestFile(FilePart file);

    IssueUpdateBean buildUpdateFromValues(String summary, String testExecutionKey, String defaultProjectKey, String testPlanKey, String environments, String revision, String version);

    boolean isManualTest(TestType testType);
}
