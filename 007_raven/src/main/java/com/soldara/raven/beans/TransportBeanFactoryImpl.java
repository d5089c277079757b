/*
 * Builds the beans that REST resources, the run page and exports receive: step results, steps,
 * defects, attachments, activity entries, Gherkin example tables and V1/V2 export views of a test
 * run. Each public method reads through the injected managers, repositories and services, then
 * copies, renders or formats the values into a bean. Private helpers share two jobs: turning
 * defect rows into TestRunDefectBean objects, and turning stored attachments into AttachmentBean
 * objects, each with a global, step or embedded context. A run counts as data-driven when its
 * parameter mementos say so, and step contexts of such runs also carry the iteration's rank and
 * id. Local defects are resolved through the issue manager and remote ones, those with an app id,
 * through the remote issue service.
 */
package com.soldara.raven.beans;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.util.FileIconBean;
import com.atlassian.jira.web.util.FileIconUtil;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.UserPickerValueFactory;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.ExampleBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.beans.testrunoverallsection.EntityContextBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.bean.TestRunStepAttachmentBean;
import com.soldara.raven.dao.bean.DefectRecordBean;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.deprecated.v1.teststep.beans.TestStepBeanFactory;
import com.soldara.raven.rest.api.v2.dataset.beans.ParamMementoBeanRest;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.modulartests.TestCallMementoManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.BeanUtils;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.spliterators.StreamUtils;
import com.soldara.raven.validator.IssueRetrievalValidator;

import gherkin.ast.Examples;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Iterables.transform;
import static com.soldara.raven.activity.TestRunActivityType.EDIT_FINISH_DATE;
import static com.soldara.raven.activity.TestRunActivityType.EDIT_START_DATE;
import static com.soldara.raven.activity.TestRunActivityType.IMPORT_TEST_RUN_RESULT;
import static com.soldara.raven.attachment.AttachmentEntityType.TEST_EXAMPLE_STEP;
import static com.soldara.raven.model.customfields.CustomFieldType2.USER_PICKER;
import static com.soldara.raven.util.FunctionUtil.callFunctionOrDefault;
import static com.soldara.raven.util.TextUtils.renderWikiFieldToHTML;
import static com.soldara.raven.util.dataset.ParamConverterUtil.convertField;
import static com.soldara.raven.util.dataset.ParamConverterUtil.convertFieldForRest;
import static java.util.Arrays.asList;
import static java.util.Comparator.comparingLong;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;
import static org.apache.commons.lang3.StringUtils.trim;

/**
 * Implemented purely by composition: every collaborator is passed to the constructor and kept in a
 * final field, and the class keeps no mutable state of its own between calls.
 */
public class TransportBeanFactoryImpl implements TransportBeanFactory {

    /**
     * Used only for the debug message when a memento has no example tables and for the error
     * logged when one iteration's status information cannot be read.
     */
    private static final Logger logger = LoggerFactory.getLogger(TransportBeanFactoryImpl.class);

    /**
     * Gives step statuses, run results, example results, assignees, and whether a run has step or
     * run results; several builders use those checks to decide which sections to fill.
     */
    private final TestRunManager testRunManager;

    private final IssueManager issueManager;

    /**
     * Lookups by entity id and AttachmentEntityType (TEST_RUN, TEST_STEP, TEST_STEP_RESULT,
     * TEST_EXAMPLE_STEP), plus the per-run step-result attachment rows used in the overall
     * section.
     */
    private final RavenAttachmentService attachmentService;

    private final FileIconUtil fileIconUtil;

    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    private final TestRunRepository testRunRepository;

    private final UserManager userManager;

    /**
     * Maps a stored run status id to a TestRunStatus; the result is used without a null check, so
     * stored ids are expected to resolve.
     */
    private final TestStatusManager statusManager;

    /**
     * Maps a stored step status id to a TestStepStatus, whose name and bean feed every step result
     * builder here.
     */
    private final TestStepStatusManager stepStatusManager;

    /**
     * Its baseUrl() forms local defect browse URLs and the base passed to local defect retrieval
     * beans.
     */
    private final JiraBaseUrls jiraBaseUrls;

    /**
     * Resolves remote defects from the issue id, given as a string, together with the defect's app
     * id; it may return null when no link is found.
     */
    private final RemoteIssueService remoteIssueService;

    private final IssueFieldRepresentationBuilder issueFieldRepresentationBuilder;

    private final RavenTestRunWikiRendererService testRunWikiRendererService;

    private final TestStepBeanFactory testStepBeanFactory;

    /**
     * Source of a step result's field values, which carry the step's fields for wiki beans, and of
     * a run's custom field values for the V2 export.
     */
    private final RavenFieldManager ravenFieldManager;

    private final TestStepResultManager testStepResultManager;

    /**
     * Gives the run-level defects, the step-level defects of one result, and the flat defect
     * records across all step results of a run.
     */
    private final DefectManager defectManager;

    /**
     * Gives every context title and the two field labels that mark an imported date change, all
     * read by key.
     */
    private final I18nHelper i18n;

    /**
     * Gives iteration parameters by iteration id, a run's iterations and parameters, and single
     * iterations by id; the data-driven context and the exports depend on it.
     */
    private final DatasetMementoManager datasetMementoManager;

    /**
     * Its parameter mementos decide whether a run is data-driven; it also supplies per-iteration
     * status information for the V2 export.
     */
    private final DatasetMementoService datasetMementoService;

    private final AttachmentBeanFactory attachmentBeanFactory;

    private final IssueRetrievalValidator issueRetrievalValidator;

    private final GherkinManager gherkinManager;

    /**
     * Builds the TestCallMementoInfo shared across a batch of step results, so called test steps
     * get their call bean and resolved parameters.
     */
    private final TestCallMementoManager testCallMementoManager;

    /**
     * Turns a step memento's test call memento id into the memento; an empty result sends the step
     * down the plain field value path.
     */
    private final TestCallMementoRepository testCallMementoRepository;

    /**
     * Decides the archived flag of both export beans.
     */
    private final ArchivableEntityFilter archivableEntityFilter;

    private final TestVersionManager testVersionManager;

    /**
     * Only TestRunDefectBean objects, AttachmentBean objects and export beans are produced below;
     * these three labels are not read by any method shown here.
     */
    private static final String STEP = "Step";

    private static final String DATA = "Data";

    private static final String EXPECTED_RESULT = "Expected Result";

    /**
     * The defect processing happens in batches, this is the size of every batch
     */
    private static final int DEFECT_BATCH_SIZE = 1000;

    /**
     * Only stores each collaborator; nothing is called during construction, so the order in which
     * the container supplies them does not matter.
     */
    public TransportBeanFactoryImpl(final TestRunManager testRunManager,
                                    final RavenAttachmentService attachmentService,
                                    final IssueManager issueManager,
                                    final FileIconUtil fileIconUtil,
                                    final DateTimeFormatterFactory dateTimeFormatterFactory,
                                    final TestRunRepository testRunRepository,
                                    final UserManager userManager,
                                    final TestStatusManager statusManager,
                                    final TestStepStatusManager stepStatusManager,
                                    final JiraBaseUrls jiraBaseUrls,
                                    final RemoteIssueService remoteIssueService,
                                    final RavenTestRunWikiRendererService testRunWikiRendererService,
                                    final IssueFieldRepresentationBuilder issueFieldRepresentationBuilder,
                                    final TestStepBeanFactory testStepBeanFactory,
                                    final RavenFieldManager ravenFieldManager,
                                    final TestStepResultManager testStepResultManager,
                                    final DefectManager defectManager,
                                    final I18nHelper i18n,
                                    final DatasetMementoManager datasetMementoManager,
                                    final DatasetMementoService datasetMementoService,
                                    final AttachmentBeanFactory attachmentBeanFactory,
                                    final IssueRetrievalValidator issueRetrievalValidator,
                                    final GherkinManager gherkinManager,
                                    final TestCallMementoManager testCallMementoManager,
                                    final TestCallMementoRepository testCallMementoRepository,
                                    final ArchivableEntityFilter archivableEntityFilter,
                                    final TestVersionManager testVersionManager) {
        this.testRunManager = testRunManager;
        this.attachmentService = attachmentService;
        this.issueManager = issueManager;
        this.fileIconUtil = fileIconUtil;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.testRunRepository = testRunRepository;
        this.userManager = userManager;
        this.statusManager = statusManager;
        this.stepStatusManager = stepStatusManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.remoteIssueService = remoteIssueService;
        this.issueFieldRepresentationBuilder = issueFieldRepresentationBuilder;
        this.testRunWikiRendererService = testRunWikiRendererService;
        this.testStepBeanFactory = testStepBeanFactory;
        this.ravenFieldManager = ravenFieldManager;
        this.testStepResultManager = testStepResultManager;
        this.defectManager = defectManager;
        this.i18n = i18n;
        this.datasetMementoManager = datasetMementoManager;
        this.datasetMementoService = datasetMementoService;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.issueRetrievalValidator = issueRetrievalValidator;
        this.gherkinManager = gherkinManager;
        this.testCallMementoManager = testCallMementoManager;
        this.testCallMementoRepository = testCallMementoRepository;
        this.archivableEntityFilter = archivableEntityFilter;
        this.testVersionManager = testVersionManager;
    }

