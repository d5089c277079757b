package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepBeanV2;
import com.soldara.raven.util.OperationResult;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Test steps of test issues.
 */
@RavenComponent
public interface TestStepService {
    boolean hasRequiredCustomFields(Project project);

    List<String> getProjectTestStepRequiredFields(Project project);

    ServiceResultBean<List<AttachmentBean>> getTestStepAttachments(TestStep step);

    /**
     * Returns the util OperationResult imported here, not the model one other services use.
     */
    OperationResult<Integer> deleteTestStepAttachment(int attachmentId, int stepId);

    OperationResult<List<Integer>> createTestStepAttachment(int stepId, Issue stepIssue, EvidenceBean evidence);

    TestStep getTestStep(int stepId);

    Optional<TestStep> getStep(int stepId);

    /**
     * Three lookups share a step id. getTestStep returns the entity, getStep wraps it in Optional,
     * and getTestStepSafe in a ServiceResultBean.
     */
    ServiceResultBean<TestStep> getTestStepSafe(int stepId);

    TestStepBeanV2 getTestStepBean(TestStep step);

    /**
     * Unlike getTestStepBean, the caller supplies the date format, date-time format and time zone.
     */
    Optional<TestStepBeanV2> getTestStepBeanInFormat(TestStep step, String dateFormat, String dateTimeFormat, TimeZone timeZone);

    TestStep getLastTestStep(Issue issue);

    int getNextTestStepIndex(Issue issue);

    TestStep getLastTestStepByVersion(Issue issue, Integer testVersionId);

    List<TestStep> getIssueTestSteps(Issue issue);

    /**
     * The version id picks the test version. The overloads without it take none.
     */
    List<TestStep> getIssueTestSteps(Issue issue, Integer testVersionId);

    List<TestStep> getIssueTestSteps(long issueId);

    List<TestStep> getIssueTestSteps(long issueId, Integer versionId);

    List<TestStep> getAllIssueTestSteps(Issue issue);

    /**
     * Counts the steps of one test version, leaving out call-test steps.
     */
    int countTestStepsOfTestVersionExcludingCallTests(Long currentTestIssueId, int currentTestVersionId);

    int countTestStepsOfTests(List<Long> testIssueIds);

    ServiceResultBean<List<TestStep>> getTestStepsSafe(Issue issue);

    ServiceResultBean<List<TestStep>> getTestStepsForMigration(Issue issue);

    ServiceResultBean<List<TestStep>> getTestStepsSafe(Issue issue, Integer testVersionId);

    ServiceResultBean<List<TestStepBeanV2>> getIssueTestStepsBean(Issue issue);

    ServiceResultBean<List<TestStepBeanV2>> getIssueTestStepsBean(Issue issue, Integer testVersionId);

    ServiceResultBean<List<TestStepBeanV2>> getTestStepsBeanWithFormat(Issue issue, String dateFormat, String dateTimeFormat, TimeZone timeZone);

    ServiceResultBean<List<TestStep>> getExpandedTestSteps(Issue issue);

    ServiceResultBean<List<TestStep>> getExpandedTestSteps(Issue issue, Integer testVersionId);

    /**
     * The LinkedHashMap keeps the insertion order of the expanded steps, so iterating it follows
     * the order they were added.
     */
    LinkedHashMap<String, TestStep> getExpandedTestStepsWithCallStepsForMigration(Issue issue, Integer testVersionId);

    /**
     * index is the position the step is moved to within the issue's steps.
     */
    void moveTo(Issue issue, int stepId, int index);

    void deleteStep(TestStep step);

    /**
     * Returns a count. hasInvalidTestSteps answers whether any exist.
     */
    int deleteInvalidTestSteps();

    boolean hasInvalidTestSteps();

    /**
     * Finds the test by issue key string, not by Issue.
     */
    boolean manualTestHasSteps(String issueKey);

    Map<String, TestStepCustomFieldBean> getStepValuesFromStepResult(TestStepResult stepResult);

    Map<String, TestStepCustomFieldBean> getStepValuesFromStepMemento(TestStepMemento stepMemento, TestRun testRun, List<DatasetParameter> testRunDataset, TestCallMementoInfo testCallMementoInfo);

    List<TestStepCustomFieldBean> getIncludeStepsTableInDescription(TestStepResult testStepResult, String dateFormat, String dateTimeFormat, TimeZone timeZone);

    InternalTestStepValueBean applyStepDateValueConversion(InternalTestStepValueBean internalTestStepValueBean, String dateFormat, String dateTimeFormat, List<CustomFieldBean> fields);

    ServiceResultBean<List<CustomFieldBean>> getEnabledTestStepCustomFields(Project project);

    /**
     * Works on the whole issue, where deleteStep takes a single step.
     */
    OperationResult<String> deleteTestSteps(Issue issue);
}
