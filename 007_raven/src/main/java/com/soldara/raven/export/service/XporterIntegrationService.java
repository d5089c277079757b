/*
 * Looks up issues related by key: tests of a plan, plans of a test, executions of a plan and plans
 * of an execution. It also builds test plan, step and status bar beans. The custom field lookup
 * returns Optional, so a missing field shows up as empty.
 */
package com.soldara.raven.export.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;

import java.util.List;
import java.util.Optional;

@RavenComponent
public interface XporterIntegrationService
{
    List<Issue> getTestPlanTests(String testPlanKey);

    List<Issue> getTestTestPlans(String testKey);

    List<Issue> getTestPlanTestExecutions(String testPlanKey);

    List<Issue> getTestExecutionTestPlans(String testExecutionKey);

    List<TestPlanTestBean> generateTestPlanTestBeans(String testPlanKey);

    ExecStatusBarBean generateExecStatusBarBean(String issueKey);

    List<TestStepBean> getTestStepBeans(String testKey);

    Optional<CustomField> getCustomFieldStatusXray(IssueType issueType, String customFieldName);
}