    /**
     * Builds the flat step result bean from the status name, keys of the defect issues, the step's
     * text fields, the live step's attachments and the result's own evidences. Index and texts
     * come from the step memento captured at execution and fall back to the live TestStep, then to
     * 0 or an empty string.
     */
    @Override
    public TestStepResultBean createTestStepResultBean(final TestStepResult tsr) {
        // Unlike createTestStepResultWikiBean, which returns a failed OperationResult for null,
        // this builder throws.
        if (tsr == null) {
            throw new IllegalArgumentException("null tsr");
        }
        String statusName = getStepStatusName(tsr.getStatus());
        // Every defect's issue id goes through the issue manager and ids that give no issue are
        // filtered out, so the key list can be shorter than the defect list.
        List<String> defects = this.defectManager.getStepDefectsList(tsr).stream()
                .map(TestRunDefect::getDefectIssue)
                .map(this.issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(Issue::getKey)
                .collect(Collectors.toList());
        TestStep testStep = tsr.getTestStep();
        // A memento, when present, is preferred field by field. Because Optional.map treats a null
        // return as empty, a memento whose step text is null still takes that one field from the
        // live step, while the other fields come from the memento.
        Optional<TestStepMemento> memento = Optional.ofNullable(tsr.getTestStepMemento());
        // Worked example: memento index 3 gives 3; no memento and live step index 5 gives 5; with
        // neither, callFunctionOrDefault supplies the default 0.
        int index = memento.map(TestStepMemento::getIndex)
                .orElseGet(() -> callFunctionOrDefault(testStep, TestStep::getIndex, 0));
        String step = memento.map(TestStepMemento::getStep)
                .orElseGet(() -> callFunctionOrDefault(testStep, TestStep::getStep, ""));
        String data = memento.map(TestStepMemento::getData)
                .orElseGet(() -> callFunctionOrDefault(testStep, TestStep::getData, ""));
        String expectedResult = memento.map(TestStepMemento::getExpectedResult)
                .orElseGet(() -> callFunctionOrDefault(testStep, TestStep::getExpectedResult, ""));

        // Attachments of the step definition, as opposed to the evidences below, which belong to
        // this execution result.
        final List<AttachmentBean> attachments = this.getAttachments(tsr);

        // Evidence beans already carry the step or iteration context built by
        // createStepEvidenceBeans.
        final List<AttachmentBean> evidences = this.createStepEvidenceBeans(tsr);
        String actualResult = tsr.getActualResult();

        return new TestStepResultBean(tsr.getID(), index, step, data, expectedResult, statusName, tsr.getComment(), defects, attachments, evidences, actualResult);
    }

    /**
     * A null app id marks a defect stored as a local issue; any other value sends it to the remote
     * issue service. An empty Optional means the issue could not be retrieved for this user or no
     * remote link was found, and every caller drops it.
     */
    private Optional<TestRunDefectBean> createTestRunDefectBeanWithIssueValidation(TestRunDefect defect, final ApplicationUser user) {
        return defect.getAppId() == null
                ? createLocalDefectBean(defect, user)
                : createRemoteDefectBean(defect);
    }

    /**
     * Same routing as createTestRunDefectBeanWithIssueValidation, plus a step context. Whether the
     * run is data-driven is recomputed from its parameter mementos for each defect, so a result
     * with many defects repeats that lookup.
     */
    private Optional<TestRunDefectBean> createStepResultDefectBeanWithIssueValidation(final TestStepResult stepResult, TestRunDefect defect, final ApplicationUser user) {
        boolean shouldShowIterationRank = DataDrivenTestChecks.isDataDriven(this.datasetMementoService.getParameterMementos(defect.getTestRun()));
        return (defect.getAppId() == null
                ? createLocalDefectBean(defect, user)
                : createRemoteDefectBean(defect))
                .map(bean -> this.addStepContextToTestRunDefect(bean, stepResult, shouldShowIterationRank));
    }

    /**
     * The remote lookup key is the defect issue id turned into a string, e.g. 10042 becomes
     * "10042", paired with the app id. Unlike createRemoteTestRunDefectBean, no workflow status
     * color is set on this bean.
     */
    private Optional<TestRunDefectBean> createRemoteDefectBean(TestRunDefect defect) {
        return Optional.ofNullable(
                this.remoteIssueService.getRemoteLinkBean(defect.getDefectIssue() + "", defect.getAppId()))
                .map(remoteLink -> TestRunDefectBean.builder()
                        .withId(remoteLink.getId())
                        .withKey(remoteLink.getKey())
                        .withSummary(remoteLink.getSummary())
                        .withIconUrl(remoteLink.getIconUrl())
                        .withStatus(remoteLink.getStatus())
                        .withUrl(remoteLink.getUrl())
                        .withAppId(defect.getAppId())
                        .withResolved(remoteLink.isResolved())
                        .withDefectEntity(defect.getID())
                        .build());
    }

    /**
     * IssueRetrievalValidator decides, for the given user, whether the issue may be returned; if
     * it returns empty, the defect is left out of the caller's list.
     */
    private Optional<TestRunDefectBean> createLocalDefectBean(TestRunDefect defect, final ApplicationUser user) {
        return this.issueRetrievalValidator.retrieveTest(defect.getDefectIssue(), user)
                .map(test ->
                        TestRunDefectBean.builder()
                                .withIssueRetrievalBean(test, this.jiraBaseUrls.baseUrl())
                                .withDefectEntity(defect.getID())
                                .build());
    }

    /**
     * Resolves the wiki renderer for the result's run and uses the result's own iteration, then
     * delegates to the iteration-aware overload.
     */
    @Override
    public OperationResult<TestStepResultWikiBean> createTestStepResultWikiBean(final TestStepResult tsr) {
        if (tsr == null) {
            return OperationResult.fail("TestStepResult is null");
        }

        return createTestStepResultWikiBean(tsr, testRunWikiRendererService.getRendererForRun(tsr.getTestRun()), tsr.getTestRunIteration());
    }

    /**
     * Export variant: the caller supplies the field values and dataset parameters, and
     * convertFieldForRest rewrites those field beans in place before they are attached. Defects
     * are resolved for the logged-in user and evidences come through attachmentBeanFactory, so
     * they carry no entity context.
     */
    @Override
    public TestStepResultWikiBean createTestStepResultWikiBeanToExport(TestStepResult tsr, WikiRendererFactory wikiRendererFactory, FieldValuesBean fieldValuesBean, List<DatasetParameter> parameters) {
        // The same status id fills the current status bean and is excluded from the transition
        // list.
        int statusId = tsr.getStatus();
        StatusBean status = new StatusBean(stepStatusManager.getStepStatus(statusId));

        fieldValuesBean.getFields().forEach(field -> convertFieldForRest(field, parameters));

        return new TestStepResultWikiBean(tsr.getID(),
                getStepIndex(tsr),
                status,
                getAvailableTestStepTransitions(statusId),
                getCommentWiki(tsr),
                getTestStepDefects(tsr, UserUtil.getLoggedInUser()),
                getStepAttachments(tsr),
                getTestStepResultEvidences(tsr),
                getActualResultWiki(tsr, wikiRendererFactory),
                fieldValuesBean);
    }

    /**
     * The live step's attachments; a result whose TestStep is gone gives an empty list, not an
     * error.
     */
    private List<AttachmentBean> getAttachments(final TestStepResult tsr) {
        return Optional.ofNullable(tsr.getTestStep())
                .map(this::createStepAttachmentBeans)
                .orElseGet(Collections::emptyList);
    }

    /**
     * The comment is rendered with the render context of the run's test issue, while the actual
     * result uses the caller's renderer factory. The trimmed raw text travels with the HTML so
     * clients can both edit and show it.
     */
    private WikiFieldBean getCommentWiki(final TestStepResult tsr) {
        // The issue object is used directly, so the run's test issue id must resolve to an
        // existing issue.
        Issue testRunIssue = this.issueManager.getIssueObject(tsr.getTestRun().getTestIssueId());
        String comment = renderWikiFieldToHTML(trim(tsr.getComment()), testRunIssue.getIssueRenderContext());
        return new WikiFieldBean(trim(tsr.getComment()), comment);
    }

    /**
     * The raw text is trimmed both before rendering and for the raw copy, so the two values match
     * except for the markup.
     */
    private WikiFieldBean getActualResultWiki(final TestStepResult tsr, WikiRendererFactory wikiRendererFactory) {
        String actualResult = renderWikiFieldToHTML(trim(tsr.getActualResult()), wikiRendererFactory);
        return new WikiFieldBean(trim(tsr.getActualResult()), actualResult);
    }

    /**
     * Memento index first, then the live step index, then 0. For example, a memento index 2 wins
     * over a live index 7, and a result with neither gives 0. The step and defect contexts use
     * this same rule.
     */
    private int getStepIndex(final TestStepResult tsr) {
        // TODO see if there is a simplification possible here.
        if (tsr.getTestStepMemento() == null) {
            return Optional.ofNullable(tsr.getTestStep())
                    .map(TestStep::getIndex)
                    .orElse(0);
        } else {
            return Optional.ofNullable(tsr.getTestStepMemento())
                    .map(TestStepMemento::getIndex)
                    .orElse(0);
        }
    }

    /**
     * Beans that attachmentBeanFactory cannot produce are skipped, so the evidence list may hold
     * fewer entries than the stored attachments.
     */
    private List<AttachmentBean> getTestStepResultEvidences(final TestStepResult tsr) {
        return this.attachmentService.getAttachments(tsr.getID(), AttachmentEntityType.TEST_STEP_RESULT).stream()
                .map(this.attachmentBeanFactory::toBean)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Gives defect beans without any entity context; only createTestStepDefectBeans adds the step
     * context.
     */
    private List<TestRunDefectBean> getTestStepDefects(final TestStepResult tsr, final ApplicationUser user) {
        return this.defectManager.getStepDefectsList(tsr).stream()
                .map(t -> this.createTestRunDefectBeanWithIssueValidation(t, user))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Every step status except the current one. For example, with statuses To Do, Pass and Fail
     * and a current Fail, the list is To Do and Pass, in the manager's order.
     */
    private List<StatusBean> getAvailableTestStepTransitions(int statusId) {
        return this.testRunManager.getAllStepStatuses().stream()
                .filter(stepStatus -> stepStatus.getId() != statusId)
                .map(StatusBean::new)
                .collect(Collectors.toList());
    }

    /**
     * Builds a bean for a step that has only a status and field values: id -1, index taken from
     * the field bean's rank, empty comment, actual result, defects and evidences. The step
     * attachments come from the field bean's entity id, which is read as a test step id.
     */
    @Override
    public TestStepResultWikiBean createTestStepResultWithOnlyStatus(
            FieldValuesBean fieldBean,
            @Nullable DatasetIteration iteration,
            TestStepStatus status) {
        // A null iteration gives an empty parameter list, so convertFieldForRest has no parameters
        // to apply to the fields.
        List<DatasetParameter> parameterList = Optional.ofNullable(iteration).map(DatasetIteration::getParameters).orElseGet(Collections::emptyList);
        fieldBean.getFields().forEach(fieldValueBean -> convertFieldForRest(fieldValueBean, parameterList));

        // The rank is narrowed with an int cast, so the index is only exact while the rank fits in
        // an int.
        return new TestStepResultWikiBean(-1,
                (int) fieldBean.getRank(),
                new StatusBean(status),
                getAvailableTestStepTransitions(status.getId()),
                new WikiFieldBean("", ""),
                Collections.emptyList(),
                getStepAttachments(fieldBean.getEntityId()),
                Collections.emptyList(),
                new WikiFieldBean("", ""),
                fieldBean
        );
    }

    /**
     * Goes through attachmentBeanFactory by step id, unlike getAttachments, which builds beans
     * with createAttachmentBean; both give an empty list when the live step is missing.
     */
    private List<AttachmentBean> getStepAttachments(final TestStepResult tsr) {
        return Optional.ofNullable(tsr.getTestStep())
                .map(TestStep::getID)
                .map(this::getStepAttachments)
                .orElseGet(Collections::emptyList);
    }

    private List<AttachmentBean> getStepAttachments(int testStepId) {
        return this.attachmentService.getAttachments(testStepId, AttachmentEntityType.TEST_STEP).stream()
                .map(this.attachmentBeanFactory::toBean)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Parameters come from the iteration when one is given, else an empty list. The result fails
     * when the field manager finds no field values for the result. This single-result path does
     * not look at test call mementos; the batch path below does.
     */
    @Override
    public OperationResult<TestStepResultWikiBean> createTestStepResultWikiBean(final TestStepResult tsr, final WikiRendererFactory wikiRendererFactory, @Nullable TestRunIteration iteration) {

        final List<DatasetParameter> params = Optional.ofNullable(iteration)
                .map(TestRunIteration::getID)
                .map(this.datasetMementoManager::getIterationParameters)
                .orElse(Collections.emptyList());

        // Read once per call and passed down for defect retrieval; when nobody is logged in the
        // user is null and the validator receives null.
        ApplicationUser loggedInUser = UserUtil.getLoggedInUserOpt().orElse(null);
        return this.ravenFieldManager
                .findResultFieldValues(tsr).map(fieldValuesBean -> this.createTestStepResultWikiBean(fieldValuesBean, tsr, wikiRendererFactory, params, loggedInUser))
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Error creating Step Result wiki data"));
    }

    /**
     * Batch form: iteration parameters and the test call memento info are built once for all
     * results, then every result is converted. The first failure makes the whole answer a 500
     * error; otherwise the beans keep the input order.
     */
    @Override
    public ServiceResultBean<List<TestStepResultWikiBean>> createTestStepResultWikiBeans(final List<TestStepResult> tsr, final WikiRendererFactory wikiRendererFactory, @Nullable final TestRunIteration iteration) {
        final List<DatasetParameter> params = Optional.ofNullable(iteration)
                .map(TestRunIteration::getID)
                .map(this.datasetMementoManager::getIterationParameters)
                .orElse(Collections.emptyList());
        ApplicationUser loggedInUser = UserUtil.getLoggedInUserOpt().orElse(null);

        // Results without a memento add null entries, so the list stays the same length as the
        // input when it reaches buildTestCallMementoInfo.
        final List<TestStepMemento> mementos = tsr.stream().map(TestStepResult::getTestStepMemento).collect(Collectors.toList());
        final TestCallMementoInfo tcmInfo = this.testCallMementoManager.buildTestCallMementoInfo(mementos, params);

        final List<OperationResult<TestStepResultWikiBean>> results = tsr
                .stream().map(item -> this.createTestStepResultWikiBean(tcmInfo, item, wikiRendererFactory, params, loggedInUser)).collect(Collectors.toList());

        // Only the first failure message is reported. For example, with three results where the
        // second fails, the response is an error with that message and no partial list.
        final Optional<String> errMessage = results.stream().filter(OperationResult::failed).map(OperationResult::getMessage).findFirst();
        if (errMessage.isPresent()) {
            return ServiceResultBean.error(errMessage.get(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        } else {
            return ServiceResultBean.success(results.stream().map(OperationResult::get).collect(Collectors.toList()));
        }

    }

    /**
     * Per-result step of the batch. When the step memento points to a test call memento found in
     * the repository and the shared info holds a call bean for it, the field values get that call
     * bean and the call's resolved parameters replace the iteration parameters.
     */
    private OperationResult<TestStepResultWikiBean> createTestStepResultWikiBean(
            final TestCallMementoInfo tcmInfo, final TestStepResult tsr, final WikiRendererFactory wikiRendererFactory, final List<DatasetParameter> params, final ApplicationUser user) {
        final Optional<TestCallMemento> testCallMemento = Optional.ofNullable(tsr.getTestStepMemento())
                .map(TestStepMemento::getTestCallMementoId)
                .flatMap(this.testCallMementoRepository::findById);

        // The inner Optional from getStepCallFieldValuesBean is taken as is: if a call bean exists
        // but the result has no field values, there is no fallback and the result fails. The plain
        // lookup is used only when no call bean applies.
        final Optional<FieldValuesBean> fieldValuesBean = testCallMemento
                .map(TestCallMemento::getID)
                .flatMap(tcmInfo::getTestCallBeanForMemento)
                .map((tcb) -> getStepCallFieldValuesBean(tcb, tsr))
                .orElseGet(() -> this.ravenFieldManager.findResultFieldValues(tsr));

        final int statusId = tsr.getStatus();
        final StatusBean statusBean = new StatusBean(stepStatusManager.getStepStatus(statusId));
        // For called steps the resolved call parameters are used; for other steps, and when info
        // resolves nothing, the iteration parameters are used.
        final List<DatasetParameter> resolvedParams = testCallMemento.map(TestCallMemento::getID).map(tcmInfo::getResolvedTestCallMementoParameters).orElse(params);

        // Field beans are rewritten in place before the wiki bean is built. The flag tells
        // convertField whether the step came from a test call, so both parameter lists can be
        // applied.
        fieldValuesBean.map(FieldValuesBean::getFields).ifPresent(fields -> fields.forEach(fieldValueBean -> convertField(fieldValueBean, resolvedParams, params, testCallMemento.isPresent())));

        return fieldValuesBean.map(fieldValuesBeanItem -> new TestStepResultWikiBean(tsr.getID(),
                        this.getStepIndex(tsr),
                        statusBean,
                        this.getAvailableTestStepTransitions(statusId),
                        this.getCommentWiki(tsr),
                        this.getTestStepDefects(tsr, user),
                        this.getAttachments(tsr),
                        this.createStepEvidenceBeans(tsr),
                        this.getActualResultWiki(tsr, wikiRendererFactory),
                        fieldValuesBeanItem))
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Error creating Step Result wiki data"));
    }

    /**
     * Attaches the call bean to the found field values by mutation; when the result has no field
     * values nothing is set and the empty Optional is returned.
     */
    private Optional<FieldValuesBean> getStepCallFieldValuesBean(final TestCallBean tcb, final TestStepResult tsr) {
        final Optional<FieldValuesBean> result = this.ravenFieldManager.findResultFieldValues(tsr);
        result.ifPresent(fieldValuesBean -> fieldValuesBean.setTestCallBean(tcb));
        return result;
    }

    /**
     * Used by the single-result path: parameters are applied with the two-argument convertField,
     * with no test call handling.
     */
    private TestStepResultWikiBean createTestStepResultWikiBean(
            FieldValuesBean fieldValuesBean, final TestStepResult tsr, final WikiRendererFactory wikiRendererFactory, final List<DatasetParameter> params, final ApplicationUser user) {
        int statusId = tsr.getStatus();
        StatusBean status = new StatusBean(stepStatusManager.getStepStatus(statusId));
        fieldValuesBean.getFields().forEach(fieldValueBean -> convertField(fieldValueBean, params));

        return new TestStepResultWikiBean(tsr.getID(),
                getStepIndex(tsr),
                status,
                getAvailableTestStepTransitions(statusId),
                getCommentWiki(tsr),
                getTestStepDefects(tsr, user),
                getAttachments(tsr),
                createStepEvidenceBeans(tsr),
                getActualResultWiki(tsr, wikiRendererFactory),
                fieldValuesBean);
    }

    /**
     * Unlike getTestStepDefects, each defect bean here carries a step context, with the iteration
     * when the run is data-driven; unresolved defects are dropped.
     */
    @Override
    public List<TestRunDefectBean> createTestStepDefectBeans(final TestStepResult tsr) {
        if (tsr == null) {
            throw new IllegalArgumentException("null tsr");
        }
        ApplicationUser loggedInUser = UserUtil.getLoggedInUserOpt().orElse(null);

        return this.defectManager.getStepDefectsList(tsr).stream()
                .map(t -> this.createStepResultDefectBeanWithIssueValidation(tsr, t, loggedInUser))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Includes the live step's attachments; createTestStepBeanWithoutAttachments skips that
     * lookup.
     */
    @Override
    public TestStepBean createTestStepBean(final TestStep testStep) {
        if (testStep == null) {
            throw new IllegalArgumentException("null testStep");
        }
        List<AttachmentBean> attachments = this.createStepAttachmentBeans(testStep);
        return new TestStepBean(testStep, attachments);
    }

    @Override
    public TestStepBean createTestStepBeanWithoutAttachments(final TestStep testStep) {
        if (testStep == null) {
            throw new IllegalArgumentException("null testStep");
        }
        return new TestStepBean(testStep, Collections.emptyList());
    }

    /**
     * Null is rejected here, then the wiki rendering is delegated to TestStepBeanFactory.
     */
    @Override
    public TestStepWikiBean createTestStepWikiBean(final TestStep testStep) {
        if (testStep == null) {
            throw new IllegalArgumentException("null testStep");
        }
        return this.testStepBeanFactory.createTestStepWikiBean(testStep);
    }

    /**
     * Builds the run header for the page: current status, relative start and finish dates (null
     * when unset), all selectable statuses and the executing user's name and display name.
     */
    @Override
    public TestRunInfoBean createTestRunStatusBean(final TestRun testRun, final TestRunStatus[] statuses) {
        if (testRun == null) {
            throw new IllegalArgumentException("null testRun");
        }

        TestRunStatus status = statusManager.getTestRunStatus(testRun.getStatus());
        TestRunStatusBean testRunStatusBean = new TestRunStatusBean(status);

        String startDate = null;
        String finishDate = null;
        if (testRun.getStartDate() != null) {
            startDate = RavenDateFormatter.getInstance().formatRelative(testRun.getStartDate());
        }
        if (testRun.getFinishDate() != null) {
            finishDate = RavenDateFormatter.getInstance().formatRelative(testRun.getFinishDate());
        }

        // Iterables.transform gives a lazy view; Lists.newArrayList below copies it, so each
        // status bean is built once.
        Iterable<TestRunStatusBean> statusesBeans = transform(asList(statuses), (
                (TestRunStatus testStatus) -> new TestRunStatusBean(testStatus)));

        // The stored user key is resolved; when no user is returned both name fields stay null
        // rather than failing.
        ApplicationUser user = this.userManager.getUserByKeyEvenWhenUnknown(testRun.getUser());
        String userDisplayName = user != null ? user.getDisplayName() : null;
        String username = user != null ? user.getName() : null;

        return new TestRunInfoBean(testRun.getID(), testRunStatusBean, startDate, finishDate, Lists.newArrayList(statusesBeans), username, userDisplayName);
    }

    /**
     * Iteration header: no run is read, only the given current status and the selectable statuses,
     * in array order.
     */
    @Override
    public TestRunIterationInfoBean createTestRunStatusBean(final TestRunStatus status,
                                                            final TestRunStatus[] statuses) {
        TestRunStatusBean testRunStatusBean = new TestRunStatusBean(status);

        List<TestRunStatusBean> statuses2 = Arrays.stream(statuses)
                .map(TestRunStatusBean::new)
                .collect(Collectors.toList());

        return new TestRunIterationInfoBean(testRunStatusBean, statuses2);
    }

    /**
     * Run-level defects only, not step defects, each with the global defect context; defects that
     * cannot be retrieved are left out.
     */
    @Override
    public List<TestRunDefectBean> createTestRunDefectBeans(@Nonnull final TestRun testRun) {
        requireNonNull(testRun);
        List<TestRunDefectBean> defectBeans = this.defectManager.findDefectsOfRun(testRun)
                .stream()
                .map(t -> this.createTestRunDefectBeanWithIssueValidation(t, UserUtil.getLoggedInUserOpt().orElse(null)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Each bean gets its own context object and its own i18n lookup.
        defectBeans.forEach(defectBean -> defectBean.setEntityContext(createGlobalDefectContext()));
        return defectBeans;
    }

    /**
     * Run-level and step-result defects in one list ordered by defect entity id. For example, run
     * defects 4 and 9 and step defects 2 and 7 give 2, 4, 7, 9. Step defects are only loaded when
     * the run has step results.
     */
    @Override
    public List<TestRunDefectBean> createAllTestRunDefectBeans(@Nonnull final TestRun testRun) {
        requireNonNull(testRun);

        final List<TestRunDefectBean> testRunDefectBeans = this.createTestRunDefectBeans(testRun);

        final List<TestRunDefectBean> testRunStepResultDefectBeans = this.testRunManager.hasTestStepResults(testRun)
                ? this.createTestRunStepResultDefectBeans(testRun)
                : Collections.emptyList();

        return Stream.concat(testRunDefectBeans.stream(), testRunStepResultDefectBeans.stream())
                .sorted(comparingLong(TestRunDefectBean::getDefectEntityId))
                .collect(Collectors.toList());
    }

    /**
     * Overall-section evidences of all step results of a run. Attachments are read in one call
     * using the distinct ids from the per-step rows, then joined back to those rows.
     */
    private List<AttachmentBean> createStepResultAttachmentBeans(final TestRun testRun) {
        final boolean dataDriven = DataDrivenTestChecks.isDataDriven(this.datasetMementoService.getParameterMementos(testRun));
        final List<TestRunStepAttachmentBean> attachmentInformation = this.attachmentService.getTestRunStepResultAttachments(testRun.getID());
        final Set<Integer> attachmentsIds = attachmentInformation.stream().map(TestRunStepAttachmentBean::getAttachmentId).collect(Collectors.toSet());
        // Duplicate ids keep the first attachment; null entries are dropped, and rows whose
        // attachment was not returned are filtered out below.
        final Map<Integer, Attachment> attachments = this.attachmentService.getAttachments(attachmentsIds).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(a -> a.getID(), a -> a, (a, b) -> a));

        // One bean per row, so an attachment referenced by two step rows appears twice, each with
        // its own context.
        return attachmentInformation.stream()
                .filter(s -> attachments.containsKey(s.getAttachmentId()))
                .map(s -> this.createOverallStepAttachmentBean(s, attachments.get(s.getAttachmentId()), dataDriven))
                .collect(Collectors.toList());
    }

    /**
     * Sets the step context, with the iteration when data-driven, on a bean built the same way as
     * every other attachment bean.
     */
    private AttachmentBean createOverallStepAttachmentBean(final TestRunStepAttachmentBean stepAttachmentInformation, final Attachment attachment, final boolean dataDriven) {
        final AttachmentBean attachmentBean = this.createAttachmentBean(attachment);
        final EntityContextBean context = this.createStepAttachmentContext(stepAttachmentInformation, dataDriven);
        attachmentBean.setEntityContext(context);
        return attachmentBean;
    }

    /**
     * Overall-section attachments of Cucumber run results: for each run result, the attachments of
     * every scenario step of its example results, shown under that result's rank.
     */
    private List<AttachmentBean> createEmbeddedCucumberResultAttachmentBeans(final TestRun testRun) {
        List<TestRunResult> results = this.testRunManager.getRunResults(testRun);
        // Keyed by run result id. If two results share an id the merge appends the second list to
        // the first, so the merge function needs a list that can be added to.
        Map<Integer, List<Attachment>> attachments = results.stream()
                .map(this::getTestRunResultAttachments)
                .collect(Collectors.toMap(Pair::getLeft,
                        Pair::getRight,
                        (o1, o2) -> {
                            o1.addAll(o2);
                            return o1;
                        },
                        HashMap::new));
        // Results with no attachments still have an empty entry, so the filter keeps them and
        // flatMap just adds nothing.
        return results.stream()
                .filter(r -> attachments.containsKey(r.getID()))
                .map(r -> this.createOverallStepAttachmentBeans(r.getTestResultRank(), attachments.get(r.getID())))
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }

    /**
     * Pairs a run result id with the TEST_EXAMPLE_STEP attachments of all scenario step ids across
     * that result's example results.
     */
    private Pair<Integer, List<Attachment>> getTestRunResultAttachments(final TestRunResult result) {
        final List<Attachment> attachments = this.testRunManager.getExampleResultsForResult(result).stream()
                .map(TestExampleResultBean::create)
                .map(bean -> this.attachmentService.getAttachments(bean.getAllScenarioStepsIds(), TEST_EXAMPLE_STEP))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return Pair.of(result.getID(), attachments);
    }

    /**
     * The same rank is used for every attachment of one run result.
     */
    private List<AttachmentBean> createOverallStepAttachmentBeans(final int rank, final List<Attachment> exampleAttachments) {
        return exampleAttachments.stream()
                .map(a -> this.createOverallStepAttachmentBean(rank, a))
                .collect(Collectors.toList());
    }

    /**
     * The embedded context takes the result rank as index and the attachment's entity id, which
     * for these attachments is the scenario step id.
     */
    private AttachmentBean createOverallStepAttachmentBean(final int rank, final Attachment attachment) {
        final AttachmentBean attachmentBean = this.createAttachmentBean(attachment);
        final EntityContextBean context = this.createEmbeddedAttachmentContext(rank, attachment.getEntityId());
        attachmentBean.setEntityContext(context);
        return attachmentBean;
    }

    /**
     * Step-result defects of a whole run from flat defect records. Local records (null app id) are
     * handled in chunks of DEFECT_BATCH_SIZE, each with one bulk issue lookup; remote records are
     * resolved one by one. Local beans come first, then remote ones.
     */
    private List<TestRunDefectBean> createTestRunStepResultDefectBeans(final TestRun testRun) {
        final boolean dataDriven = DataDrivenTestChecks.isDataDriven(datasetMementoService.getParameterMementos(testRun));
        final int testRunId = testRun.getID();

        final List<DefectRecordBean> defects = this.defectManager.getStepResultDefectRecords(testRunId);

        // For example, 2,500 local records give chunks of 1,000, 1,000 and 500, so three
        // getIssueObjects calls instead of 2,500 single lookups.
        final Stream<TestRunDefectBean> jiraDefects = StreamUtils.partition(defects.stream().filter(t -> t.getAppId() == null), DEFECT_BATCH_SIZE)
                .flatMap(batch -> this.createLocalStepResultDefectsBeans(batch, dataDriven));

        // Remote defects whose link is not found come back as null and are filtered out.
        final Stream<TestRunDefectBean> remoteDefects = defects.stream()
                .filter(t -> t.getAppId() != null)
                .map(t -> this.createRemoteStepResultDefectBean(t, dataDriven))
                .filter(Objects::nonNull);

        return Stream.concat(jiraDefects, remoteDefects).collect(Collectors.toList());
    }

    /**
     * One bulk lookup for the chunk's distinct issue ids. Records whose issue is not returned are
     * dropped, and the rest keep their input order.
     */
    private Stream<TestRunDefectBean> createLocalStepResultDefectsBeans(final List<DefectRecordBean> defectRecordChunk, final boolean dataDriven) {
        Set<Long> problemIds = defectRecordChunk.stream()
                .map(DefectRecordBean::getIssueId)
                .collect(Collectors.toSet());
        // Null issues are skipped and duplicate ids keep the first issue, so toMap cannot fail on
        // a repeated key.
        Map<Long, Issue> problems = this.issueManager.getIssueObjects(problemIds).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Issue::getId, x -> x, (x, y) -> x));
        return defectRecordChunk.stream()
                .filter(r -> problems.containsKey(r.getIssueId()))
                .map(r -> this.createStepResultDefectBean(r, problems.get(r.getIssueId()), dataDriven));
    }


    /**
     * Returns null, not an empty Optional, when no remote link is found;
     * createTestRunStepResultDefectBeans filters those nulls.
     */
    @Nullable
    private TestRunDefectBean createRemoteStepResultDefectBean(final DefectRecordBean defectRecordBean, final boolean dataDriven) {
        return Optional.ofNullable(this.getRemoteDefectIssue(defectRecordBean))
                .map(remoteLink -> this.createRemoteStepResultDefectBean(defectRecordBean, remoteLink, dataDriven))
                .orElse(null);
    }

    /**
     * The bean's entity id is the defect row id from the record, and the step context comes from
     * the same record.
     */
    private TestRunDefectBean createStepResultDefectBean(final DefectRecordBean defectRecordBean, final Issue issue, final boolean dataDriven) {
        final TestRunDefectBean defectBean = this.createLocalTestRunDefectBean(issue, defectRecordBean.getDefectEntityId());
        return this.addStepContextToTestRunDefect(defectBean, defectRecordBean, dataDriven);
    }

    private TestRunDefectBean createRemoteStepResultDefectBean(final DefectRecordBean defectRecordBean, final RemoteIssueLinkBean2 remoteLink, final boolean dataDriven) {
        final TestRunDefectBean defectBean = this.createRemoteTestRunDefectBean(remoteLink, defectRecordBean.getDefectEntityId(), defectRecordBean.getAppId());
        return this.addStepContextToTestRunDefect(defectBean, defectRecordBean, dataDriven);
    }

    /**
     * The record's numeric issue id is turned into a string with String.valueOf for the remote
     * lookup key.
     */
    @Nullable
    private RemoteIssueLinkBean2 getRemoteDefectIssue(final DefectRecordBean defectRecord) {
        return this.remoteIssueService.getRemoteLinkBean(String.valueOf(defectRecord.getIssueId()), defectRecord.getAppId());
    }

    /**
     * Built straight from a bulk-loaded Issue, without the per-user retrieval used for run-level
     * defects. The URL is the base URL, then /browse/, then the key, and a defect counts as
     * resolved when any resolution is set.
     */
    private TestRunDefectBean createLocalTestRunDefectBean(final Issue issue, final long entityId) {
        return TestRunDefectBean.builder()
                .withId(issue.getId())
                .withKey(issue.getKey())
                .withSummary(issue.getSummary())
                .withIconUrl(getIssueTypeIconUrl(issue))
                .withStatus(getIssueStatusName(issue))
                .withWkfStatusColor(getIssueStatusColor(issue))
                .withUrl(this.jiraBaseUrls.baseUrl() + "/browse/" + issue.getKey())
                .withResolved(Optional.ofNullable(issue.getResolution()).isPresent())
                .withDefectEntity(entityId)
                .build();
    }

    /**
     * Same fields as the local bean, taken from the remote link, including the status color and
     * the app id that marks it as remote.
     */
    private TestRunDefectBean createRemoteTestRunDefectBean(final RemoteIssueLinkBean2 remoteLink, final long entityId, final String appId) {
        return TestRunDefectBean.builder()
                .withId(remoteLink.getId())
                .withKey(remoteLink.getKey())
                .withSummary(remoteLink.getSummary())
                .withIconUrl(remoteLink.getIconUrl())
                .withStatus(remoteLink.getStatus())
                .withWkfStatusColor(remoteLink.getStatusColor())
                .withUrl(remoteLink.getUrl())
                .withAppId(appId)
                .withResolved(remoteLink.isResolved())
                .withDefectEntity(entityId)
                .build();
    }

    /**
     * Null-safe: an issue without a type gives a null icon URL instead of an exception.
     */
    @Nullable
    private String getIssueTypeIconUrl(final Issue issue) {
        return Optional.ofNullable(issue.getIssueType())
                .map(IssueConstant::getCompleteIconUrl)
                .orElse(null);
    }

    @Nullable
    private String getIssueStatusName(final Issue issue) {
        return Optional.ofNullable(issue.getStatus())
                .map(IssueConstant::getName)
                .orElse(null);
    }

    /**
     * The color is the status category's color name; null when the issue has no status or the
     * status has no category.
     */
    @Nullable
    private String getIssueStatusColor(final Issue issue) {
        return Optional.ofNullable(issue.getStatus())
                .map(Status::getStatusCategory)
                .map(StatusCategory::getColorName)
                .orElse(null);
    }

    /**
     * The returned status is used directly, so the id must map to a known step status.
     */
    private String getStepStatusName(int statusId) {
        return stepStatusManager.getStepStatus(statusId).getName();
    }

    /**
     * Attachments stored on the run itself; every bean gets the global evidence context.
     */
    @Override
    public List<AttachmentBean> createAttachmentBeans(@Nonnull final TestRun testRun) {
        requireNonNull(testRun);

        List<AttachmentBean> attachmentBeans = this.attachmentService.getAttachments(testRun.getID(), AttachmentEntityType.TEST_RUN).stream()
                .map(this::createAttachmentBean)
                .collect(Collectors.toList());
        attachmentBeans.forEach(attachmentBean -> attachmentBean.setEntityContext(createGlobalAttachmentContext()));
        return attachmentBeans;
    }

    /**
     * Run attachments plus, when present, step result evidences and embedded Cucumber attachments,
     * ordered by attachment id. Stream.sorted on an ordered stream is stable, so an attachment
     * appearing in two sources keeps the run, step, embedded order.
     */
    @Override
    public List<AttachmentBean> createAllTestRunAttachmentBeans(@Nonnull final TestRun testRun) {
        requireNonNull(testRun);
        final List<AttachmentBean> testRunAttachments = this.createAttachmentBeans(testRun);

        final List<AttachmentBean> testRunStepResultAttachments = this.testRunManager.hasTestStepResults(testRun)
                ? this.createStepResultAttachmentBeans(testRun)
                : Collections.emptyList();

        final List<AttachmentBean> embeddedResultAttachments = this.testRunManager.hasTestRunResults(testRun)
                ? this.createEmbeddedCucumberResultAttachmentBeans(testRun)
                : Collections.emptyList();

        return Stream.of(testRunAttachments.stream(), testRunStepResultAttachments.stream(), embeddedResultAttachments.stream())
                .flatMap(s -> s)
                .sorted(comparingLong(AttachmentBean::getId))
                .collect(Collectors.toList());
    }

    /**
     * Converts Jira issue attachments, not plugin attachments; Lists.newArrayList copies the lazy
     * transform view so each bean is built once.
     */
    @Override
    public List<AttachmentBean> createAttachmentBeansFromAttachments(final Collection<com.atlassian.jira.issue.attachment.Attachment> jiraAttachments) {
        return Lists.newArrayList(transform(jiraAttachments, (attachment -> {
            return this.createAttachmentBeanFromJiraAttachment(attachment);
        })));
    }

    /**
     * Without a matching file icon the bean falls back to "file.gif" with the text "File". The
     * size is formatted for display and the date for the logged-in user.
     */
    private AttachmentBean createAttachmentBeanFromJiraAttachment(final com.atlassian.jira.issue.attachment.Attachment attachment) {
        FileIconBean.FileIcon fileIcon = this.fileIconUtil.getFileIcon(attachment.getFilename(), attachment.getMimetype());
        String icon = fileIcon == null ? "file.gif" : fileIcon.getIcon();
        String altText = fileIcon == null ? "File" : fileIcon.getAltText();
        String fileSize = FileSize.format(attachment.getFilesize());
        String date = this.dateTimeFormatterFactory.formatter().forLoggedInUser().format(attachment.getCreated());

        // The Jira attachment id is a Long narrowed with intValue to fit the bean's int id.
        return new AttachmentBean(attachment.getId().intValue(), attachment.getFilename(), icon, altText, fileSize, date, attachment.getAuthor());
    }

    /**
     * Evidences of one step result. The context is built once and the same instance is set on
     * every bean, so changing one bean's context changes them all.
     */
    @Override
    public List<AttachmentBean> createStepEvidenceBeans(@Nonnull final TestStepResult testStepResult) {
        requireNonNull(testStepResult);
        List<AttachmentBean> attachmentBeans = this.attachmentService.getAttachments(testStepResult.getID(), AttachmentEntityType.TEST_STEP_RESULT).stream()
                .map(this::createAttachmentBean)
                .collect(Collectors.toList());
        EntityContextBean entityContextBean = this.createStepAttachmentContext(testStepResult);
        attachmentBeans.forEach(attachmentBean -> attachmentBean.setEntityContext(entityContextBean));
        return attachmentBeans;
    }

    /**
     * No context is set here. The step must not be null; getAttachments checks that before
     * calling.
     */
    @Override
    public List<AttachmentBean> createStepAttachmentBeans(final TestStep testStep) {

        return Lists.newArrayList(transform(
                this.attachmentService.getAttachments(testStep.getID(), AttachmentEntityType.TEST_STEP), (this::createAttachmentBean)));

    }

    /**
     * Same display rules as the Jira attachment converter, applied to plugin attachments, whose
     * ids are already ints.
     */
    @Override
    public AttachmentBean createAttachmentBean(final Attachment attachment) {
        FileIconBean.FileIcon fileIcon = this.fileIconUtil.getFileIcon(attachment.getFileName(), attachment.getMimeType());
        String icon = fileIcon == null ? "file.gif" : fileIcon.getIcon();
        String altText = fileIcon == null ? "File" : fileIcon.getAltText();
        String fileSize = FileSize.format(attachment.getFileSize());
        String date = this.dateTimeFormatterFactory.formatter().forLoggedInUser().format(attachment.getCreated());

        return new AttachmentBean(attachment.getID(), attachment.getFileName(), icon, altText, fileSize, date, attachment.getAuthor());
    }

    /**
     * Each activity item's old and new values are prepared for display. The first matching rule
     * wins: wiki fields become rendered HTML, run date fields become relative dates, user picker
     * entries become user names, and anything else is HTML-escaped.
     */
    @Override
    public TestRunActivityEntryBean createTestRunActivityEntryBean(final ActivityEntry activityEntry) {
        Iterable<TestRunActivityItemBean> items = transform(this.testRunRepository.getActivityItems(activityEntry.getID()),
                (activity) -> {
                    // Order matters: a comment item of an EDIT_TEST_STEP_RESULT entry is rendered
                    // as wiki before the date or user checks are tried.
                    if (isWikiField(activityEntry, activity)) {
                        return new TestRunActivityItemBean(
                                activity.getID(),
                                activity.getField(),
                                renderWikiFieldToHTML(activity.getOldValue()),
                                renderWikiFieldToHTML(activity.getNewValue()));
                    } else if (isTestRunDateField(activityEntry, activity)) {
                        return new TestRunActivityItemBean(
                                activity.getID(),
                                activity.getField(),
                                getRelativeFormatedDateWithTimezone(activity.getOldValue()),
                                getRelativeFormatedDateWithTimezone(activity.getNewValue())
                        );
                    } else if (isTestRunUserPickerCustomField(activityEntry)) {
                        // A new factory is created for each such item; it turns a stored user key
                        // into a value whose name is shown.
                        final UserPickerValueFactory userPickerValueFactory = new UserPickerValueFactory(this.i18n);
                        final String oldValue = userPickerValueFactory.createFromUserKey(activity.getOldValue()).getName();
                        final String newValue = userPickerValueFactory.createFromUserKey(activity.getNewValue()).getName();
                        return new TestRunActivityItemBean(activity.getID(), activity.getField(), oldValue, newValue);
                    } else {
                        // Plain values are escaped because the client inserts them as HTML next to
                        // the rendered wiki fields.
                        return new TestRunActivityItemBean(
                                activity.getID(),
                                activity.getField(),
                                escapeHtml(activity.getOldValue()),
                                escapeHtml(activity.getNewValue()));
                    }
                });
        final ApplicationUser user = UserUtil.getLoggedInUser();
        // The avatar is requested on behalf of the logged-in user for the entry's author at large
        // size; the returned URI is used without a null check.
        URI avatarURL = ComponentAccessor.getAvatarService().getAvatarURL(user, activityEntry.getAuthor(), Avatar.Size.LARGE);
        String activityDate = this.dateTimeFormatterFactory.formatter().forLoggedInUser().format(activityEntry.getCreated());

        // Lists.newArrayList forces the lazy transform, so every item is converted once, here.
        return new TestRunActivityEntryBean(activityEntry.getID(), activityEntry.getAction(), activityEntry.getSubElement(), activityEntry.getAuthor(), avatarURL.toString(), activityDate, Lists.newArrayList(items));
    }

    /**
     * Parses a stored date string and formats it as a relative time. Failures that show up as
     * NullPointerException or IllegalArgumentException give "-", so one bad stored value does not
     * break the whole activity list.
     */
    public String getRelativeFormatedDateWithTimezone(final String date) {
        try {
            RavenDateFormatter formatter = RavenDateFormatter.getInstance();
            return formatter.formatRelative(formatter.parseDate(date).toDate());
        } catch (NullPointerException | IllegalArgumentException e) {
            return "-";
        }
    }

    /**
     * Export view of a V1 run: common fields and steps from processTestRunV1Bean, then the run id,
     * the test execution key, issue field values when both an issue and a field list are given,
     * and the archived flag.
     */
    @Override
    public TestRunCustomTestV1Bean createTestRunCustomTestV1Bean(
            final TestRun testRun,
            final Issue issue,
            final List<String> customFields) {
        final TestRunCustomTestV1Bean bean = this.processTestRunV1Bean(testRun);
        bean.setId(testRun.getID());
        // The test execution issue is used without a null check, so it must exist.
        bean.setTestExecKey(this.issueManager.getIssueObject(testRun.getTestExecIssue()).getKey());

        if (issue != null && customFields != null) {
            bean.settestIssueFields(this.issueFieldRepresentationBuilder.buildIssueRepresentation(issue, customFields));
        }

        bean.setArchived(this.archivableEntityFilter.isArchived(testRun));

        return bean;
    }

    /**
     * Export view of a V2 run: the same additions as V1, plus the run's custom field values when
     * the field manager returns any.
     */
    @Override
    public TestRunCustomTestV2Bean createTestRunCustomTestV2Bean(
            final TestRun testRun,
            final Issue issue,
            final List<String> customFields) {
        final TestRunCustomTestV2Bean bean = this.processTestRunV2Bean(testRun);

        // The raw Optional is cast to List when read, so the element type is not checked at
        // compile time.
        final Optional customFieldValues = this.ravenFieldManager.getRunCustomFields(testRun).mapToOptional();
        if (customFieldValues.isPresent()) {
            bean.setCustomFieldsToExport((List) customFieldValues.get());
        }

        bean.setId(testRun.getID());
        bean.setTestExecKey(this.issueManager.getIssueObject(testRun.getTestExecIssue()).getKey());

        if (issue != null && customFields != null) {
            bean.settestIssueFields(this.issueFieldRepresentationBuilder.buildIssueRepresentation(issue, customFields));
        }

        bean.setArchived(this.archivableEntityFilter.isArchived(testRun));

        return bean;
    }

    /**
     * Matches the Examples blocks parsed from the memento's Gherkin text with stored example
     * results grouped by table. With neither, the list is empty; when the counts differ, or
     * nothing is parsed but results are stored, all results are merged into one table; otherwise
     * each parsed table gets the results with its index.
     */
    @Override
    public List<TestExampleTableBean> getAllTestExampleTables(final TestRun testRun) {
        requireNonNull(testRun);

        // The run's test memento is read without a null check, so runs reaching here need one.
        final String steps = testRun.getTestMemento().getCucumberSteps();
        final List<Examples> examplesList = this.gherkinManager.getExamples(steps);

        final ExampleResultsByTable exampleResultsByTable = this.testRunManager.getExampleResultsByTable(testRun);

        if (CollectionUtils.isEmpty(examplesList) && exampleResultsByTable.getNumberOfExampleTables() == 0) {
            logger.debug("Memento does not have example tables");
            return Collections.emptyList();
        } else if (examplesList.size() > 0 && examplesList.size() != exampleResultsByTable.getNumberOfExampleTables()) {
            List<TestExampleResultBean> results = this.testRunManager.getExampleResults(testRun).stream()
                    .map(TestExampleResultBean::create)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(results)) {
                results = this.addAttachments(results);
            }
            String name = examplesList.get(0).getName();
            return Collections.singletonList(new TestExampleTableBean(name, results));
        } else if (examplesList.size() == 0 && exampleResultsByTable.getNumberOfExampleTables() > 0) {
            List<TestExampleResultBean> results = this.testRunManager.getExampleResults(testRun).stream()
                    .map(TestExampleResultBean::create)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(results)) {
                results = this.addAttachments(results);
            }
            return Collections.singletonList(new TestExampleTableBean("", results));
        }

        // Equal counts: table i gets the name of parsed block i and the results stored for index
        // i.
        final List<TestExampleTableBean> tables = new ArrayList<>(examplesList.size());
        for (int i = 0; i < examplesList.size(); i++) {
            String name = examplesList.get(i).getName();

            // A table index with no stored results gives an empty list, so the table is still
            // listed with its name.
            List<TestExampleResultBean> results = Optional.ofNullable(exampleResultsByTable.getTestExampleResultsFromExampleTable(i)).orElseGet(Collections::emptyList).stream()
                    .map(TestExampleResultBean::create).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(results)) {
                results = this.addAttachments(results);
            }

            tables.add(new TestExampleTableBean(name, results));
        }
        return tables;
    }

    // Request a TestRun to return all information to be exported, for a TestRun
    // coming from
    // version 1
    private TestRunCustomTestV1Bean processTestRunV1Bean(final TestRun testRun) {
        // Every later step reads from the run, so null is rejected before any lookup.
        if (testRun == null) {
            throw new IllegalArgumentException("null test run");
        }

        final TestRunCustomTestV1Bean bean = new TestRunCustomTestV1Bean();

        this.initializeTestRunBeanCommonFields(testRun, bean);

        // The run's parameters decide the step section: a run that is not data-driven exports its
        // step results, and a data-driven run exports none.
        final List<DatasetParameter> mementoParameters = this.datasetMementoManager.getTestRunParameters(testRun);

        final boolean useStepResults;
        if (DataDrivenTestChecks.isNotDataDriven(mementoParameters)) {
            useStepResults = true;
        } else {
            useStepResults = false;
        }

        if (useStepResults) {
            bean.setSteps(this.createTestStepResultBeans(testRun));
        } else {
            // Data-driven tests should not have a step section
            bean.setSteps(null);
        }

        return bean;
    }

    @NotNull
    private List<com.soldara.raven.beans.execution.TestStepResultBean> createTestStepResultBeans(final TestRun testRun) {
        // The base URL comes from the application properties and is used to build the defect and
        // evidence URLs of each exported step.
        final String domain = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        // One export bean per step result in the order findByRun returns them.
        return this.testStepResultManager.findByRun(testRun).stream().map(tsr -> this.createTestStepResultBean(domain, tsr)).collect(Collectors.toList());
    }

    // Request a TestRun to return all information to be exported, for a TestRun
    // coming from
    // version 2
    private TestRunCustomTestV2Bean processTestRunV2Bean(final TestRun testRun) {
        // Three shapes: no iterations and step results gives plain steps; exactly one iteration
        // gives its parameters, plus steps when step results exist; otherwise each iteration's
        // status goes in the iteration list and steps are null. Zero iterations and no step
        // results falls into the last case with an empty list.
        if (testRun == null) {
            throw new IllegalArgumentException("null test run");
        }
        final TestRunCustomTestV2Bean bean = new TestRunCustomTestV2Bean();
        bean.setArchived(this.archivableEntityFilter.isArchived(testRun));
        this.initializeTestRunBeanCommonFields(testRun, bean);

        final List<TestRunIteration> iterations = this.datasetMementoManager.getIterations(testRun.getID());
        // CollectionUtils.isEmpty treats a null list as empty, while size() below needs an actual
        // list.
        if (CollectionUtils.isEmpty(iterations) && this.testRunManager.hasTestStepResults(testRun)) {
            bean.setSteps(this.createTestStepResultBeans(testRun));
        } else if (iterations.size() == 1) {
            // A single iteration is exported inline as name and value pairs instead of an
            // iteration list.
            final long testRunIterationId = iterations.get(0).getID();
            bean.setParameters(this.datasetMementoManager.getIterationParameters(testRunIterationId).stream()
                    .map(p -> new ParamMementoBeanRest(p.getName(), p.getValue()))
                    .collect(Collectors.toList()));

            // we only want to create the steps section if there are step
            // results
            if (this.testRunManager.hasTestStepResults(testRun)) {
                bean.setSteps(this.createTestStepResultBeans(testRun));
            } else {
                // Data-driven tests should not have a step section
                bean.setSteps(null);
            }
        } else {
            // Iterations whose status information fails are logged and left out, so the list can
            // be shorter than the iteration count.
            bean.setTestRunIterations(iterations.stream()
                    .map(i -> this.getTestRunIterationStatusInfo(testRun, i))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList()));
            bean.setSteps(null);
        }

        return bean;
    }

    /**
     * Turns the service result into an Optional: errors are logged with the iteration id and give
     * empty, otherwise the result is wrapped.
     */
    private Optional<TestRunIterationStatusInformationBean> getTestRunIterationStatusInfo(final TestRun testRun,
                                                                                          final TestRunIteration iteration) {
        final ServiceResultBean<TestRunIterationStatusInformationBean> paramResponse = this.datasetMementoService.getIterationStatusInformation(testRun, iteration);
        if (paramResponse.hasErrors()) {
            logger.error("Unable to get parameter mementos for iteration with ID: {}. Errors: {}", iteration.getID(), paramResponse.getErrorCollection());
            return Optional.empty();
        } else {
            return Optional.of(paramResponse.getResult());
        }
    }

    // Fills the export fields shared by all TestRun bean versions
    private void initializeTestRunBeanCommonFields(final TestRun testRun, final TestRunCustomTestBean bean) {

        // The same base URL builds the run's defect URLs and evidence URLs below.
        final String domain = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);

        // The status name is read from the resolved status without a null check.
        bean.setStatus(this.statusManager.getTestRunStatus(testRun.getStatus()).getName());

        final String comment = testRun.getComment();
        bean.setComment(comment);

        final String start = RavenDateFormatter.getInstance().format(testRun.getStartDate());
        bean.setStart(start);

        final String finish = RavenDateFormatter.getInstance().format(testRun.getFinishDate());
        bean.setFinish(finish);

        // A run without a memento exports a null type rather than failing.
        final String type = (testRun.getTestMemento() != null) ? testRun.getTestMemento().getType() : null;
        bean.setType(type);

        // The version lookup uses both the run's version id and its test issue id, and its name is
        // read without a null check.
        final String testVersion = this.testVersionManager.getTestVersion(testRun.getTestVersionId(), testRun.getTestIssueId()).getName();
        bean.setTestVersion(testVersion);

        // retrieve assigned user
        final ApplicationUser applicationAssignee = this.testRunManager.getAssignee2(testRun);
        // The username is exported when the assignee resolves to a user, otherwise the raw stored
        // value, so an unknown assignee still shows something.
        final String assignee = applicationAssignee == null ? testRun.getAssignee() : applicationAssignee.getUsername();
        bean.setAssignee(assignee);

        final ApplicationUser applicationUser = this.userManager.getUserByKey(testRun.getUser());
        // Same fallback for the executor: the stored user key is exported when no user is found.
        final String executedBy = applicationUser == null ? testRun.getUser() : applicationUser.getUsername();
        bean.setExecutedBy(executedBy);

        final Issue testIssue = this.issueManager.getIssueObject(testRun.getTestIssueId());
        final String testKey = testIssue.getKey();
        bean.setTestKey(testKey);

        // Local defects give a browse URL and remote ones their link URL; unresolved defects give
        // null and are dropped.
        final List<String> testRunDefects = this.defectManager.findDefectsOfRun(testRun).stream()
                .map(defect -> this.getDefectUrl(domain, defect))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        bean.setDefects(testRunDefects);

        final List<EvidenceBean> testRunEvidences = Lists.newArrayList(transform(this.attachmentService.getAttachments(testRun.getID(), AttachmentEntityType.TEST_RUN), (attachment -> {
            return this.createEvidenceBean(domain, attachment);
        })));
        bean.setEvidences(testRunEvidences);

        final List<TestExampleResult> exampleResults = this.testRunManager.getExampleResults(testRun);
        final List<TestRunResult> testRunResults = this.testRunManager.getRunResults(testRun);
        // Example statuses are exported only when there are example results and no run results.
        // The first example result is skipped, so four example results give three statuses.
        if (!exampleResults.isEmpty() && testRunResults.isEmpty()) {
            final List<String> exampleStatuses = StreamSupport.stream(Iterables.skip(exampleResults, 1).spliterator(), false)
                    .map(r -> this.statusManager.getTestRunStatus(r.getStatus()).getName())
                    .collect(Collectors.toList());
            bean.setExamples(exampleStatuses);
        } else {
            bean.setExamples(null);
        }

        // Each run result becomes a context bean; with no run results, results is set to null
        // rather than an empty list.
        if (!testRunResults.isEmpty()) {
            final List<ContextResultBean> contextResults = testRunResults.stream()
                    .map(this::createContextResultBean)
                    .collect(Collectors.toList());
            bean.setResults(contextResults);
        } else {
            bean.setResults(null);
        }

        final Issue testExec = this.issueManager.getIssueObject(testRun.getTestExecIssue());
        // Environments are written only when the custom field exists. A null value on the
        // execution issue gives an empty list, and the value is cast to a collection of labels.
        final CustomField testEnvironmentsField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (testEnvironmentsField != null) {
            final List<String> testEnvironments = Optional.ofNullable((Collection<Label>) testExec.getCustomFieldValue(testEnvironmentsField))
                    .orElseGet(Collections::emptyList).stream()
                    .map(Label::getLabel)
                    .collect(Collectors.toList());
            bean.setTestEnvironments(testEnvironments);
        }
    }

    /**
     * Copies a run result's name, log, duration and status name. Its detail examples skip the
     * first example result, so three example results give two example beans.
     */
    @NotNull
    private ContextResultBean createContextResultBean(final TestRunResult result) {
        final ContextResultBean contextResultBean = new ContextResultBean();
        contextResultBean.setName(result.getTestResultName());
        contextResultBean.setLog(result.getTestResultLog());
        contextResultBean.setDuration(result.getTestResultDuration());
        contextResultBean.setStatus(this.statusManager.getTestRunStatus(result.getTestResultStatus()).getName());

        final List<TestExampleResult> detailExamples = this.testRunManager.getExampleResultsForResult(result);
        if (!detailExamples.isEmpty()) {
            final List<ExampleBean> exampleResults = Lists.newArrayList(StreamSupport.stream(Iterables.skip(detailExamples, 1).spliterator(), false)
                    .map(this::createExampleBean)
                    .collect(Collectors.toList()));
            contextResultBean.setDetailExamples(exampleResults);
        }

        return contextResultBean;
    }

    @NotNull
    private ExampleBean createExampleBean(final TestExampleResult example) {
        if (example != null) {
            return BeanUtils.map(example, this.statusManager);
        } else {
            return new ExampleBean(NativeTestRunStatus.TODO.getName());
        }
    }

    /**
     * Example: attachment 42 named log.txt gives the domain followed by
     * /plugins/servlet/raven/attachment/42/log.txt.
     */
    @NotNull
    private EvidenceBean createEvidenceBean(final String domain, final Attachment attachment) {
        final String url = domain + "/plugins/servlet/raven/attachment/" + attachment.getID() + "/" + attachment.getFileName();
        return new EvidenceBean(url, attachment.getFileName(), attachment.getMimeType());
    }

    /**
     * Export form of one step result: status name, comment, evidence URLs, defect URLs and actual
     * result, with no step text or index.
     */
    @NotNull
    private com.soldara.raven.beans.execution.TestStepResultBean createTestStepResultBean(final String domain, final TestStepResult tsr) {
        final List<String> defectResults = this.defectManager.getStepDefectsList(tsr).stream()
                .map(defect -> this.getDefectUrl(domain, defect))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        final List<EvidenceBean> stepResultEvidences = Lists.newArrayList(transform(this.attachmentService.getAttachments(tsr.getID(), AttachmentEntityType.TEST_STEP_RESULT), (
                (attachment) -> this.createEvidenceBean(domain, attachment))));
        return new com.soldara.raven.beans.execution.TestStepResultBean(
                this.stepStatusManager.getStepStatus(tsr.getStatus()).getName(),
                tsr.getComment(),
                Lists.newArrayList(stepResultEvidences),
                Lists.newArrayList(defectResults),
                tsr.getActualResult());
    }

    /**
     * Local defects give the domain, /browse/ and the issue key; remote ones give the link's URL.
     * Null is returned when the issue or link is not found, and callers filter it out.
     */
    @Nullable
    private String getDefectUrl(final String domain, final TestRunDefect defect) {
        final Long issueId = defect.getDefectIssue();
        if (defect.getAppId() == null) {
            final Issue defectIssue = this.issueManager.getIssueObject(issueId);
            if (defectIssue != null) {
                return domain + "/browse/" + defectIssue.getKey();
            }
        } else {
            final RemoteIssueLinkBean2 defectIssueLink = this.remoteIssueService.getRemoteLinkBean(defect.getDefectIssue() + "", defect.getAppId());
            if (defectIssueLink != null) {
                return defectIssueLink.getUrl();
            }
        }
        return null;
    }

    /**
     * Gathers all TEST_EXAMPLE_STEP attachments for the scenario steps of the given results, then
     * appends to each step the beans of the attachments whose entity id equals the step id. The
     * given beans are changed in place and the same list is returned.
     */
    @Override
    public List<TestExampleResultBean> addAttachments(final List<TestExampleResultBean> testExampleResults) {
        final List<Attachment> scenarioStepAttachmentBeans = testExampleResults.stream()
                .map(TestExampleResultBean::getAllScenarioStepsIds)
                .map(ids -> this.attachmentService.getAttachments(ids, TEST_EXAMPLE_STEP))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Every scenario step scans the whole collected list, so the cost grows with steps times
        // attachments. A step with no matching attachment gets an empty addition.
        testExampleResults.stream()
                .map(TestExampleResultBean::getAllScenarioSteps)
                .flatMap(Collection::stream)
                .forEach(sk -> sk.getAttachments().addAll(scenarioStepAttachmentBeans.stream()
                        .filter(a -> a.getEntityId() == sk.getId())
                        .map(this::createAttachmentBean)
                        .collect(Collectors.toList())));
        return testExampleResults;
    }

    /**
     * CHANGE_COMMENT entries treat every item as wiki; EDIT_TEST_STEP_RESULT entries do so only
     * for a field named "comment" in any case. The action must be a TestRunActivityType constant
     * name, since Enum.valueOf throws for any other non-empty text.
     */
    private boolean isWikiField(final ActivityEntry activityEntry, final ActivityItem activityItem) {
        if (activityEntry.getAction() == null || activityEntry.getAction().isEmpty()) {
            return false;
        } else {
            final TestRunActivityType action = TestRunActivityType.valueOf(activityEntry.getAction());
            if (action == TestRunActivityType.CHANGE_COMMENT) {
                return true;
            } else if (action == TestRunActivityType.EDIT_TEST_STEP_RESULT) {
                return activityItem.getField() != null && activityItem.getField().equalsIgnoreCase("comment");
            } else {
                return false;
            }
        }

    }

    /**
     * Start and finish date edits count for every item; an imported run result counts only for
     * items whose field matches one of the two date labels.
     */
    private boolean isTestRunDateField(final ActivityEntry activityEntry, final ActivityItem activityItem) {
        if (Objects.nonNull(activityEntry.getAction()) && !activityEntry.getAction().isEmpty()) {
            final TestRunActivityType action = TestRunActivityType.valueOf(activityEntry.getAction());
            return action == EDIT_START_DATE
                    || action == EDIT_FINISH_DATE
                    || (action == IMPORT_TEST_RUN_RESULT && isDateField(activityItem));
        } else {
            return false;
        }
    }

    /**
     * Depends only on the entry: it needs a non-empty action and a sub element that
     * CustomFieldType2.forValue maps to USER_PICKER.
     */
    private boolean isTestRunUserPickerCustomField(final ActivityEntry activityEntry) {
        if (activityEntry.getAction() == null || activityEntry.getAction().isEmpty() || activityEntry.getSubElement() == null) {
            return false;
        } else {
            return CustomFieldType2.forValue(activityEntry.getSubElement()) == USER_PICKER;
        }
    }

    /**
     * Compares the item's field with the text i18n returns for two label keys, so the match
     * follows the labels of the current locale.
     */
    private boolean isDateField(final ActivityItem activityItem) {
        return StringUtils.equals(activityItem.getField(), this.i18n.getText("gadget.requirement-coverage.historical.field.from-date.desc"))
                || StringUtils.equals(activityItem.getField(), this.i18n.getText("commom.label.finish-date"));
    }

    /**
     * Shared by run-level defects; a fresh bean is built on each call.
     */
    private EntityContextBean createGlobalDefectContext() {
        return EntityContextBean.createGlobalContext(i18n.getText("raven-test-run-page.overall-section.global-context-defect-title"));
    }

    private EntityContextBean createGlobalAttachmentContext() {
        return EntityContextBean.createGlobalContext(i18n.getText("raven-test-run-page.overall-section.global-context-evidence-title"));
    }

    /**
     * A step context without an iteration; the title gets the step index.
     */
    private EntityContextBean createStepAttachmentContext(final int index, final int entityId) {
        return EntityContextBean.createStepContext(index, entityId, i18n.getText("raven-test-run-page.overall-section.step-index-context-evidence-title", index));
    }

    /**
     * The index here is the Cucumber run result rank and the entity id the scenario step id.
     */
    private EntityContextBean createEmbeddedAttachmentContext(final int index, final int entityId) {
        return EntityContextBean.createEmbeddedContext(index, entityId, i18n.getText("raven-test-run-page.overall-section.embedded-result-context-evidence-title", index));
    }

    /**
     * Non-data-driven runs give a plain step context. Data-driven runs look up the row's iteration
     * and give its rank plus one, so rank 0 shows as 1; if the iteration is not found, the plain
     * step context is used.
     */
    private EntityContextBean createStepAttachmentContext(final TestRunStepAttachmentBean attachment, final boolean dataDriven) {
        if (!dataDriven) {
            return this.createStepAttachmentContext(attachment.getStepIndex(), attachment.getStepResultId());
        } else {
            // The row's iteration id is widened to long for the lookup, and the found iteration's
            // id is narrowed back to int for the context.
            return this.datasetMementoManager.findIteration((long) attachment.getIterationId())
                    .map(iteration -> this.createStepAttachmentContext(iteration.getRank() + 1, (int) iteration.getID(),
                            attachment.getStepIndex(), attachment.getStepResultId()))
                    .orElseGet(() -> this.createStepAttachmentContext(attachment.getStepIndex(), attachment.getStepResultId()));
        }
    }

    /**
     * The title is the step text, a space, then the iteration text, so a data-driven evidence
     * shows both the step index and the iteration number.
     */
    private EntityContextBean createStepAttachmentContext(final int iterationRank, final int iterationId, final int stepIndex, final int resultId) {
        return EntityContextBean.createStepContext(iterationRank, iterationId, stepIndex, resultId,
                i18n.getText("raven-test-run-page.overall-section.step-index-context-evidence-title", stepIndex)
                        + " "
                        + i18n.getText("raven-test-run-page.overall-section.step-index-context-evidence-title.iteration", iterationRank));
    }

    private EntityContextBean createStepAttachmentContext(final TestStepResult stepResult) {
        // The data-driven check runs for each call, loading the run's parameter mementos each
        // time.
        boolean dataDriven = DataDrivenTestChecks.isDataDriven(this.datasetMementoService.getParameterMementos(stepResult.getTestRun()));
        TestRunIteration runIteration = stepResult.getTestRunIteration();

        // Both branches read the step index from the memento, or from the test step when there is
        // no memento. The iteration form is used only when the run is data-driven and the
        // result belongs to an iteration.
        return runIteration != null && dataDriven
                ? this.createStepAttachmentContext(runIteration.getRank() + 1, (int) runIteration.getID(), this.getStepIndex(stepResult), stepResult.getID())
                : this.createStepAttachmentContext(this.getStepIndex(stepResult), stepResult.getID());
    }

    /**
     * Same choice as the attachment context, driven by a flat defect record: its iteration id is
     * looked up only for data-driven runs, and when it is not found the plain step context is
     * used.
     */
    private TestRunDefectBean addStepContextToTestRunDefect(final TestRunDefectBean defect, final DefectRecordBean defectRecord, final boolean dataDriven) {
        if (!dataDriven) {
            return this.addStepContextToTestRunDefect(defect, defectRecord.getStepIndex(), defectRecord.getStepResultId());
        } else {
            return this.datasetMementoManager.findIteration(defectRecord.getIterationId())
                    .map(iteration -> this.addStepContextToTestRunDefect(defect, iteration.getRank() + 1, (int) iteration.getID(),
                            defectRecord.getStepIndex(), defectRecord.getStepResultId()))
                    .orElseGet(() -> this.addStepContextToTestRunDefect(defect, defectRecord.getStepIndex(), defectRecord.getStepResultId()));
        }
    }

    /**
     * Data-driven runs take the iteration straight from the result instead of looking it up by id;
     * a result without an iteration gets the plain step context.
     */
    private TestRunDefectBean addStepContextToTestRunDefect(final TestRunDefectBean defect, final TestStepResult result, final boolean dataDriven) {
        if (!dataDriven) {
            // The step index comes from the memento when present and otherwise falls back to the
            // live step, as in createTestStepResultBean.
            return this.addStepContextToTestRunDefect(defect, this.getStepIndex(result), result.getID());
        } else {
            return Optional.ofNullable(result.getTestRunIteration())
                    .map(iteration -> this.addStepContextToTestRunDefect(defect, iteration.getRank() + 1, (int) iteration.getID(),
                            this.getStepIndex(result), result.getID()))
                    .orElseGet(() -> this.addStepContextToTestRunDefect(defect, this.getStepIndex(result),
                            result.getID()));
        }
    }

    /**
     * Sets the context on the given bean and returns that same bean, so the stream callers need no
     * copy.
     */
    private TestRunDefectBean addStepContextToTestRunDefect(TestRunDefectBean defect, int iterationRank, int iterationId,
                                                            int index, int entityId) {
        defect.setEntityContext(createStepDefectContext(iterationRank, iterationId, index, entityId));
        return defect;
    }

    /**
     * The plain form without iteration; it also returns the bean it changed.
     */
    private TestRunDefectBean addStepContextToTestRunDefect(TestRunDefectBean defect, int index, int entityId) {
        defect.setEntityContext(createStepDefectContext(index, entityId));
        return defect;
    }

    /**
     * The title names only the step index; the iteration rank and id travel as context data, not
     * in the text.
     */
    private EntityContextBean createStepDefectContext(final int iterationRank, final int iterationId, final int index, final int entityId) {
        return EntityContextBean.createStepContext(iterationRank, iterationId, index, entityId, i18n.getText("raven-test-run-page.overall-section.step-index-context-defect-title", index));
    }

    /**
     * Used for every defect of a run that is not data-driven, and as the fallback when an
     * iteration cannot be found.
     */
    private EntityContextBean createStepDefectContext(final int index, final int entityId) {
        return EntityContextBean.createStepContext(index, entityId, i18n.getText("raven-test-run-page.overall-section.step-index-context-defect-title", index));
    }

}
