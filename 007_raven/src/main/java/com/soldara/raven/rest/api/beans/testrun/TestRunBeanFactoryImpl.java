/*
 * Builds the REST and traceability beans that describe a test run and its step results, drawing on
 * the stored run, its test and execution issues, and services for statuses, defects, attachments,
 * datasets and test versions. createV1Bean and createV2Bean first validate the run and build the
 * shared fields through createBeanForIssue. They then fill in steps, dataset parameters or
 * iterations according to the dataset type and the test type from testRunManager.getTestKind, and
 * finally add the Cucumber or generic definition. Step beans substitute dataset parameter values
 * into the step text and render it as wiki markup in the test issue's render context.
 * createTraceabilityBean checks browse permission on the execution issue before it builds a full
 * bean.
 */
package com.soldara.raven.rest.api.beans.testrun;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoFactory;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.reports.traceability.beans.TestRunDefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.v1.testrun.beans.TestRunBeanV1;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultBeanV2;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.impl.export.ExportTarget;
import com.soldara.raven.service.modulartests.TestCallMementoManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.FunctionUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.dataset.ParamConverterUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunBeanFactoryImpl implements TestRunBeanFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TestRunBeanFactoryImpl.class);
    /**
     * One formatter instance is shared by every bean built here; the traceability path gets the
     * same instance again through getInstance.
     */
    private static final RavenDateFormatter DATE_FORMATTER = RavenDateFormatter.getInstance();

    private final TestStatusManager statusManager;
    private final TestStepStatusManager stepStatusManager;
    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final AttachmentBeanFactory attachmentBeanFactory;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final RemoteIssueService remoteIssueService;
    private final TestStepService testStepService;
    private final I18nHelper i18nHelper;
    private final TestStepResultService testStepResultService;
    private final DefectManager defectManager;
    private final PermissionService permissionService;
    private final IssueService issueService;
    private final UserManager userManager;
    /**
     * Supplies the dataset type of a run, its iteration ids, the iterations themselves and the
     * parameters of an iteration.
     */
    private final DatasetMementoManager datasetMementoManager;
    private final DatasetMementoFactory datasetMementoFactory;
    /**
     * Resolves the parameters of called tests for a list of step mementos, so that step text from
     * a called test can be substituted correctly.
     */
    private final TestCallMementoManager testCallMementoManager;
    /**
     * Decides whether a run or a defect issue is archived or included; this feeds the archived
     * flag and the traceability defect filter.
     */
    private final ArchivableEntityFilter archivableEntityFilter;
    private final TestVersionManager testVersionManager;
    private final CucumberDefinitionManager cucumberDefinitionManager;

    /**
     * Only stores the injected collaborators; no lookups happen until a bean is requested.
     */
    public TestRunBeanFactoryImpl(TestStatusManager statusManager, TestStepStatusManager stepStatusManager,
        TestRunManager testRunManager, IssueManager issueManager, AttachmentBeanFactory attachmentBeanFactory,
        RavenCustomFieldValueProvider customFieldValueProvider, RemoteIssueService remoteIssueService,
        TestStepService testStepService, I18nHelper i18nHelper, TestStepResultService testStepResultService,
        DefectManager defectManager, PermissionService permissionService, IssueService issueService,
        UserManager userManager, DatasetMementoManager datasetMementoManager,
        DatasetMementoFactory datasetMementoFactory, TestCallMementoManager testCallMementoManager,
        ArchivableEntityFilter archivableEntityFilter, TestVersionManager testVersionManager,
        CucumberDefinitionManager cucumberDefinitionManager)
    {
        this.statusManager = statusManager;
        this.stepStatusManager = stepStatusManager;
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.customFieldValueProvider = customFieldValueProvider;
        this.remoteIssueService = remoteIssueService;
        this.testStepService = testStepService;
        this.i18nHelper = i18nHelper;
        this.testStepResultService = testStepResultService;
        this.defectManager = defectManager;
        this.userManager = userManager;
        this.permissionService = permissionService;
        this.issueService = issueService;
        this.datasetMementoManager = datasetMementoManager;
        this.datasetMementoFactory = datasetMementoFactory;
        this.testCallMementoManager = testCallMementoManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.testVersionManager = testVersionManager;
        this.cucumberDefinitionManager = cucumberDefinitionManager;
    }

    /**
     * Validates the run, loads its test issue and wraps the shared fields in a V1 bean. It then
     * adds wiki-rendered steps, which only manual tests get, and the definition fields for
     * Cucumber, generic or other tests.
     */
    @Override
    public TestRunBeanV1 createV1Bean(TestRun run)
    {
        testRunManager.validateTestRun(run);
        // The same test issue is used for the key and test version in the shared fields and for
        // the Cucumber export target later.
        MutableIssue testIssue = issueManager.getIssueObject(run.getTestIssueId());
        TestRunBeanV1 bean = new TestRunBeanV1(createBeanForIssue(run, testIssue));
        populateV1Bean(testIssue, run, bean);
        return bean;
    }

    /**
     * Follows the same order as createV1Bean, but the V2 step path can also set dataset parameters
     * or iterations, and its steps carry per-field values instead of wiki text.
     */
    @Override
    public TestRunBeanV2 createV2Bean(TestRun run)
    {
        testRunManager.validateTestRun(run);
        MutableIssue testIssue = issueManager.getIssueObject(run.getTestIssueId());
        TestRunBeanV2 bean = new TestRunBeanV2(createBeanForIssue(run, testIssue));
        populateV2Bean(testIssue, run, bean);
        return bean;
    }

    /**
     * Collects the fields shared by V1 and V2 beans: status name and colour, formatted dates and
     * duration, attachments, assignee and run user, the execution issue's environments and fix
     * versions, run defects, the archived flag and the name of the run's test version resolved
     * against the given issue.
     */
    @Override
    public TestRunBean createBeanForIssue(TestRun run, Issue issue)
    {
        // The execution issue supplies the assignee lookup, the environments, the fix versions and
        // the execution key; its result is used without a null check.
        Issue testExecIssue = issueManager.getIssueObject(run.getTestExecIssue());

        TestRunStatus status = statusManager.getTestRunStatus(run.getStatus());
        // An unknown status id leaves both name and colour as empty strings, because the colour
        // starts from the same empty value.
        String statusName = "";
        String statusColor = statusName;

        if (status != null)
        {
            statusName = status.getName();
            statusColor = status.getColor();
        }

        // A missing date becomes null rather than an empty string, and the duration is null too in
        // that case.
        String startDate = Optional.ofNullable(run.getStartDate())
            .map(DATE_FORMATTER::format)
            .orElse(null);

        String finishDate = Optional.ofNullable(run.getFinishDate())
            .map(DATE_FORMATTER::format)
            .orElse(null);

        Long duration = calculateDuration(run.getStartDate(), run.getFinishDate());

        List<AttachmentBean> attachments = attachmentBeanFactory.getBeansForTestRun(run);

        String assignee = getAssignee(run, testExecIssue);
        // The run stores a user key: when it resolves, the username is shown, otherwise the raw
        // key is returned unchanged.
        ApplicationUser runUser = userManager.getUserByKey(run.getUser());
        String user = runUser == null ? run.getUser() : runUser.getUsername();

        List<String> testEnvironments = getTestEnvironments(testExecIssue);
        List<TestRunDefectBean> defects = getDefectBeansForRun(run);
        List<VersionBean> fixVersions = getFixVersionBeans(testExecIssue);

        return new TestRunBean(run.getID(), statusName, issue.getKey(), testExecIssue.getKey(), assignee, user,
            startDate, finishDate, startDate, finishDate, duration, defects, attachments, run.getComment(),
            testEnvironments, fixVersions, statusColor, archivableEntityFilter.isArchived(run),
            testVersionManager.getTestVersion(run.getTestVersionId(), issue).getName()
        );
    }

    /**
     * Returns the milliseconds from start to finish, or null when either date is missing. For
     * example, start 10000 and finish 12500 give 2500, and a finish before the start gives a
     * negative value.
     */
    private Long calculateDuration(Date startDate, Date finishDate)
    {
        return startDate != null && finishDate != null
            ? finishDate.getTime() - startDate.getTime()
            : null;
    }

    /**
     * Builds a V1 step bean for one result. It loads the parameters of the result's iteration, or
     * an empty list when the result has none, and builds call-memento info from this single result
     * before delegating.
     */
    @Override
    public TestStepResultWikiBean createStepWikiBean(TestStepResult result)
    {
        validateStepResult(result);
        List<DatasetParameter> parameters = Optional.ofNullable(result.getTestRunIteration())
            .map(TestRunIteration::getID)
            .map(datasetMementoManager::getIterationParameters)
            .orElseGet(Collections::emptyList);

        // Only this result's memento is passed, so only its own called-test parameters are
        // resolved; iteration callers instead build the info once for all of their results.
        final TestCallMementoInfo callMementoInfo = getCallMementoInfo(parameters,
            Collections.singletonList(result));
        return createStepWikiBeanWithMemento(result, parameters, callMementoInfo);
    }

    /**
     * Takes index, step, data and expected result from the step memento when the result has one.
     * Otherwise it reads them from the current test step through
     * FunctionUtil.callFunctionOrDefault, with defaults of 0 and the empty string.
     */
    private TestStepResultWikiBean createStepWikiBeanWithMemento(TestStepResult result,
        List<DatasetParameter> parameters, TestCallMementoInfo callMementoInfo)
    {
        // This check is repeated because populateV1IterationSteps calls this method directly,
        // without going through createStepWikiBean.
        validateStepResult(result);

        TestStep testStep = result.getTestStep();
        Optional<TestStepMemento> memento = Optional.ofNullable(result.getTestStepMemento());
        List<AttachmentBean> attachments = attachmentBeanFactory.getBeansForTestStepResult(result);
        // The render context comes from the test issue of the result's own run, so the result must
        // be linked to a run whose test issue exists.
        IssueRenderContext context = issueManager.getIssueObject(result.getTestRun().getTestIssueId())
            .getIssueRenderContext();

        int index = memento.map(TestStepMemento::getIndex)
            .orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getIndex, 0));

        String stepStep = memento.map(TestStepMemento::getStep)
            .orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getStep, ""));

        String stepData = memento.map(TestStepMemento::getData)
            .orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getData, ""));

        String stepExpectedResult = memento.map(TestStepMemento::getExpectedResult)
            .orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getExpectedResult, ""));

        // When the memento belongs to a called test, the parameters resolved for that call replace
        // the iteration parameters. Otherwise the iteration parameters fill both lists, and
        // isResolvingCallTemplate tells the converter which case applies.
        List<DatasetParameter> callResolvedParameters = memento.map(TestStepMemento::getTestCallMementoId)
            .map(callMementoInfo::getResolvedTestCallMementoParameters)
            .orElse(parameters);
        boolean isResolvingCallTemplate = memento.map(TestStepMemento::getTestCallMementoId).isPresent();

        // Step, data and expected result go through parameter substitution before rendering; the
        // comment and the actual result are rendered exactly as stored.
        return new TestStepResultWikiBean(result.getID(), index,
            renderWikiFieldWithParams(stepStep, context, callResolvedParameters, parameters, isResolvingCallTemplate),
            renderWikiFieldWithParams(stepData, context, callResolvedParameters, parameters, isResolvingCallTemplate),
            renderWikiFieldWithParams(stepExpectedResult, context, callResolvedParameters, parameters,
                isResolvingCallTemplate),
            getStatusName(result.getStatus()), renderWikiField(result.getComment(), context),
            getDefectBeans(result), getStepAttachments(testStep), attachments,
            renderWikiField(result.getActualResult(), context));
    }

    /**
     * Prepares parameters and call-memento info from one result in the same way as
     * createStepWikiBean, then uses the result's own run as the context.
     */
    @Override
    public TestStepResultBeanV2 createStepV2Bean(TestStepResult result)
    {
        validateStepResult(result);
        List<DatasetParameter> parameters = Optional.ofNullable(result.getTestRunIteration())
            .map(TestRunIteration::getID)
            .map(datasetMementoManager::getIterationParameters)
            .orElseGet(Collections::emptyList);

        final TestCallMementoInfo callMementoInfo = getCallMementoInfo(parameters,
            Collections.singletonList(result));
        return createStepV2BeanWithContext(result, result.getTestRun(), parameters, callMementoInfo);
    }

    /**
     * Unlike the wiki variant, step fields come only from the memento, through testStepService, as
     * a map keyed by field; a result without a memento gets an empty map. Callers pass in the run,
     * the parameters and the call info so that one iteration can share them across all of its
     * steps.
     */
    @Override
    public TestStepResultBeanV2 createStepV2BeanWithContext(TestStepResult result, TestRun testRun,
        List<DatasetParameter> parameters, TestCallMementoInfo callMementoInfo)
    {

        validateStepResult(result);

        Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        List<AttachmentBean> attachments = attachmentBeanFactory.getBeansForTestStepResult(result);
        IssueRenderContext context = testIssue.getIssueRenderContext();
        TestStep testStep = result.getTestStep();

        // The memento index is preferred; with no memento the current step's index is used,
        // falling back to 0.
        int index = Optional.ofNullable(result.getTestStepMemento())
            .map(TestStepMemento::getIndex)
            .orElseGet(() -> FunctionUtil.callFunctionOrDefault(testStep, TestStep::getIndex, 0));

        Map<String, TestStepCustomFieldBean> stepData = Optional.ofNullable(result.getTestStepMemento())
            .map(stepMemento -> testStepService.getStepValuesFromStepMemento(stepMemento, testRun, parameters,
                callMementoInfo))
            .orElseGet(Collections::emptyMap);

        return new TestStepResultBeanV2(result.getID(), index, stepData, getStepAttachments(testStep),
            getStatusName(result.getStatus()), renderWikiField(result.getComment(), context), getDefectBeans(result),
            attachments, renderWikiField(result.getActualResult(), context));
    }

    /**
     * A result whose test step is null yields an empty list instead of a failed lookup.
     */
    private List<AttachmentBean> getStepAttachments(TestStep testStep)
    {
        return Optional.ofNullable(testStep)
            .map(attachmentBeanFactory::getBeansForTestStep)
            .orElse(Collections.emptyList());
    }

    /**
     * Step defects that resolve to neither a local issue nor a remote link become null in
     * toDefectBean and are dropped here.
     */
    private List<TestRunDefectBean> getDefectBeans(TestStepResult result)
    {
        return defectManager.findStepDefects(result).stream()
            .map(this::toDefectBean)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * The bean keeps the stored wiki text and the HTML rendered in the issue's context side by
     * side.
     */
    private WikiFieldBean renderWikiField(String jiraWikiText, IssueRenderContext context)
    {
        String renderedWikiField = TextUtils.renderWikiFieldToHTML(jiraWikiText, context);
        return new WikiFieldBean(jiraWikiText, renderedWikiField);
    }

    /**
     * The raw text in the bean is the text after parameter conversion, not the stored text, so
     * clients see substituted values in both forms.
     */
    private WikiFieldBean renderWikiFieldWithParams(String jiraWikiText, IssueRenderContext context,
        List<DatasetParameter> callResolvedParameters, List<DatasetParameter> parameters,
        boolean isResolvingCallTemplate)
    {
        final String parametrizedWiki = ParamConverterUtil
            .convertParamValuesToRest(jiraWikiText, callResolvedParameters, parameters, isResolvingCallTemplate);
        String renderedWikiField = TextUtils.renderWikiFieldToHTML(parametrizedWiki, context);
        return new WikiFieldBean(parametrizedWiki, renderedWikiField);
    }

    /**
     * Every step builder calls this check first; a null result is logged and rejected with a
     * localized IllegalArgumentException.
     */
    private void validateStepResult(TestStepResult result)
    {
        if (result == null)
        {
            LOGGER.error("Null Test Step Result");
            throw new IllegalArgumentException(i18nHelper.getText("public-rest-api.testrun.error.testStepResult"));
        }
    }

    /**
     * Without an app id, the defect id is treated as a local issue id; with one, the same number
     * is looked up as a remote link in that application. Returns null when the lookup finds
     * nothing.
     */
    @Nullable
    private TestRunDefectBean toDefectBean(TestRunDefect defect)
    {
        TestRunDefectBean testRunDefectBean = null;
        if (defect.getAppId() == null)
        {
            MutableIssue defectIssue = issueManager.getIssueObject(defect.getDefectIssue());
            if (defectIssue != null)
            {
                testRunDefectBean = new TestRunDefectBean(defectIssue);
            }
        }
        else
        {
            RemoteIssueLinkBean2 remoteIssue = remoteIssueService.getRemoteLinkBean(Long.toString(defect.getDefectIssue()), defect.getAppId());
            if(remoteIssue != null) {
                testRunDefectBean = new TestRunDefectBean(remoteIssue, defect.getAppId());
            }
        }
        return testRunDefectBean;
    }

    /**
     * Null entries are removed both before and after conversion, so the list holds only defects
     * that resolved to a bean.
     */
    private List<TestRunDefectBean> getDefectBeansForRun(TestRun run)
    {
        return defectManager.findDefectsOfRun(run).stream()
            .filter(Objects::nonNull)
            .map(this::toRunDefectBean)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Unlike getDefectBeansForRun, this keeps only defects that the logged-in user can load
     * through IssueService, before converting them.
     */
    private List<TestRunDefectTraceabilityBean> getTraceabilityDefectBeans(TestRun run)
    {
        return defectManager.findDefectsOfRun(run).stream()
            .filter(Objects::nonNull)
            .filter(this::isDefectVisible)
            .map(this::toTraceabilityDefectBean)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Visibility is decided by whether IssueService returns a valid result for the current user
     * and the defect id.
     */
    private boolean isDefectVisible(TestRunDefect defect)
    {
        return issueService.getIssue(UserUtil.getLoggedInUser(), defect.getDefectIssue()).isValid();
    }

    /**
     * A local bean is built only for an existing issue that has no app id and is included by the
     * archive filter. Every other case, including an archived local issue, falls through to the
     * remote link lookup, which returns null when it finds no link.
     */
    @Nullable
    private TestRunDefectTraceabilityBean toTraceabilityDefectBean(TestRunDefect defect)
    {
        TestRunDefectTraceabilityBean testRunDefectBean = null;
        MutableIssue defectIssue = issueManager.getIssueObject(defect.getDefectIssue());
        if (defectIssue != null && defect.getAppId() == null && archivableEntityFilter.isIncluded(defectIssue)) {
            testRunDefectBean = new TestRunDefectTraceabilityBean(defectIssue);
        } else {
            RemoteIssueLinkBean2 remoteIssue = remoteIssueService
                .getRemoteLinkBean(defect.getDefectIssue() + "", defect.getAppId());
            if (remoteIssue != null) {
                testRunDefectBean = new TestRunDefectTraceabilityBean(remoteIssue, defect.getAppId());
            }
        }
        return testRunDefectBean;
    }

    /**
     * If the issue exists and has no app id, a local bean is built; if it exists and has an app
     * id, a remote link is used. If no issue is found, the remote lookup is tried with whatever
     * app id the defect has, null included.
     */
    @Nullable
    private TestRunDefectBean toRunDefectBean(TestRunDefect defect)
    {
        TestRunDefectBean testRunDefectBean = null;
        MutableIssue defectIssue = issueManager.getIssueObject(defect.getDefectIssue());
        if (defectIssue != null) {
            if (defect.getAppId() == null) {
                testRunDefectBean = new TestRunDefectBean(defectIssue);
            } else {
                RemoteIssueLinkBean2 remoteIssue = remoteIssueService.getRemoteLinkBean(defect.getDefectIssue() + "",
                    defect.getAppId());
                if (remoteIssue != null) {
                    testRunDefectBean = new TestRunDefectBean(remoteIssue, defect.getAppId());
                }
            }
        } else {
            RemoteIssueLinkBean2 remoteIssue = remoteIssueService
                .getRemoteLinkBean(defect.getDefectIssue() + "", defect.getAppId());
            if (remoteIssue != null) {
                testRunDefectBean = new TestRunDefectBean(remoteIssue, defect.getAppId());
            }
        }
        return testRunDefectBean;
    }

    /**
     * The test kind is read once and decides both which steps are filled and which definition
     * fields are set.
     */
    private void populateV1Bean(Issue testIssue, TestRun run, TestRunBeanV1 bean)
    {
        TestType testTypeId = testRunManager.getTestKind(run);
        populateV1Steps(run, bean, testTypeId);
        populateDefinitionFields(testIssue, run, bean, testTypeId);
    }

    private void populateV2Bean(Issue testIssue, TestRun run, TestRunBeanV2 bean)
    {
        TestType testTypeId = testRunManager.getTestKind(run);
        populateV2Steps(run, bean, testTypeId);
        populateDefinitionFields(testIssue, run, bean, testTypeId);
    }

    /**
     * Cucumber tests get examples and the scenario text, and generic and other tests get the
     * generic path. Any other type, such as manual, gets no definition fields.
     */
    private void populateDefinitionFields(Issue testIssue, TestRun run, TestRunBean bean, TestType testTypeId)
    {
        if (testTypeId == TestType.CUCUMBER)
        {
            populateCucumberFields(testIssue, run, bean);
        }
        else if (testTypeId == TestType.GENERIC || testTypeId == TestType.OTHER)
        {
            populateGenericDefinition(bean, run);
        }
    }

    /**
     * In V1 only manual tests get steps. A dataset with several iterations sets steps to null, a
     * single iteration shows that iteration's steps, and a run without a dataset shows all of its
     * step results.
     */
    private void populateV1Steps(TestRun run, TestRunBeanV1 bean, TestType testTypeId)
    {
        if (testTypeId == TestType.MANUAL)
        {
            int datasetTypeOfTestRun = datasetMementoManager.getDatasetType(run);
            if (DataDrivenTestChecks.hasMultipleIterations(datasetTypeOfTestRun))
            {
                bean.setSteps(null);
            }
            else if (DataDrivenTestChecks.hasSingleIteration(datasetTypeOfTestRun))
            {
                populateV1Iterations(run, bean);
            }
            else
            {
                populateV1AllSteps(run, bean);
            }
        }
    }

    /**
     * The dataset type is checked before the test type. Several iterations give iteration beans
     * for any test type, and a single iteration gives its parameters plus steps for manual tests.
     * Without a dataset, only manual tests get steps.
     */
    private void populateV2Steps(TestRun run, TestRunBeanV2 bean, TestType testTypeId)
    {
        int datasetTypeOfTestRun = datasetMementoManager.getDatasetType(run);
        if (DataDrivenTestChecks.hasMultipleIterations(datasetTypeOfTestRun))
        {
            populateV2Iterations(run, bean);
        }
        else if (DataDrivenTestChecks.hasSingleIteration(datasetTypeOfTestRun))
        {
            populateV2IterationsOrSteps(run, bean, testTypeId);
        }
        else if (testTypeId == TestType.MANUAL)
        {
            populateV2AllSteps(run, bean);
        }
    }

    /**
     * Only the first iteration id of the run is used; if the run has no iterations, the steps are
     * left unset.
     */
    private void populateV1Iterations(TestRun run, TestRunBeanV1 bean)
    {
        final int runId = run.getID();
        datasetMementoManager
            .getRunIterations(runId)
            .stream()
            .findFirst()
            .map(iid -> datasetMementoManager.getIteration(runId, iid))
            .ifPresent(it -> populateV1IterationSteps(run, it, bean));
    }

    /**
     * Builds the call-memento info once from all of the iteration's results and passes the
     * iteration's parameters to every step bean.
     */
    private void populateV1IterationSteps(TestRun run, DatasetIteration iteration, TestRunBeanV1 bean)
    {
        final List<TestStepResult> stepResults = getIterationStepResults(run, iteration);
        final TestCallMementoInfo callMementoInfo = getCallMementoInfo(iteration.getParameters(), stepResults);
        bean.setSteps(stepResults.stream()
            .map(stepResult -> createStepWikiBeanWithMemento(stepResult, iteration.getParameters(), callMementoInfo))
            .collect(Collectors.toList()));
    }

    /**
     * Keeps the run's results whose iteration id matches; results with no iteration are excluded.
     */
    private List<TestStepResult> getIterationStepResults(TestRun run, DatasetIteration iteration)
    {
        // The step results of a data-driven run point at the stored iteration they were made for.
        return testStepResultService.findResultsForRun(run).stream()
            .filter(stepResult -> stepResult.getTestRunIteration() != null
                && stepResult.getTestRunIteration().getID() == iteration.getIterationId())
            .collect(Collectors.toList());
    }

    /**
     * The list keeps one entry per result, with null for a result that has no memento, and is
     * resolved against the parameters of the current iteration.
     */
    private TestCallMementoInfo getCallMementoInfo(List<DatasetParameter> currentIterationParams,
        List<TestStepResult> stepResults)
    {
        final List<TestStepMemento> testStepMementoList = stepResults.stream()
            .map(TestStepResult::getTestStepMemento)
            .collect(Collectors.toList());
        return testCallMementoManager.buildTestCallMementoInfo(testStepMementoList, currentIterationParams);
    }

    /**
     * Uses the first iteration only, in the same way as populateV1Iterations; a run with none
     * leaves the bean unchanged.
     */
    private void populateV2IterationsOrSteps(TestRun run, TestRunBeanV2 bean, TestType testTypeId)
    {
        final int runId = run.getID();
        datasetMementoManager
            .getRunIterations(runId)
            .stream()
            .findFirst()
            .map(iid -> datasetMementoManager.getIteration(runId, iid))
            .ifPresent(it -> populateV2IterationDetails(run, it, bean, testTypeId));
    }

    /**
     * Exposes the single iteration as top-level parameter beans. Manual tests get steps, skipping
     * results that have no step memento, while other types get null steps. Iterations are cleared
     * because the one iteration has already been flattened into parameters and steps.
     */
    private void populateV2IterationDetails(TestRun run, DatasetIteration iteration, TestRunBeanV2 bean,
        TestType testTypeId)
    {
        final List<DatasetParameter> params = iteration.getParameters();

        bean.setParameters(
            params.stream()
                .map(datasetMementoFactory::createParameterBean)
                .collect(Collectors.toList())
        );

        if (testTypeId == TestType.MANUAL)
        {
            final List<TestStepResult> stepResults = getIterationStepResults(run, iteration);
            final TestCallMementoInfo testCallMementoInfo = getCallMementoInfo(iteration.getParameters(), stepResults);
            bean.setSteps(
                stepResults.stream()
                    .filter(stepResult -> stepResult.getTestStepMemento() != null)
                    .map(stepResult -> createStepV2BeanWithContext(stepResult, run, params, testCallMementoInfo))
                    .collect(Collectors.toList())
            );
        }
        else
        {
            bean.setSteps(null);
        }
        bean.setIterations(null);
    }

    /**
     * Each iteration of the run becomes an iteration bean, while the top-level parameters and
     * steps are set to null.
     */
    private void populateV2Iterations(TestRun run, TestRunBeanV2 bean)
    {
        final int runId = run.getID();
        bean.setIterations(
            datasetMementoManager
                .getRunIterations(runId)
                .stream()
                .map(iid -> datasetMementoManager.getIteration(runId, iid))
                .map(datasetMementoFactory::createIterationBean)
                .collect(Collectors.toList())
        );
        bean.setParameters(null);
        bean.setSteps(null);
    }

    /**
     * Each result goes through the single-result public path, so each one loads its own iteration
     * parameters and call-memento info.
     */
    private void populateV1AllSteps(TestRun run, TestRunBeanV1 bean)
    {
        bean.setSteps(testStepResultService.findByRunStatus(run).stream().map(this::createStepWikiBean).collect
            (Collectors.toList()));
    }

    /**
     * Same as the V1 variant, but each result becomes a V2 bean built in its own run's context.
     */
    private void populateV2AllSteps(TestRun run, TestRunBeanV2 bean)
    {
        bean.setSteps(testStepResultService.findByRunStatus(run).stream().map(this::createStepV2Bean).collect
            (Collectors.toList()));
    }

    /**
     * Without a test memento, the error is logged and the examples and outline stay unset.
     * Examples come from testRunManager, and the outline is the Cucumber step text for the run's
     * test version, or null when there is none.
     */
    private void populateCucumberFields(Issue testIssue, TestRun run, TestRunBean bean)
    {
        if (run.getTestMemento() == null)
        {
            LOGGER.error("Test memento not found for test run id {} ", run.getID());
            return;
        }

        bean.setExamples(testRunManager.getExampleResults(run).stream()
            .map(it -> TestExampleResultBean.create(it, true))
            .collect(Collectors.toList()));

        TestVersion testVersion = testVersionManager.getTestVersion(run.getTestVersionId(), testIssue);

        bean.setScenarioOutline(cucumberDefinitionManager
            .getStepsText(new ExportTarget(testIssue, testVersion), run)
            .orElse(null));
    }

    /**
     * Without a test memento, the error is logged and the definition stays unset; otherwise the
     * memento's generic path is exposed.
     */
    private void populateGenericDefinition(TestRunBean bean, TestRun run)
    {
        if (run.getTestMemento() == null)
        {
            LOGGER.error("Test memento not found for test run id {} ", run.getID());
            return;
        }
        bean.setDefinition(run.getTestMemento().getGenericPath());
    }

    /**
     * Returns null for the marker value or when testRunManager finds no user; otherwise it returns
     * the user's name from getName, whereas the run user elsewhere is shown with getUsername.
     */
    @Nullable
    private String getAssignee(TestRun run, Issue testExecIssue)
    {
        // marker value stored for runs without an assignee
        if (!"\u241eunassigned\u241e".equals(run.getAssignee()))
        {
            ApplicationUser assignee = testRunManager.getAssigneeUser(run, testExecIssue);
            if (assignee != null)
            {
                return assignee.getName();
            }
        }

        return null;
    }

    /**
     * Returns an empty list when the custom field is not configured or the execution issue has no
     * value for it.
     */
    private List<String> getTestEnvironments(Issue testExecIssue)
    {
        CustomField testEnvironmentsCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);

        if (testEnvironmentsCF != null)
        {
            // The field value is a collection of labels, or null when no environment is set.
            Collection<Label> labels = (Collection<Label>)testExecIssue.getCustomFieldValue(testEnvironmentsCF);
            if (labels != null)
            {
                return labels.stream()
                    .map(Label::getLabel)
                    .collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }

    /**
     * Fix versions without an id are skipped, and the id is sent as a string.
     */
    private List<VersionBean> getFixVersionBeans(Issue testExecIssue)
    {
        return testExecIssue.getFixVersions().stream()
                .filter( it -> it.getId() != null )
                .map( it -> new VersionBean( it.getId().toString(), it.getName(), it.getDescription() ))
                .collect( Collectors.toList());
    }


    /**
     * Browse permission on the execution issue decides between the full bean and the placeholder
     * from createNotAllowed.
     */
    @Override
    public TestRunTraceabilityBean createTraceabilityBean(TestRunAdapter testRunAdapter) {
        boolean isAllowedToSee = permissionService.canBrowse(testRunAdapter.getTestExecIssue());
        return isAllowedToSee ? buildTraceabilityBean(testRunAdapter) : createNotAllowedTraceabilityBean();
    }

    /**
     * Builds the traceability variant of the shared fields. It adds relative dates next to the
     * absolute ones, uses the stored user value, filters defects by visibility, carries no
     * attachments, and adds the execution revision and the run's progress.
     */
    private TestRunTraceabilityBean buildTraceabilityBean(TestRunAdapter testRunAdapter) {

        TestRun run = testRunAdapter.getTestRun();
        Issue testIssue = testRunAdapter.getTestIssue();
        Issue testExecIssue = testRunAdapter.getTestExecIssue();

        TestRunStatus status = statusManager.getTestRunStatus(run.getStatus());
        String statusName = "";
        String statusColor = statusName;

        if (status != null)
        {
            statusName = status.getName();
            statusColor = status.getColor();
        }

        // Relative and absolute forms of each date are both set, and each is null when the date is
        // missing.
        String startDateRelative = run.getStartDate() != null
            ? RavenDateFormatter.getInstance().formatRelative(run.getStartDate())
            : null;

        String finishDateRelative = run.getFinishDate() != null
            ? RavenDateFormatter.getInstance().formatRelative(run.getFinishDate())
            : null;

        String startDate = run.getStartDate() != null
            ? RavenDateFormatter.getInstance().format(run.getStartDate())
            : null;

        String finishDate = run.getFinishDate() != null
            ? RavenDateFormatter.getInstance().format(run.getFinishDate())
            : null;

        // Computed inline in the same way as calculateDuration, giving null unless both dates are
        // present.
        Long duration = run.getStartDate() != null && run.getFinishDate() != null
            ? run.getFinishDate().getTime() - run.getStartDate().getTime()
            : null;

        String assignee = getAssignee(run, testExecIssue);
        // The user is the stored value as it is, not resolved to a username as in
        // createBeanForIssue.
        String user = run.getUser();

        List<String> testEnvironments = getTestEnvironments(testExecIssue);
        List<TestRunDefectTraceabilityBean> defects = getTraceabilityDefectBeans(run);
        List<VersionBean> fixVersions = getFixVersionBeans(testExecIssue);

        // Attachments are always empty in traceability beans; none are loaded.
        List<AttachmentBean> attachments = Collections.emptyList();

        // The revision is read from the execution issue only when the revision custom field
        // exists; otherwise it stays null.
        CustomField testExecRevisionCF = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        String revision = null;

        if (testExecRevisionCF != null)
        {
            revision = (String) testExecIssue.getCustomFieldValue(testExecRevisionCF);
        }

        return new TestRunTraceabilityBean(run.getID(), statusName, testIssue.getKey(), testExecIssue.getKey(),
                assignee, user, startDateRelative, finishDateRelative, startDate, finishDate, duration, defects,
                attachments, run.getComment(), testEnvironments, fixVersions, statusColor, revision, testRunManager.getProgress(run));
    }

    private TestRunTraceabilityBean createNotAllowedTraceabilityBean()
    {
        return TestRunTraceabilityBean.createNotAllowed();
    }



    private String getStatusName(int statusId)
    {
        // An unknown step status id gives an empty name, as for run statuses.
        return stepStatusManager.findStatus(statusId).map(stepStatus -> stepStatus.getName()).orElse("");
    }
}
