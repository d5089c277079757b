package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.collect.Multimap;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestStepsResultWikiBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.requirement.RequirementItem;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.testrun.TestExampleResultBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.rest.api.beans.testrun.TestStepResultWikiBean;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestStepResultBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationResponseBean;
import com.soldara.raven.rest.api.v2.testrun.beans.CustomFieldValue;
import com.soldara.raven.rest.api.v2.testrun.beans.IterationStatusBean;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultResponseBean;
import com.soldara.raven.rest.api.v2.testrun.beans.UpdateTestRunIteration;
import com.soldara.raven.rest.internal.testrun.beans.ChangeTestRunVersion;
import com.soldara.raven.statuses.TestRunStatus;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;

/**
 * Test run operations of the REST resources.
 */
@RavenComponent
public interface TestRunService {
    ServiceResultBean<TestRun> getTestRunResult(int idTestRun);

    /**
     * Finds the run from the pair of test issue and test execution issue rather than from a run
     * id.
     */
    ServiceResultBean<TestRun> getTestRunForIssues(Issue testIssue, Issue testExecIssue);

    /**
     * Takes the same issue pair as getTestRunForIssues to name the run to delete.
     */
    ServiceResultBean<TestRun> deleteTestRunForIssues(Issue testIssue, Issue testExecIssue);

    ServiceResultBean bulkDeleteTestRuns(List<TestRun> toDelete);

    TestRun findLatestTestRun(Issue testIssue, RequirementScope requirementScope, ArchiveFilterMode archive);

    TestRun selectLatestTestRun(Collection<RequirementItem> testRunItems, DateTime maxTime);

    /**
     * Takes the same runs and maxTime as selectLatestTestRun, plus the onlyFinal flag.
     */
    TestRun selectLatestTestRunBefore(Collection<RequirementItem> testRunItems, DateTime maxTime, boolean onlyFinal);

    List<RequirementItem> getTestRunsForIssue(Issue testIssue, RequirementScope requirementScope, ArchiveFilterMode archive);

    /**
     * Takes several test issues under one scope and archive mode, where getTestRunsForIssue takes
     * one.
     */
    List<RequirementItem> loadTestRuns(Collection<Issue> testIssues, RequirementScope requirementScope, ArchiveFilterMode archive);

    /**
     * Names the status by string, while updateTestRunStatusById takes numeric run and status ids.
     */
    ServiceResultBean<String> updateTestRunStatus(TestRun testRun, String statusName);

    ServiceResultBean updateTestRunStatusById(int idTestRun, int statusId);

    Optional<String> removeTestRunEvidence(TestRun testRun, Integer idEvidence);

    /**
     * Returns the util OperationResult. The model OperationResult imported in this file shares its
     * simple name but is a different type.
     */
    com.soldara.raven.util.OperationResult<List<Integer>> addTestRunEvidence(TestRun testRun, Issue issue, EvidenceBean evidenceBean);

    ServiceResultBean<String> assignTestRun(TestRun testRun, String userName);

    ServiceResultBean<String> updateTestExampleResults(TestRun testRun, List<TestExampleResultBean> exampleResultBeans);

    ServiceResultBean<TestStepResultResponseBean> updateTestStepResult(UpdateTestStepResultBean bean, TestRun testRun);

    ServiceResultBean updateTestStepResultStatus(int testId, int testStepResultId, String statusName);

    Optional<TestRunBeanV2> getTestRunBeanV2(TestRun testRun);

    ServiceResultBean<?> updateTestRunCustomFields(List<UpdateTestRunCustomFields<?>> bodyCustomFieldList, TestRun testRun, Issue testRunIssue, CustomFieldConstants customFieldConstants);

    /**
     * Needs only a project and an issue context, with no run. prepareCustomFieldUpdates works
     * against an existing run and issue.
     */
    ServiceResultBean<Multimap<Object, CustomFieldValueBean>> validateCustomFieldUpdates(List<UpdateTestRunCustomFields<?>> bodyCustomFieldList, Project project, String issueContext, CustomFieldConstants customFieldConstants);

    ServiceResultBean<Multimap<Object, CustomFieldValueBean>> prepareCustomFieldUpdates(List<UpdateTestRunCustomFields<?>> bodyCustomFieldList, TestRun testRun, Issue issue, CustomFieldConstants customFieldConstants);

    ServiceResultBean<TestRunCustomFieldBean> getTestRunCustomField(TestRun testRun, long customFieldId);

    ServiceResultBean<List<CustomFieldBean>> getTestRunCustomFields(Project project);

    ServiceResultBean<WikiFieldBean> updateTestRunComment(TestRun testRun, String comment);

    ServiceResultBean updateTestRunLinks(TestRun testRun, CollectionBean<String, String> collectionBean);

    ServiceResultBean<List<TestStepResultResponseBean>> updateTestStepResults(TestRun testRun, Issue issue, List<UpdateTestStepResultBean> stepResultBeans);

    /**
     * Besides the returned result, it takes a warnings list from the caller.
     */
    ServiceResultBean<List<Integer>> updateTestRunEvidences(TestRun testRun, Issue issue, CollectionBean<EvidenceBean, Integer> evidences, List<String> warnings);

    ServiceResultBean updateTestRunCustomField(TestRun testRun, Issue issue, int customFieldId, CustomFieldValue value, CustomFieldConstants customFieldConstants);

    ServiceResultBean<List<TestStepResultWikiBean>> getTestStepResultWikiBeans(int testRunId);

    ServiceResultBean<List<TestStepResultBeanV2>> getTestStepResultBeans(int testRunId);

    ServiceResultBean<List<TestExampleResultBean>> getTestExampleResults(int testRunId);

    ServiceResultBean<TestRunStatus> getTestRunStatus(int testRunId);

    ServiceResultBean<WikiFieldBean> getTestRunComment(int testRunId);

    ServiceResultBean<List<TestRunDefectBean>> getTestRunDefects(int testRunId);

    /**
     * The defect is named by a remote issue string and an application id, not by a local Issue.
     */
    ServiceResultBean addRemoteDefect(int testRunId, String remoteDefectIssue, String appId);

    ServiceResultBean removeDefect(int testRunId, String remoteDefectIssue, String appId);

    ServiceResultBean<List<AttachmentBean>> getTestRunAttachments(int testRunId);

    ServiceResultBean<List<Integer>> addTestRunEvidenceById(int testRunId, EvidenceBean evidenceBean);

    ServiceResultBean uploadTestRunAttachment(int testRunId, File file, String filename, String contentType);

    /**
     * The file goes to the step result named by stepResultId within the run.
     */
    ServiceResultBean uploadTestStepAttachment(int testRunId, int stepResultId, File file, String filename, String contentType);

    ServiceResultBean deleteTestRunAttachment(int testRunId, String name);

    ServiceResultBean<String> getTestRunAssignee(int testRunId);

    ServiceResultBean<String> getTestRunExecutedBy(int testRunId);

    List<TestRun> filterAccessibleTestRuns(List<TestRun> testRuns);

    ServiceResultBean updateTestRunIterations(TestRun testRun, List<IterationStatusBean> requestBeans);

    /**
     * Takes a run, an iteration id and a status name. The two forms below add flags for notifying
     * the assignee and recording activity.
     */
    ServiceResultBean updateIterationStatus(TestRun testRun, Long datasetIterationId, String statusName);

    ServiceResultBean updateIterationStatusWithFlags(TestRun testRunObj, Long datasetIterationId, String statusName, boolean notifyAssignee, boolean recordActivity);

    ServiceResultBean updateIterationStatusQuiet(TestRun testRunObj, Long datasetIterationId, String statusName, boolean notifyAssignee, boolean recordActivity);

    ServiceResultBean<TestRunIterationResponseBean> updateTestRunIteration(TestRun testRun, UpdateTestRunIteration bean, long iterationId);

    /**
     * The list holds com.soldara.raven.beans.TestStepResultWikiBean. This is not the rest.api
     * TestStepResultWikiBean imported here and returned by getTestStepResultWikiBeans.
     */
    ServiceResultBean<List<com.soldara.raven.beans.TestStepResultWikiBean>> getOrInheritStepResults(TestRun run, DatasetIteration iteration, Map<Integer, FieldValuesBean> stepsCustomFieldValues);

    ServiceResultBean<TestStepsResultWikiBean> getTestStepsResult(TestRun testRun, Long iterationId);

    /**
     * Returns a JAX-RS Response directly instead of a ServiceResultBean, as
     * getCucumberDefinitionResponse does.
     */
    Response getTestDefinitionResponse(Integer testRunId, Long iterationId);

    String convertDefinitionParams(DatasetIteration iteration, TestRun testRun);

    String getCucumberDefinitionText(DatasetIteration iteration, TestRun testRun);

    Response getCucumberDefinitionResponse(Integer testRunId, Long iterationId);

    List<TestRunPreConditionMementoBean> listPreConditionMementos(TestRun testRun);

    /**
     * Reports problems in the host's ErrorCollection rather than in a ServiceResultBean.
     */
    ErrorCollection changeTestRunVersion(ChangeTestRunVersion testRequestBean);
}
