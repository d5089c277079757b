/*
 * Manages custom-field values of manual test steps and test runs: reading, creating, editing,
 * moving, deleting, copying between test versions, and importing steps from other tests or from a
 * parsed table. Most write paths follow the same order. First they check edit permission on the
 * owning issue and refuse archived test versions. Then they change the steps through the field
 * manager, step manager or repository. Then they mark the test version updated, publish the
 * step-change events, add a change-history item and send an email. Import and bulk-save paths take
 * a snapshot of the step values before the change and compare it with a fresh read afterwards, so
 * history and email are only produced when something actually differs. When a bulk creation or
 * import goes wrong part-way, the steps made for it are removed again.
 */
package com.soldara.raven.service.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.soldara.raven.activity.helper.TestRunCustomFieldActivityLogger;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.FieldMappingBean;
import com.soldara.raven.beans.ImportStepBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.ColumnMappingBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.ImportStepsTableBean;
import com.soldara.raven.beans.customfields.ImportTestCallColumn;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.StepsTableBean;
import com.soldara.raven.beans.customfields.rest.ProjectCustomFieldBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.customfield.CustomFieldBeanValidator;
import com.soldara.raven.customfield.CustomFieldFactory;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.mapper.SingleTransportMapper;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.email.item.EmailChangeItem;
import com.soldara.raven.event.ManualTestStepsChangeEvent;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.notification.NotificationEvent;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.rest.api.v2.teststep.beans.UpdateTestStepBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTypeInfoRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;
import com.soldara.raven.rest.internal.ravencustomfield.beans.RankedTestStep;
import com.soldara.raven.service.ErrorFieldTypeHelper;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.StepEditDialogService;
import com.soldara.raven.service.StepFieldMapper;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.modulartests.ModularTestsService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenFieldServiceImpl implements RavenFieldService {
    /**
     * Constants shared by the step-import and email code. MAX_STEP_LENGTH caps the step text used
     * as the label of a "step moved" history item. KEY_LABEL and SUMMARY_LABEL name the two email
     * rows that describe a step which calls another test.
     */
    private static final int ONE_VALUE = 1;
    public static final int ZERO_VALUE = 0;
    public static final int FIRST_VALUE = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(RavenFieldServiceImpl.class);
    /**
     * MessageFormat pattern for one field in a history description. For example, the name Action
     * and the value Click give "[Action:Click]".
     */
    private static final String MESSAGE_PATTERN = "[{0}:{1}]";
    private static final int MAX_STEP_LENGTH = 64;
    public static final String KEY_LABEL = "Key";
    public static final String SUMMARY_LABEL = "Summary";

    /**
     * Every collaborator is injected through the constructor and held in a final field. The
     * service keeps no mutable state of its own, and each call works only on its arguments and on
     * what these collaborators return.
     */
    private final RavenFieldManager fieldManager;
    private final ModularTestsService modularTestsService;
    private final IssueManager issueManager;
    private final FieldTypeHelper fieldTypeHelper;
    private final EventPublisher eventPublisher;
    private final RavenNotificationSchemeManager notificationSchemeManager;
    private final RavenIssueEmailService issueEmailService;
    private final TestStepRepository testStepRepository;
    private final TestStepManager testStepManager;
    private final StepEditDialogService stepEditDialogService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final RavenAttachmentService attachmentService;
    private final CustomFieldFactory customFieldFactory;
    private final CustomFieldBeanValidator customFieldBeanValidator;
    private final ErrorFieldTypeHelper errorFieldTypeHelper;
    private final TestRunCustomFieldActivityLogger activityLogger;
    private final PermissionService permissionService;
    private final TestRunCustomFieldConfigurationService configurationService;
    private final I18nHelper i18nHelper;
    private final StepFieldMapper stepFieldMapper;
    private final TestVersionManager testVersionManager;
    private final RavenChangeHistoryManager changeHistoryManager;

    public RavenFieldServiceImpl(
            final RavenFieldManager fieldManager,
            final ModularTestsService modularTestsService,
            final IssueManager issueManager,
            final FieldTypeHelper fieldTypeHelper,
            final EventPublisher eventPublisher,
            final RavenNotificationSchemeManager notificationSchemeManager,
            final RavenIssueEmailService issueEmailService,
            final TestStepRepository testStepRepository,
            final TestStepManager testStepManager,
            final StepEditDialogService stepEditDialogService,
            final RavenIssueTypeService issueTypeService,
            final RavenCustomFieldValueProvider customFieldValueProvider,
            final RavenAttachmentService attachmentService,
            final CustomFieldFactory customFieldFactory,
            final CustomFieldBeanValidator customFieldBeanValidator,
            final ErrorFieldTypeHelper errorFieldTypeHelper,
            final TestRunCustomFieldActivityLogger activityLogger,
            final TestRunCustomFieldConfigurationService configurationService,
            final PermissionService permissionService,
            final I18nHelper i18nHelper,
            final StepFieldMapper stepFieldMapper,
            final TestVersionManager testVersionManager,
            final RavenChangeHistoryManager changeHistoryManager) {
        this.fieldManager = fieldManager;
        this.modularTestsService = modularTestsService;
        this.issueManager = issueManager;
        this.fieldTypeHelper = fieldTypeHelper;
        this.eventPublisher = eventPublisher;
        this.notificationSchemeManager = notificationSchemeManager;
        this.issueEmailService = issueEmailService;
        this.testStepRepository = testStepRepository;
        this.testStepManager = testStepManager;
        this.stepEditDialogService = stepEditDialogService;
        this.issueTypeService = issueTypeService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.attachmentService = attachmentService;
        this.customFieldFactory = customFieldFactory;
        this.customFieldBeanValidator = customFieldBeanValidator;
        this.errorFieldTypeHelper = errorFieldTypeHelper;
        this.activityLogger = activityLogger;
        this.configurationService = configurationService;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
        this.stepFieldMapper = stepFieldMapper;
        this.testVersionManager = testVersionManager;
        this.changeHistoryManager = changeHistoryManager;
    }

    @Override
    public List<CustomFieldBean> getRunCustomFields(TestRun run) {
        List<CustomFieldValueBean> runFieldValues = fieldManager.getRunFieldValues(run)
                .mapToOptional()
                .map(FieldValuesBean::getFields)
                .orElse(Collections.emptyList());

        if (CollectionUtils.isNotEmpty(runFieldValues)) {
            return runFieldValues.stream()
                    .filter(fieldManager::isEmptyAndRequired)
                    .map(CustomFieldValueBean::getCustomField)
                    .collect(Collectors.toList());
        }

        // Runs with no start date fall back to configuration, because they have no stored values
        // to inspect yet. The project is reached through the run's Test Execution issue. If that
        // issue cannot be found, the result is an empty list.
        if (run.getStartDate() == null) {
            return getRunProject(run)
                    .map(project -> getRequiredRunFields(project, run))
                    .orElseGet(Collections::emptyList);
        }

        return Collections.emptyList();
    }

    @NotNull
    private List<CustomFieldBean> getRequiredRunFields(Project project, TestRun run) {
        return configurationService.getCustomFields(project, run)
                .stream()
                .filter(CustomFieldBean::getRequired)
                .collect(Collectors.toList());
    }

    @Override
    public OperationResult<FieldValuesBean> getStepFieldValues(int stepId) {
        final TestStep step = testStepRepository.getStep(stepId);
        if (step == null) {
            return OperationResult.fail("Invalid test step when getting the step values");
        }

        final MutableIssue issueObject = issueManager.getIssueObject(step.getIssue());
        if (issueObject == null) {
            return OperationResult.fail("Test associated with the step was not found");
        }

        if (!permissionService.hasViewPermission(issueObject)) {
            return notViewableResult();
        }

        return fieldManager.renderStepValues(step, issueObject);
    }

    @Override
    public OperationResult<Integer> saveFieldValues(final FieldValuesBean bean, final Issue issue) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(bean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        // peek runs only when creation succeeded, so a failed creation produces no history, event
        // or email.
        return fieldManager.createTestStep(bean, issue.getId())
                .peek(integer -> onFieldValuesSaved(issue, integer, bean.getTestVersionId()));
    }

    @Override
    public void onFieldValuesSaved(final Issue issue, final int entityId, final Integer testVersionId) {
        testVersionManager.markVersionUpdated(issue.getId(), testVersionId);
        notifyStepUpdated(entityId, issue);
        publishStepsChangeEvent(issue);
        sendStepsEmail(issue, entityId);
    }

    private <T> OperationResult<T> notEditableResult() {
        return OperationResult.fail("User is not allowed to edit issue");
    }

    private <T> OperationResult<T> notViewableResult() {
        return OperationResult.fail("User is not allowed to view this issue");
    }

    @Override
    public OperationResult<String> createTestSteps(final TestStepFieldValuesBean bean, final Issue issue) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (bean.getTestVersionId() != null && testVersionManager.isArchived(bean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        // Parsing fails if any submitted step cannot be preprocessed. Only a fully parsed bean
        // reaches the dialog service, and notifications run only after that update succeeds.
        return parseStepFieldValues(bean)
                .flatMap(bean1 -> stepEditDialogService.updateTestSteps(issue, bean1))
                .peek(s -> notifyStepValuesChanged(issue, bean.getTestVersionId()));
    }

    @Override
    public OperationResult<String> saveStepValues(Issue issue, List<InternalTestStepValueBean> transport, CustomFieldConstants fieldConstants) {
        final Integer testVersionId = testVersionManager.getCurrentVersionId(issue.getId());
        return saveStepValuesForVersion(issue, transport, fieldConstants, testVersionId);
    }

    @Override
    public OperationResult<String> saveStepValuesForVersion(Issue issue, List<InternalTestStepValueBean> transport, CustomFieldConstants fieldConstants,
            Integer testVersionId) {
        // The permission check comes before the archived check, so a user without edit rights gets
        // the permission message even when the version is archived.
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(testVersionId)) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        return stepFieldMapper.mapAndCreateTestSteps(issue, transport, fieldConstants, testVersionId)
                .peek(s -> notifyStepValuesChanged(issue, testVersionId));
    }

    private void notifyStepValuesChanged(Issue issue, Integer testVersionId) {
        // Reloads every step of the version after a bulk save and reports it. The version is
        // marked updated, one email lists all step descriptions, one history item goes from an
        // empty step list to the full list, and the events are published. Nothing is reported if
        // the reload fails.
        fieldManager.getStepValuesByVersion(issue, testVersionId)
                .peek(bean -> testVersionManager.markVersionUpdated(issue.getId(), bean.getTestVersionId()))
                .peek(bean -> sendStepValuesEmail(issue, bean))
                .peek(bean -> notifyStepValuesUpdated(issue, bean))
                .peek(bean -> publishStepsChangeEvent(issue));
    }

    private void notifyStepValuesUpdated(Issue issue, TestStepFieldValuesBean bean) {
        // The "before" side is an empty step list for the same version, so the history entry shows
        // all current steps as newly added.
        logStepDiffChange(issue,
                TestStepFieldValuesBean.empty(issue, bean.getTestVersionId()),
                bean
        );
    }

    private void sendStepValuesEmail(Issue issue, TestStepFieldValuesBean bean) {
        issueEmailService.sendStepsSavedEmail(getStepFieldValueStrings(bean), issue);
    }

    @Override
    public OperationResult<FieldValuesBean> getProjectFieldValues(final Project project, final FieldEntity entity) {
        if (!permissionService.hasProjectViewPermission(project)) {
            return notViewableResult();
        }

        return OperationResult.success(fieldManager.getFieldValues(project, entity));
    }

    @Override
    public OperationResult<FieldValuesBean> getRunFieldValues(TestRun testRun) {
        return fieldManager.getRunFieldValues(testRun);
    }

    @Override
    public void refreshRunFields(TestRun testRun) {
        saveRunFields(testRun, fieldManager.getRunValuesBean(testRun)
                .mapToOptional()
                .map(FieldValuesBean::getFields)
                .orElseGet(Collections::emptyList));
    }

    @Override
    public OperationResult<String> saveRunFields(final TestRun testRun, final Collection<CustomFieldValueBean> fieldValues) {
        final Optional<Issue> execIssue = Optional.of(testRun.getTestExecIssue())
                .map(issueManager::getIssueObject);

        if (!execIssue.isPresent()) {
            return OperationResult.fail("Invalid Test Exec associated with Test Run");
        }

        if (!permissionService.hasEditPermission(execIssue.get())) {
            return notEditableResult();
        }

        // An empty or null collection skips both the writes and the activity log, but the call
        // still reports success.
        if (CollectionUtils.isNotEmpty(fieldValues)) {
            fieldValues.forEach(it -> fieldManager.updateRunFieldValueCf(testRun, it));

            activityLogger.logFieldsUpdated(testRun, fieldValues);
        }

        return OperationResult.success("");
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesForIssue(Issue issue, List<TestStep> stepObjects) {
        final Integer stepVersionId = testVersionManager.getCurrentVersionId(issue.getId());

        return getStepValuesForVersion(issue, stepObjects, stepVersionId);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesForVersion(Issue issue, List<TestStep> stepObjects, Integer stepVersionId) {
        if (!permissionService.hasViewPermission(issue)) {
            return notEditableResult();
        }

        return fieldManager.getStepValuesForVersion(issue, stepObjects, stepVersionId);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getStepValuesOfIssue(Issue issue, Integer testStepVersionId) {
        return fieldManager.getStepValuesByVersion(issue, testStepVersionId);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> getCurrentStepValues(Issue issue) {
        return getStepValuesOfIssue(issue, testVersionManager.getCurrentVersionId(issue.getId()));
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> loadStepValues(final Issue issue, final List<TestStep> steps) {
        final Integer stepVersionId = testVersionManager.getCurrentVersionId(issue.getId());

        return loadStepValuesForVersion(issue, steps, stepVersionId);
    }

    @Override
    public OperationResult<TestStepFieldValuesBean> loadStepValuesForVersion(final Issue issue, final List<TestStep> steps, final Integer stepVersionId) {
        if (!permissionService.hasViewPermission(issue)) {
            return notViewableResult();
        }

        return fieldManager.getStepValuesForVersion(issue, steps, stepVersionId);
    }

    @Override
    public OperationResult<String> saveStepChanges(final FieldValuesBean newValuesBean) {
        // Loads the stored values of the step first, so the pre-save state can be compared with
        // the saved state for history and email. It fails if the step id is unknown.
        return fieldManager.getStepValuesById(newValuesBean.getEntityId())
                .flatMap(oldValuesBean -> saveStepChangesForTest(newValuesBean, oldValuesBean));
    }

    private OperationResult<String> saveStepChangesForTest(final FieldValuesBean newValuesBean, final FieldValuesBean oldValuesBean) {
        // The test issue is found through the parent entity id of the submitted bean, not through
        // the stored step.
        final Optional<Issue> test = Optional.of(newValuesBean)
                .map(FieldValuesBean::getParentEntityId)
                .map(issueManager::getIssueObject);

        if (!test.isPresent()) {
            return OperationResult.fail("Test not found");
        }

        return saveStepChangesWithIssue(newValuesBean, oldValuesBean, test.get());
    }

    @Override
    public OperationResult<String> deleteStep(final Issue issue, final TestStep step) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        final Integer testVersionId = step.getTestVersion().getID();
        if (testVersionManager.isArchived(step.getTestVersion().getID())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        // The chain starts from the values read before removal. If that read fails, the step is
        // not removed and the failure is returned. On success the caller gets an empty string.
        return fieldManager.getStepValuesById(step.getID())
                .peek(bean -> testStepManager.removeStep(step))
                .peek(bean -> Optional.ofNullable(step.getTestVersion())
                        .map(Entity::getID)
                        .ifPresent(versionId -> testVersionManager.markVersionUpdated(issue.getId(), versionId))
                )
                .peek(bean -> publishStepsChangeEvent(issue))
                .peek(bean -> logManualStepsForVersion(bean, issue, testVersionId))
                .peek(bean -> sendStepEmailForBean(bean, issue))
                .map(bean -> "");
    }

    @Override
    public OperationResult<FieldValuesBean> getViewableRunFieldValues(final TestRun testRun) {
        final MutableIssue execIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (execIssue == null) {
            return OperationResult.fail("Test Run does not have a Test Execution associated");
        }

        if (!permissionService.hasViewPermission(execIssue)) {
            return notViewableResult();
        }

        return fieldManager.getRunFieldValues(testRun);
    }

    @Override
    public OperationResult<TestStep> addStep(final TestStep step, final Issue issue) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(step.getTestVersion().getID())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        // The Optional chain picks the branch. With no TestCall it ends empty and orElseGet copies
        // the step. With a TestCall the validation result decides.
        return Optional.ofNullable(step.getTestCall())
                .map(call -> modularTestsService.validateCallChain(call.getChildTestIssueId(), call.getParentTestIssueId()))
                .map(callResult -> addStepIfCallValid(step, issue, callResult))
                .orElseGet(() -> createStepCopy(step, issue));
    }

    @NotNull
    private OperationResult<TestStep> addStepIfCallValid(final TestStep step, final Issue issue, final ServiceResultBean<Integer> callResult) {
        return callResult.hasErrors()
                ? OperationResult.fail(callResult.getErrorMessages())
                : createStepCopy(step, issue);
    }

    @NotNull
    private OperationResult<TestStep> createStepCopy(final TestStep step, final Issue issue) {
        // The copy is made first. Its reloaded values then drive the version update, the events,
        // the "step added" email and the history item.
        final TestStep createdStep = testStepManager.copyStep(step, issue);

        // The outcome of this side-effect chain is not inspected. The created step is returned as
        // success even if reloading its values fails.
        fieldManager.getStepValuesById(createdStep.getID())
                .peek(bean -> testVersionManager.markVersionUpdated(issue.getId(), bean.getTestVersionId()))
                .peek(bean -> publishStepsChangeEvent(issue))
                .peek(bean -> sendFieldsEmail(bean, issue))
                .peek(bean -> logFieldValuesChange(bean, issue));

        return OperationResult.success(createdStep);
    }

    @Override
    public OperationResult<String> moveStep(final Issue issue, final int stepId, final int index) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        final TestStep step = testStepRepository.getStep(stepId);
        if (step == null) {
            return OperationResult.fail("Invalid test step.");
        }

        if (testVersionManager.isArchived(step.getTestVersion().getID())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        return reorderStep(step, issue, index);
    }

    @Override
    public Optional<FieldValuesBean> parseFieldValues(final FieldValuesBean fieldValues) {
        return fieldManager.preprocessFieldValues(fieldValues);
    }

    @Override
    public OperationResult<FieldValuesBean> validateFieldValues(final FieldValuesBean fieldValues) {
        return fieldManager.preRenderFields(fieldValues);
    }

    @Override
    public ServiceResultBean<List<ProjectCustomFieldBean>> getProjectCustomFields(final Project project, final FieldEntity entity) {
        if (!permissionService.hasProjectViewPermission(project)) {
            final String projectKey = Optional.ofNullable(project)
                    .map(Project::getKey)
                    .orElse("");
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.project.error.NoPermissions", projectKey),
                    ErrorCollection.Reason.FORBIDDEN);
        }

        return ServiceResultBean.success(customFieldFactory.toProjectFields(fieldManager.listProjectFields(project, entity)));
    }

    @Override
    public List<InternalTestStepValueBean> getInternalStepValues(final Issue issue, final int testVersionId) {
        final List<TestStep> stepObjects = testStepManager.getSteps(issue, testVersionId);

        final OperationResult<TestStepFieldValuesBean> result
                = fieldManager.getStepValuesForVersion(issue, stepObjects, testVersionId);
        if (result.isSuccessful()) {
            return fieldManager.mapFieldValues(result.get(), new SingleTransportMapper())
                    .mapToOptional()
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    private OperationResult<String> reorderStep(final TestStep step, final Issue issue, final int index) {
        // A move to the step's current index returns success at once, without touching the
        // repository or producing history, events or email.
        final int oldIndex = step.getIndex();
        if (oldIndex == index) {
            return OperationResult.success("");
        }

        // Side effects run only when the repository move succeeds. The old index is captured
        // before the move, so the email and history show both positions, for example 2 to 5.
        final OperationResult<String> result = testStepRepository.moveStep(step.getID(), index)
                .peek(s -> Optional.ofNullable(step.getTestVersion())
                        .map(Entity::getID)
                        .ifPresent(integer -> testVersionManager.markVersionUpdated(issue.getId(), integer))
                )
                .peek(s -> publishStepsChangeEvent(issue))
                .peek(s -> logIndexChange(oldIndex, index, issue))
                .peek(s -> recordIndexChange(oldIndex, index, issue, step));
        result.logIfFailed(LOGGER);

        return result;
    }

    private void recordIndexChange(final int oldIndex, final int index, final Issue issue, final TestStep step) {
        // Shortens the step text to MAX_STEP_LENGTH characters and adds "(...)" only when
        // something was cut. For example, 70 characters become the first 64 followed by "(...)".
        // The shortened text is set on the step object, which buildIndexChangeItem then reads
        // through getStep.
        String stepName = step.getStep();
        String shortStep = stepName.substring(0, Math.min(stepName.length(), MAX_STEP_LENGTH));
        if (stepName.length() > MAX_STEP_LENGTH) {
            shortStep += "(...)";
        }
        step.setStep(shortStep);

        final ChangeItemBean bean = buildIndexChangeItem(step, oldIndex, index);

        changeHistoryManager.addChangeItems(
                UserUtil.getLoggedInUser(),
                issue,
                step.getTestVersion().getID(),
                ImmutableList.of(bean));
    }

    private ChangeItemBean buildIndexChangeItem(TestStep step, int oldIndex, int newIndex) {
        // Builds a history item whose field label includes the step text, with the old and new
        // index as the from and to strings and no raw from or to values.
        return new ChangeItemBean("custom",
                "Index of Step: " + step.getStep(),
                null,
                String.valueOf(oldIndex),
                null,
                String.valueOf(newIndex));
    }

    private void logIndexChange(final int oldIndex, final int index, final Issue issue) {
        issueEmailService.sendStepMovedEmail(issue, oldIndex, index);
    }

    private void logFieldValuesChange(FieldValuesBean bean, Issue issue) {
        logFieldValuesUpdate(bean, issue);
    }

    private void sendFieldsEmail(FieldValuesBean newValuesBean, Issue issue) {
        final List<EmailChangeItem> items
                = buildFieldEmailItems(newValuesBean);

        issueEmailService.sendStepAddedEmail(items, issue);
    }

    private void sendStepEmailForBean(FieldValuesBean newValuesBean, Issue issue) {
        final List<EmailChangeItem> items = buildEmailItems(newValuesBean);

        issueEmailService.sendStepRemovedEmail(items, issue);
    }

    private List<EmailChangeItem> buildEmailItems(FieldValuesBean stepValues) {
        // Email rows for a removed step, ordered by field rank. Each row puts the formatted value
        // on the old side and leaves the new side empty.
        return stepValues.getFields()
                .stream()
                .sorted(Comparator.comparingLong(it -> it.getCustomField().getRank()))
                .map(this::buildFieldItem)
                .collect(Collectors.toList());
    }

    /**
     * Saves edited values of one step, then reloads them. The reloaded values are compared with
     * the values held before the save, and notifications are sent only if they differ.
     */
    public OperationResult<String> saveStepChangesWithIssue(FieldValuesBean newValuesBean, FieldValuesBean oldValuesBean, Issue issue) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(newValuesBean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        // The reload by entity id gives the values as stored, so the comparison and the email
        // reflect what was saved rather than what was submitted.
        return fieldManager.saveStepValues(newValuesBean)
                .flatMap(s -> fieldManager.getStepValuesById(newValuesBean.getEntityId()))
                .peek(bean -> testVersionManager.markVersionUpdated(issue.getId(), bean.getTestVersionId()))
                .peek(bean -> publishStepsChangeEvent(issue))
                .peek(bean -> notifyChangesIfNeeded(oldValuesBean, bean))
                .map(bean -> "");
    }

    private void notifyChangesIfNeeded(FieldValuesBean newValuesBean, FieldValuesBean updatedBean) {
        // The first argument holds the values before the save and the second the values after it.
        // Both the history item and the email are skipped when the field manager reports them as
        // equal.
        if (!fieldManager.isSameFieldValues(newValuesBean, updatedBean)) {
            sendChangeNotification(newValuesBean, updatedBean);
            sendChangeEmail(newValuesBean, updatedBean);
        }
    }

    private void sendChangeEmail(FieldValuesBean newValuesBean, FieldValuesBean updatedBean) {
        final long issueId = newValuesBean.getParentEntityId();

        Optional.ofNullable(issueManager.getIssueObject(issueId))
                .ifPresent(issue -> sendChangeEmailForIssue(newValuesBean, updatedBean, issue));
    }

    private void sendChangeEmailForIssue(FieldValuesBean newValuesBean, FieldValuesBean updatedBean, Issue issue) {
        final List<EmailChangeItem> items = buildChangeEmailItems(newValuesBean, updatedBean);

        issueEmailService.sendStepUpdatedEmail(items, issue);
    }

    private List<EmailChangeItem> buildChangeEmailItems(FieldValuesBean newValuesBean, FieldValuesBean updatedBean) {
        // Builds one email row per field id seen on either side. Ids of the saved values come
        // first, then ids only present before, and duplicates are dropped while first-seen order
        // is kept. For example, after [A,B] and before [B,C] give rows A, B, C.
        return Stream.concat(streamFieldIds(updatedBean), streamFieldIds(newValuesBean))
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .map(fieldId -> buildChangeItem(fieldId, newValuesBean, updatedBean))
                .collect(Collectors.toList());
    }

    private Stream<String> streamFieldIds(FieldValuesBean valuesBean) {
        return valuesBean.getFields()
                .stream()
                .map(CustomFieldValueBean::getCustomField)
                .map(CustomFieldBean::getId);
    }

    private EmailChangeItem buildChangeItem(String fieldId, FieldValuesBean newValuesBean, FieldValuesBean updatedBean) {
        // The old value comes from the bean before the save and the new value from the bean after
        // it. A field missing on one side is shown there as an empty string.
        final String fieldName = resolveFieldName(fieldId, newValuesBean, updatedBean);
        final String oldValue = formatFieldValue(fieldId, newValuesBean);
        final String newValue = formatFieldValue(fieldId, updatedBean);

        return new EmailChangeItem(fieldName, oldValue, newValue);
    }

    private String resolveFieldName(String fieldId, FieldValuesBean newValuesBean, FieldValuesBean updatedBean) {
        // Uses the untranslated name from the pre-save bean, then from the saved bean, and falls
        // back to the literal "FieldName" when neither has the id.
        return findUntranslatedName(fieldId, newValuesBean)
                .orElseGet(() -> findUntranslatedName(fieldId, updatedBean)
                        .orElse("FieldName"));
    }

    private Optional<String> findUntranslatedName(String fieldId, FieldValuesBean valuesBean) {
        return valuesBean.getFields()
                .stream()
                .map(CustomFieldValueBean::getCustomField)
                .filter(field -> StringUtils.equals(field.getId(), fieldId))
                .findFirst()
                .map(CustomFieldBean::getUntranslatedName);
    }

    private String formatFieldValue(String fieldId, FieldValuesBean valuesBean) {
        // Formats the first value whose field id matches, using the field type's own formatter. If
        // no value matches, it returns an empty string.
        return valuesBean.getFields()
                .stream()
                .filter(it -> StringUtils.equals(it.getCustomField().getId(), fieldId))
                .findFirst()
                .map(it -> it.getCustomField().getType().formatValue(fieldTypeHelper, it))
                .orElse("");
    }

    private void sendChangeNotification(final FieldValuesBean newValuesBean, final FieldValuesBean updatedBean) {
        // The history diff is recorded only if the test issue of the pre-save bean can still be
        // loaded.
        final long issueId = newValuesBean.getParentEntityId();

        Optional.ofNullable(issueManager.getIssueObject(issueId))
                .ifPresent(issue -> logManualStepsDiff(newValuesBean, updatedBean, issue));
    }

    private Optional<Project> getRunProject(final TestRun run) {
        // Follows run, then execution issue, then project. Any null along the way gives an empty
        // Optional.
        return Optional.ofNullable(run)
                .map(TestRun::getTestExecIssue)
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectObject);
    }

    private void sendStepsEmail(Issue issue, int entityId) {
        // Builds the "step created" email from the reloaded step values. A step that calls another
        // test is described by key and summary instead of its fields.
        final List<EmailChangeItem> items = fieldManager.getStepValuesById(entityId)
                .map(this::buildFieldItemsForBean)
                .get();

        issueEmailService.sendStepCreatedEmail(items, issue);
    }

    private List<EmailChangeItem> buildFieldEmailItems(FieldValuesBean stepValues) {
        return buildFieldItemsForBean(stepValues);
    }

    private List<EmailChangeItem> buildFieldItemsForBean(FieldValuesBean stepValues) {
        // A call-to-test step has no field values of its own to list, so the email shows the
        // called test's key and summary.
        if (stepValues.isCallToTest()) {
            return buildCallTestItems(stepValues);
        }

        // Ordinary steps list their fields by ascending rank. Each row has an empty old side and
        // the formatted value as the new side.
        return stepValues.getFields()
                .stream()
                .sorted(Comparator.comparingLong(it -> it.getCustomField().getRank()))
                .map(this::buildFieldChangeItem)
                .collect(Collectors.toList());
    }

    private EmailChangeItem buildFieldChangeItem(CustomFieldValueBean field) {
        final String fieldValue = field.getCustomField().getType().formatValue(this.fieldTypeHelper, field);

        return new EmailChangeItem(
                field.getCustomField().getUntranslatedName(),
                "",
                fieldValue
        );
    }

    private List<EmailChangeItem> buildCallTestItems(FieldValuesBean stepValues) {
        return Lists.newArrayList(
                new EmailChangeItem(KEY_LABEL, "", stepValues.getTestCallBean().getIssueKey()),
                new EmailChangeItem(SUMMARY_LABEL, "", stepValues.getTestCallBean().getIssueSummary())
        );
    }

    private EmailChangeItem buildFieldItem(CustomFieldValueBean field) {
        final String fieldValue = field.getCustomField().getType().formatValue(fieldTypeHelper, field);

        return new EmailChangeItem(
                field.getCustomField().getUntranslatedName(),
                fieldValue,
                ""
        );
    }

    private void publishStepsChangeEvent(Issue issue) {
        // publish platform event
        eventPublisher.publish(new ManualTestStepsChangeEvent(issue));

        // publish Jira event
        notificationSchemeManager
                .getEventId(NotificationEvent.TEST_PRECONDITION_UPDATED_EVENT)
                .ifPresent(l -> publishIssueEvent(l, issue));
    }

    private void publishIssueEvent(Long l, Issue issue) {
        final Optional<ApplicationUser> maybeUser = UserUtil.getLoggedInUserOpt();
        // The issue event carries no extra parameters, and its last argument is false.
        maybeUser.ifPresent(applicationUser -> eventPublisher.publish(
                new IssueEvent(issue, Collections.emptyMap(), applicationUser, l, false)));
    }

    private void notifyStepUpdated(int entityId, Issue issue) {
        // Nothing is recorded if the step cannot be reloaded.
        fieldManager.getStepValuesById(entityId)
                .ifPresent(bean -> logFieldValuesUpdate(bean, issue));
    }

    private void logFieldValuesUpdate(final FieldValuesBean fieldValuesBean, final Issue issue) {
        // History is only written for a logged-in user. Without one, this change leaves no history
        // item.
        UserUtil.getLoggedInUserOpt()
                .ifPresent(user -> recordManualStepsChange(fieldValuesBean, issue, user));
    }

    private void recordManualStepsChange(FieldValuesBean fieldValuesBean, Issue issue, ApplicationUser user) {
        // The history item for an added step has no old value. Its new value is the step
        // description.
        final ChangeItemBean manualStepsItem = buildManualStepsItem(describeFieldValues(fieldValuesBean));

        changeHistoryManager.addChangeItems(
                user,
                issue,
                fieldValuesBean.getTestVersionId(),
                ImmutableList.of(manualStepsItem));
    }

    private ChangeItemBean buildManualStepsItem(String stepDescription) {
        return new ChangeItemBean("custom",
                CustomFieldKey.MANUAL_TEST_STEPS.getLabel(),
                null,
                null,
                null,
                stepDescription);
    }

    private void logManualStepsForVersion(FieldValuesBean fieldValuesBean, Issue issue, Integer testVersionId) {
        UserUtil.getLoggedInUserOpt()
                .ifPresent(user -> recordManualStepsChangeForVersion(fieldValuesBean, issue, testVersionId, user));
    }

    private void recordManualStepsChangeForVersion(FieldValuesBean fieldValuesBean, Issue issue, Integer testVersionId, ApplicationUser user) {
        // A removed step is recorded with its description as the old value and an empty new value,
        // under the version captured before removal.
        final ChangeItemBean manualStepsItem
                = buildManualStepsDiffItem(describeFieldValues(fieldValuesBean), "");

        changeHistoryManager.addChangeItems(
                user,
                issue,
                testVersionId,
                ImmutableList.of(manualStepsItem));
    }

    private void logManualStepsDiff(FieldValuesBean newValuesBean, FieldValuesBean updatedBean, Issue issue) {
        UserUtil.getLoggedInUserOpt()
                .ifPresent(user -> recordManualStepsDiff(newValuesBean, updatedBean, issue, user));
    }

    private void recordManualStepsDiff(FieldValuesBean newValuesBean, FieldValuesBean updatedBean, Issue issue, ApplicationUser user) {
        // Records a single item holding the description of the step before and after an edit,
        // under the version of the saved values.
        final ChangeItemBean manualStepsItem = buildManualStepsDiffItem(
                describeFieldValues(newValuesBean),
                describeFieldValues(updatedBean)
        );

        changeHistoryManager.addChangeItems(
                user,
                issue,
                updatedBean.getTestVersionId(),
                ImmutableList.of(manualStepsItem));
    }

    private ChangeItemBean buildManualStepsDiffItem(final String currentSteps, final String updatedSteps) {
        return new ChangeItemBean("custom",
                CustomFieldKey.MANUAL_TEST_STEPS.getLabel(),
                null,
                currentSteps,
                null,
                updatedSteps);
    }

    private String describeFieldValues(FieldValuesBean fieldValues) {
        // Describes a step as space-separated bracketed pairs. Ordinary steps list every field in
        // their stored order, for example "[Action:Click] [Expected:Opened]". A call-to-test step
        // uses the translated labels for the called issue's key and summary.
        return fieldValues.isCallToTest()
                ? Stream.of(MessageFormat.format(MESSAGE_PATTERN, i18nHelper.getText("raven-modular-tests.called-issue-key"),
                        fieldValues.getTestCallBean().getIssueKey()),
                MessageFormat.format(MESSAGE_PATTERN, i18nHelper.getText("raven-modular-tests.called-issue-summary"),
                        fieldValues.getTestCallBean().getIssueSummary()))
                .collect(Collectors.joining(" "))
                : fieldValues.getFields()
                .stream()
                .map(field -> Pair.of(field.getCustomField().getUntranslatedName(), formatCustomFieldValue(field)))
                .map(pair -> MessageFormat.format(MESSAGE_PATTERN, pair.getLeft(), pair.getRight()))
                .collect(Collectors.joining(" "));
    }


    private String formatCustomFieldValue(CustomFieldValueBean field) {
        return field.getCustomField().getType().formatValue(fieldTypeHelper, field);
    }


    @Override
    public OperationResult<String> saveTestSteps(Issue issue, TestStepFieldValuesBean newValuesBean) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (newValuesBean.getTestVersionId() != null && testVersionManager.isArchived(newValuesBean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        return parseStepFieldValues(newValuesBean)
                .flatMap(fieldValuesBean -> saveStepFieldsForIssue(issue, fieldValuesBean));
    }

    @Override
    public OperationResult<String> saveStepFieldValues(Issue issue, TestStepFieldValuesBean newValuesBean) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(newValuesBean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        return saveStepFieldsForIssue(issue, newValuesBean);
    }

    private OperationResult<String> saveStepFieldsForIssue(Issue issue, TestStepFieldValuesBean fieldValuesBean) {
        // Takes a snapshot of the version's steps before updating. saveStepAndRecordDiff compares
        // this snapshot with the state after the update.
        final List<TestStep> issueSteps
                = testStepRepository.findSteps(issue.getId(), fieldValuesBean.getTestVersionId());

        return fieldManager.getStepValuesForVersion(issue, issueSteps, fieldValuesBean.getTestVersionId())
                .flatMap(valuesBean -> saveStepAndRecordDiff(issue, fieldValuesBean, valuesBean));
    }

    private OperationResult<TestStepFieldValuesBean> parseStepFieldValues(final TestStepFieldValuesBean newValuesBean) {
        // All submitted steps must preprocess successfully. The counts are compared, so one
        // failure out of three gives 2 against 3 and the whole call fails. The result keeps the
        // test id, the parsed steps and a version id that is never null.
        final List<FieldValuesBean> fieldValues = newValuesBean.getFieldValuesBeans();

        final List<FieldValuesBean> parsedFieldValues
                = fieldValues.stream()
                .map(fieldManager::preprocessFieldValues)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        if (CollectionUtils.size(parsedFieldValues) != CollectionUtils.size(fieldValues)) {
            return OperationResult.fail("Failed parsing test step values");
        }

        final Integer version = resolveStepVersionId(newValuesBean);
        return OperationResult.success(
                new TestStepFieldValuesBean(newValuesBean.getTestId(), parsedFieldValues, version));
    }

    private Integer resolveStepVersionId(TestStepFieldValuesBean newValuesBean) {
        // An explicit version id wins. Otherwise the test's current version is looked up by the
        // test id.
        return Optional.ofNullable(newValuesBean.getTestVersionId())
                .orElseGet(() -> testVersionManager.getCurrentVersionId(newValuesBean.getTestId()));
    }

    @Override
    public List<TestStep> createStepsFromBeans(Issue issue, List<TestStepBean> stepsToImport) {
        int issueVersionId = testVersionManager.getEditableVersionId(issue.getId());

        final List<TestStep> steps = testStepManager.createSteps(issue, stepsToImport, issueVersionId);
        if (CollectionUtils.isNotEmpty(steps)) {
            fieldManager.getStepValuesForVersion(issue, steps, issueVersionId)
                    .peek(fieldValuesBean -> testVersionManager.markVersionUpdated(issue.getId(), fieldValuesBean.getTestVersionId()))
                    .peek(valuesBean -> notifyStepValuesUpdated(issue, valuesBean))
                    .peek(valuesBean -> publishStepsChangeEvent(issue));
        }
        return steps;
    }

    private OperationResult<String> saveStepAndRecordDiff(Issue issue, TestStepFieldValuesBean newValuesBean, TestStepFieldValuesBean issueValuesBean) {
        // The sync step uses the snapshot taken before the update, not the submitted values. This
        // way the diff reflects what actually changed in storage.
        return stepEditDialogService
                .updateTestSteps(issue, newValuesBean)
                .peek(s -> syncStepValuesForIssue(issue, issueValuesBean));
    }

    private void syncStepValuesForIssue(Issue issue, TestStepFieldValuesBean newValuesBean) {
        // Rereads the steps of the snapshot's version and reports only when they differ from the
        // snapshot. If they differ, the version is marked updated, a history item with the before
        // and after lists is recorded, an email is sent and the events are published. If they are
        // the same, or the reread fails, nothing happens.
        final List<TestStep> issueSteps
                = testStepRepository.findSteps(issue.getId(), newValuesBean.getTestVersionId());

        fieldManager.getStepValuesForVersion(issue, issueSteps, newValuesBean.getTestVersionId())
                .filter(valuesBean -> !fieldManager.isSameStepValues(newValuesBean, valuesBean))
                .peek(fieldValuesBean -> testVersionManager.markVersionUpdated(issue.getId(), fieldValuesBean.getTestVersionId()))
                .peek(fieldValuesBean -> logStepDiffChange(issue, newValuesBean, fieldValuesBean))
                .peek(fieldValuesBean -> sendStepDiffEmail(issue, newValuesBean, fieldValuesBean))
                .peek(fieldValuesBean -> publishStepsChangeEvent(issue));
    }

    private void sendStepDiffEmail(Issue issue, TestStepFieldValuesBean newValuesBean, TestStepFieldValuesBean diffValuesBean) {
        issueEmailService.sendStepsChangedEmail(getStepFieldValueStrings(newValuesBean),
                getStepFieldValueStrings(diffValuesBean),
                issue);
    }

    private void logStepDiffChange(Issue issue, TestStepFieldValuesBean oldValuesBean, TestStepFieldValuesBean newValuesBean) {
        // Each step becomes one line of text, so the before and after of the history item are
        // multi-line lists. The item is filed under the version of the first argument.
        final ChangeItemBean manualStepItem = buildManualStepsDiffItem(
                String.join("\n", getStepFieldValueStrings(oldValuesBean)),
                String.join("\n", getStepFieldValueStrings(newValuesBean))
        );

        UserUtil.getLoggedInUserOpt()
                .ifPresent(user -> changeHistoryManager.addChangeItems(
                        user,
                        issue,
                        oldValuesBean.getTestVersionId(),
                        ImmutableList.of(manualStepItem)));
    }

    private List<String> getStepFieldValueStrings(final TestStepFieldValuesBean fieldValuesBean) {
        return fieldValuesBean.getFieldValuesBeans()
                .stream()
                .map(this::describeFieldValues)
                .collect(Collectors.toList());
    }


    @Override
    public OperationResult<String> copyStepsFromVersion(final Issue issue, final int importFromVersion, final int importToVersion) {
        // Version validation runs before the permission check, so a missing test or version is
        // reported even to users who cannot edit the issue.
        final OperationResult<String> validation = validateVersionsForCopy(issue, importFromVersion, importToVersion);
        if (validation.failed()) {
            return validation;
        }

        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(importToVersion)) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        final int importedStepCount
                = testStepRepository.countSteps(issue.getId(), importFromVersion);

        // With an empty source version there is nothing to copy, and the call succeeds without
        // creating anything.
        if (importedStepCount == 0) {
            return OperationResult.success("");
        }

        final List<TestStep> stepsForIssue
                = findStepsForIssue(issue, importedStepCount, importToVersion);

        // If fewer blank steps were created than requested, the ones that were created are removed
        // and the call fails.
        if (importedStepCount != stepsForIssue.size()) {
            return failStepImport(stepsForIssue);
        }

        return applyStepFieldValues(issue, importFromVersion, stepsForIssue);
    }

    public OperationResult<String> validateVersionsForCopy(final Issue issue, final int importFromVersion, final int importToVersion) {
        // Requires a test issue, two existing versions, and both versions manual. A null issue
        // gets the "not found" message. A non-test issue gets a message naming its key.
        if (!issueTypeService.isTest(issue)) {
            return issue == null
                    ? OperationResult.fail(i18nHelper.getText("common.test-issue-not-found"))
                    : OperationResult.fail(i18nHelper.getText("public-rest-api.not-testkey", issue.getKey()));
        }

        if (!testVersionManager.exists(importFromVersion)) {
            return OperationResult.fail(i18nHelper.getText("raven.test-case-version.version-not-found", importFromVersion));
        }

        if (!testVersionManager.exists(importToVersion)) {
            return OperationResult.fail(i18nHelper.getText("raven.test-case-version.version-not-found", importToVersion));
        }

        if (testVersionManager.isManual(importFromVersion) && testVersionManager.isManual(importToVersion)) {
            return OperationResult.success("");
        } else {
            return OperationResult.fail(i18nHelper.getText("raven.test-case-version.versions-are-not-manual"));
        }
    }

    private OperationResult<String> applyStepFieldValues(final Issue issue, final int importFromVersion, final List<TestStep> stepsForIssue) {
        // The source values are read after the blank steps exist. If this read fails, the blank
        // steps are removed and the read's own message is returned.
        final OperationResult<TestStepFieldValuesBean> valuesResult
                = fieldManager.getStepValuesByVersion(issue, importFromVersion);
        if (valuesResult.failed()) {
            failStepImport(stepsForIssue);
            return OperationResult.fail(valuesResult.getMessage());
        }
        final List<FieldValuesBean> steps
                = valuesResult.get().getFieldValuesBeans();

        // The source value at position i is cloned onto the new step at position i. All positions
        // are attempted, and any single failure removes every new step.
        final List<OperationResult<String>> results
                = IntStream.range(0, stepsForIssue.size())
                .mapToObj(idx -> fieldManager.cloneStepValues(steps.get(idx), stepsForIssue.get(idx)))
                .collect(Collectors.toList());

        if (results.stream().anyMatch(OperationResult::failed)) {
            return failStepImport(stepsForIssue);
        }

        return replaceStepsOnIssue(issue, importFromVersion, stepsForIssue);
    }

    private OperationResult<String> replaceStepsOnIssue(final Issue issue, final int importFromVersion, final List<TestStep> stepsForIssue) {
        // The source steps are reread as entities to pair them with the new steps for attachment
        // cloning, which needs a logged-in user.
        final List<TestStep> oldSteps = testStepManager.getSteps(issue, importFromVersion);
        return saveLoggedInStepValues(oldSteps, stepsForIssue);
    }


    @Override
    public OperationResult<String> importSteps(final ImportStepBean importStepBean) {
        if (importStepBean.getTestVersionId() == null) {
            Optional.ofNullable(issueManager.getIssueObject(importStepBean.getTargetTestKey()))
                    .map(Issue::getId)
                    .map(testVersionManager::getCurrentVersionId)
                    .ifPresent(importStepBean::setTestVersionId);
        }

        return findTestIssue(importStepBean.getTargetTestKey(), importStepBean.getTestVersionId())
                .map(issue -> importStepsIntoIssue(importStepBean, issue))
                .orElseGet(() -> OperationResult.fail("Test not found " + importStepBean.getTargetTestKey()));
    }

    private OperationResult<String> importStepsIntoIssue(final ImportStepBean importStepBean, final Issue targetIssue) {
        if (!permissionService.hasEditPermission(targetIssue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(importStepBean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        // The target's step values are read before the import, so the diff afterwards can show
        // what the import added or replaced.
        return fieldManager.getStepValuesByVersion(targetIssue, importStepBean.getTestVersionId())
                .flatMap(targetValuesBean -> finishStepImport(importStepBean, targetIssue, targetValuesBean));
    }

    private OperationResult<String> finishStepImport(ImportStepBean importStepBean, Issue targetIssue, TestStepFieldValuesBean targetValuesBean) {
        // Field mappings are validated before any step is cleared or created. Only a successful
        // import triggers the diff, history and email.
        return fieldManager.validateFieldMatches(importStepBean)
                .flatMap(bean -> replaceStepsFromImport(importStepBean))
                .peek(s -> syncStepValuesForIssue(targetIssue, targetValuesBean));
    }

    private Optional<Issue> findTestIssue(final String targetKey, final Integer testVersionId) {
        // The manual-version check uses the given version id, not one derived from the issue.
        return Optional.ofNullable(issueManager.getIssueObject(targetKey))
                .filter(issueTypeService::isTest)
                .filter(issue -> isManualVersion(testVersionId))
                .map(Issue.class::cast);
    }

    private boolean isManualVersion(Integer testVersionId) {
        return testVersionManager.isManual(testVersionId);
    }

    private Optional<Issue> findIssueForStep(final TestStep step) {
        // Same filters as findTestIssue, but the issue and version come from the step itself.
        return Optional.ofNullable(issueManager.getIssueObject(step.getIssue()))
                .filter(issueTypeService::isTest)
                .filter(issue -> isManualVersion(step.getTestVersion().getID()))
                .map(Issue.class::cast);
    }

    @Override
    public OperationResult<String> importStepsTable(final ImportStepsTableBean importStepsTableBean) {
        if (importStepsTableBean.getTestVersionId() == null) {
            Optional.ofNullable(issueManager.getIssueObject(importStepsTableBean.getTargetTestKey()))
                    .map(Issue::getId)
                    .map(testVersionManager::getCurrentVersionId)
                    .ifPresent(importStepsTableBean::setTestVersionId);
        }

        return findTestIssue(importStepsTableBean.getTargetTestKey(), importStepsTableBean.getTestVersionId())
                .map(issue -> importStepsTableIntoIssue(importStepsTableBean, issue))
                .orElseGet(() -> OperationResult.fail("target test does not exist " + importStepsTableBean.getTargetTestKey()));
    }

    private OperationResult<String> importStepsTableIntoIssue(final ImportStepsTableBean importStepsTableBean, final Issue targetIssue) {
        if (!permissionService.hasEditPermission(targetIssue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(importStepsTableBean.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        return fieldManager.getStepValuesByVersion(targetIssue, importStepsTableBean.getTestVersionId())
                .flatMap(targetValuesBean -> finishStepsTableImport(importStepsTableBean, targetIssue, targetValuesBean));
    }

    private OperationResult<String> finishStepsTableImport(ImportStepsTableBean importStepsTableBean, Issue targetIssue, TestStepFieldValuesBean targetValuesBean) {
        return importTableByMode(targetIssue, importStepsTableBean)
                .peek(s -> syncStepValuesForIssue(targetIssue, targetValuesBean));
    }

    private OperationResult<String> replaceStepsFromImport(final ImportStepBean importStepBean) {
        // The version is defaulted again here because this method resolves the target by key on
        // its own.
        if (importStepBean.getTestVersionId() == null) {
            Optional.ofNullable(issueManager.getIssueObject(importStepBean.getTargetTestKey()))
                    .map(Issue::getId)
                    .map(testVersionManager::getCurrentVersionId)
                    .ifPresent(importStepBean::setTestVersionId);
        }

        return findTestIssue(importStepBean.getTargetTestKey(), importStepBean.getTestVersionId())
                .map(issue -> importStepsByMode(issue, importStepBean))
                .orElseGet(() -> OperationResult.fail("target test does not exist " + importStepBean.getTargetTestKey()));
    }

    private OperationResult<String> importStepsByMode(Issue issue, ImportStepBean importStepBean) {
        return importStepBean.getReplaceSteps()
                ? replaceStepsFromBean(issue, importStepBean)
                : appendStepsFromBean(issue, importStepBean);
    }

    private OperationResult<String> importTableByMode(Issue issue, ImportStepsTableBean importStepsTableBean) {
        return importStepsTableBean.isReplaceSteps()
                ? replaceStepsFromTable(issue, importStepsTableBean)
                : appendStepsFromTable(issue, importStepsTableBean);
    }

    private OperationResult<String> replaceStepsFromTable(Issue targetIssue, ImportStepsTableBean importStepsTableBean) {
        // Replacing removes every existing step of the version before the rows are appended. A
        // later failure removes only the newly created steps, so the cleared steps stay removed.
        testStepManager.clearSteps(targetIssue, importStepsTableBean.getTestVersionId());

        return appendStepsFromTable(targetIssue, importStepsTableBean);
    }

    private OperationResult<String> replaceStepsFromBean(Issue targetIssue, ImportStepBean importStepBean) {
        testStepManager.clearSteps(targetIssue, importStepBean.getTestVersionId());

        return appendStepsFromBean(targetIssue, importStepBean);
    }

    private List<TestStep> findStepsById(final List<Integer> stepIds) {
        // Step ids that no longer resolve are dropped, so the result can be shorter than the id
        // list.
        return stepIds.stream()
                .map(testStepRepository::findStep)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private OperationResult<String> appendStepsFromBean(final Issue targetIssue, final ImportStepBean importStepBean) {
        // Origin steps keep the order of the ranked list, and target steps are created in the same
        // order. This makes position i in both lists refer to the same imported step.
        final List<Integer> originStepIds = importStepBean.getRankedTestSteps()
                .stream()
                .map(RankedTestStep::getStepId)
                .collect(Collectors.toList());

        final List<TestStep> originSteps = findStepsById(originStepIds);
        final List<TestStep> targetSteps
                = findStepsForIssue(targetIssue, originStepIds.size(), importStepBean.getTestVersionId());

        if (originStepIds.size() != targetSteps.size()) {
            return failStepImport(targetSteps);
        }

        return mapAndSaveStepValues(originSteps, targetSteps, importStepBean.getFieldMappingBean());
    }

    private OperationResult<String> failStepImport(List<TestStep> stepsToRemove) {
        // Removes the steps created for a failed import, then logs and returns the same failure
        // message.
        stepsToRemove.forEach(testStepManager::removeStep);

        LOGGER.error("Failed Step Import. Could not create all steps on target Test");
        return OperationResult.fail("Failed Step Import. Could not create all steps on target Test");
    }

    private OperationResult<String> mapAndSaveStepValues(final List<TestStep> originSteps, final List<TestStep> targetSteps, FieldMappingBean fieldMappingBean) {
        // Each origin step's fields are copied through the mapping onto the target step at the
        // same index. All pairs are attempted before the results are checked.
        final List<OperationResult<String>> results
                = IntStream.range(0, originSteps.size())
                .mapToObj(idx -> fieldManager.importStepFields(originSteps.get(idx), targetSteps.get(idx), fieldMappingBean))
                .collect(Collectors.toList());

        if (results.stream().anyMatch(OperationResult::failed)) {
            return failStepImport(targetSteps);
        }

        return saveLoggedInStepValues(originSteps, targetSteps);
    }

    private OperationResult<String> saveLoggedInStepValues(final List<TestStep> originSteps, final List<TestStep> targetSteps) {
        // Attachment cloning needs an acting user. Without a logged-in user it fails after the
        // field values were already imported.
        return UserUtil.getLoggedInUserOpt()
                .map(user -> saveStepValuesAsUser(originSteps, targetSteps, user))
                .orElseGet(() -> OperationResult.fail("No logged in user"));
    }

    private OperationResult<String> saveStepValuesAsUser(final List<TestStep> originSteps, final List<TestStep> targetSteps, final ApplicationUser user) {
        return findCommonIssue(targetSteps)
                .map(targetIssue -> saveStepValuesOnIssue(originSteps, targetSteps, user, targetIssue))
                .orElseGet(() -> OperationResult.fail("Unable to find the target issue"));
    }

    private Optional<Issue> findCommonIssue(List<TestStep> targetSteps) {
        // All target steps must belong to exactly one issue. An empty list counts zero issues, and
        // steps spread across two issues count two, and both give an empty result. The single
        // issue must also be a test with a manual version.
        final long targetCount = targetSteps.stream().map(TestStep::getIssue).distinct().count();
        if (targetCount == 1) {
            return findIssueForStep(targetSteps.get(0));
        }
        return Optional.empty();
    }

    private OperationResult<String> saveStepValuesOnIssue(final List<TestStep> originSteps, final List<TestStep> targetSteps, final ApplicationUser user, final Issue targetIssue) {
        // Attachments are cloned one step pair at a time. The stream is lazy, so the first failed
        // pair stops cloning for the pairs after it, and that failure is returned.
        return IntStream.range(0, originSteps.size())
                .mapToObj(idx -> cloneStepAttachments(originSteps.get(idx), targetIssue, targetSteps.get(idx), user))
                .filter(OperationResult::failed)
                .findAny()
                .orElseGet(() -> OperationResult.success(""));
    }

    private OperationResult<String> cloneStepAttachments(final TestStep originStep, final Issue targetIssue, final TestStep targetStep, final ApplicationUser user) {
        // Every attachment clone is attempted, because collect forces them all, before success is
        // judged.
        final List<Optional<Attachment>> stepAttachments = attachmentService
                .getAttachments(originStep.getID(), AttachmentEntityType.TEST_STEP)
                .stream()
                .map(attachment -> attachmentService.cloneAttachmentOptional(attachment.getID(), targetIssue, targetStep.getID(), AttachmentEntityType.TEST_STEP, user))
                .collect(Collectors.toList());

        // If every clone worked the pair succeeds. Otherwise the clones that did succeed are
        // deleted, and the result of those deletions is returned.
        if (stepAttachments.stream().allMatch(Optional::isPresent)) {
            return OperationResult.success("");
        }

        final List<Attachment> createdAttachments = stepAttachments.stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        return deleteAttachments(createdAttachments);
    }

    private OperationResult<String> deleteAttachments(List<Attachment> createdAttachments) {
        // Returns a failed deletion result if any deletion fails, and success otherwise.
        return createdAttachments.stream()
                .map(attachmentService::deleteAttachment)
                .filter(OperationResult::failed)
                .findAny()
                .orElseGet(() -> OperationResult.success(""));
    }

    // creates stepCount new steps on the target issue for the given version
    private List<TestStep> findStepsForIssue(final Issue targetIssue, final int stepCount, Integer testVersionId) {
        // Creations that return empty are skipped, so the list may be shorter than stepCount.
        // Callers compare the sizes to detect this.
        return IntStream.range(0, stepCount)
                .mapToObj(idx -> testStepRepository.createStep(targetIssue.getId(), testVersionId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }


    private OperationResult<String> appendStepsFromTable(Issue targetIssue, ImportStepsTableBean importStepsTableBean) {
        // One blank step is created per table row, before any cell is read.
        final int stepCount = importStepsTableBean.getStepsTable().getRowSize();
        final List<TestStep> steps = findStepsForIssue(targetIssue, stepCount, importStepsTableBean.getTestVersionId());
        if (stepCount != steps.size()) {
            return failStepImport(steps);
        }

        return importRowsFromTable(targetIssue, steps, importStepsTableBean);

    }


    private OperationResult<String> importRowsFromTable(final Issue targetIssue,
            final List<TestStep> testSteps,
            ImportStepsTableBean importStepsTableBean) {
        final ColumnMappingBean columnMappingBean = importStepsTableBean.getColumnMappingBean();
        final StepsTableBean stepsTableBean = importStepsTableBean.getStepsTable();
        // Defaults used when the import request leaves them null: ";" between list items,
        // "dd/MM/yyyy" for dates and "dd/MM/yyyy HH:mm" for date-times.
        final String listDelimiter = Optional.ofNullable(importStepsTableBean.getListDelimiter()).orElse(";");
        final String dateFormat = Optional.ofNullable(importStepsTableBean.getDateFormat()).orElse("dd/MM/yyyy");
        final String dateTimeFormat = Optional.ofNullable(importStepsTableBean.getDateTimeFormat()).orElse("dd/MM/yyyy HH:mm");

        // Row i fills step i. Rows with no content are skipped, which leaves their blank step in
        // place. anyMatch stops at the first failed row, and then every step created for the table
        // is removed.
        return IntStream.range(0, stepsTableBean.getRowSize())
                .filter(rowIdx -> stepsTableBean.getRow(rowIdx).isPresent())
                .mapToObj(rowIdx -> importRow(targetIssue, stepsTableBean.getRow(rowIdx).get(), testSteps.get(rowIdx),
                        columnMappingBean, listDelimiter, dateFormat, dateTimeFormat))
                .anyMatch(OperationResult::failed)
                ? failStepImport(testSteps)
                : OperationResult.success("");
    }

    private OperationResult<String> importRow(Issue targetIssue, String[] rowCells,
            TestStep testStep,
            ColumnMappingBean columnMappingBean,
            String listDelimiter,
            String dateFormat,
            String dateTimeFormat) {
        // A row is treated as a call to another test when a test-call column holds a non-blank
        // key. Otherwise its cells are read as custom-field values.
        Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex = columnMappingBean.getMappedTestCallsByColumnIndex();
        return findTestCallCell(rowCells, mappedTestCallsByColumnIndex)
                .map(testCall -> importTestCallRow(targetIssue, rowCells, testStep, listDelimiter, mappedTestCallsByColumnIndex, testCall))
                .orElseGet(() -> importCustomFieldRow(targetIssue, rowCells, testStep, columnMappingBean, listDelimiter, dateFormat, dateTimeFormat));
    }

    private Optional<String> findTestCallCell(String[] rowCells, Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex) {
        // Takes the first non-blank cell among the columns mapped as TEST_CALL, in the iteration
        // order of the mapping.
        return mappedTestCallsByColumnIndex.entrySet()
                .stream()
                .filter(entry -> entry.getValue() == ImportTestCallColumn.TEST_CALL)
                .map(entry -> rowCells[entry.getKey()])
                .filter(StringUtils::isNotBlank)
                .findFirst();
    }

    private OperationResult<String> importCustomFieldRow(Issue targetIssue, String[] rowCells,
            TestStep testStep,
            ColumnMappingBean columnMappingBean,
            String listDelimiter,
            String dateFormat,
            String dateTimeFormat) {
        // Builds keys by joining each project step field's type and id, so that a mapped column is
        // only imported when the project still has a field with the same type and id.
        final Set<String> typeAndIdPairs = fieldManager.listProjectFields(targetIssue.getProjectObject(), FieldEntity.TEST_STEP)
                .stream()
                .map(bean -> bean.getType() + bean.getId())
                .collect(Collectors.toSet());
        final List<CustomFieldValueBean> customFieldValues = new ArrayList<>();
        // Cells are converted left to right, and the first cell that fails to convert aborts the
        // row. A null success means the cell was skipped.
        for (int columnIdx = 0; columnIdx < rowCells.length; columnIdx++) {
            final OperationResult<CustomFieldValueBean> customFieldResult
                    = convertCustomFieldCell(rowCells, columnMappingBean, dateFormat, dateTimeFormat,
                    listDelimiter, typeAndIdPairs, columnIdx);

            if (customFieldResult.failed()) {
                return OperationResult.fail(customFieldResult.getMessage());
            }

            if (customFieldResult.get() != null) {
                customFieldValues.add(customFieldResult.get());
            }
        }

        return fieldManager.applyFieldsToStep(customFieldValues, testStep);
    }

    private OperationResult<String> importTestCallRow(Issue targetIssue, String[] rowCells,
            TestStep testStep,
            String callTestParameterValuesSeparator,
            Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex,
            String issueKey) {
        // The row becomes a call to the issue named by issueKey. Parameter values come from the
        // first non-blank parameters column, if there is one.
        final TestCallBean testCallBean = buildTestCallBean(issueKey, mappedTestCallsByColumnIndex,
                rowCells, callTestParameterValuesSeparator);
        final FieldValuesBean fieldValuesBean
                = new FieldValuesBean(testStep.getID(), testStep.getIndex(), targetIssue.getId(), testCallBean, testStep.getTestVersion().getID());

        // An empty result from updateTestCall is treated as failure, which makes the caller remove
        // all imported steps.
        if (!fieldManager.updateTestCall(testStep, fieldValuesBean).isPresent()) {
            LOGGER.error("Failing update test step call");
            return OperationResult.fail("Failing update test step call");
        }

        return OperationResult.success("");
    }

    private TestCallBean buildTestCallBean(String issueKey, Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex, String[] rowCells, String callTestParameterValuesSeparator) {
        final TestCallBean testCallBean = new TestCallBean();

        final Issue callTestIssue = this.issueManager.getIssueObject(issueKey);
        testCallBean.setIssueId(callTestIssue.getId());

        findDatasetCell(mappedTestCallsByColumnIndex, rowCells, callTestParameterValuesSeparator)
                .ifPresent(testCallBean::setDataset);
        return testCallBean;
    }

    private Optional<DatasetRestBean> findDatasetCell(Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex, String[] rowCells,
            String callTestParameterValuesSeparator) {
        // Only the first non-blank TEST_CALL_PARAMETERS cell is parsed into a dataset. Further
        // parameter columns are ignored.
        return mappedTestCallsByColumnIndex.entrySet()
                .stream()
                .filter(entry -> entry.getValue() == ImportTestCallColumn.TEST_CALL_PARAMETERS)
                .map(entry -> rowCells[entry.getKey()])
                .filter(StringUtils::isNotBlank)
                .map(trimmedCellValue -> parseDataset(trimmedCellValue, callTestParameterValuesSeparator))
                .findFirst();
    }

    private DatasetRestBean parseDataset(final String trimmedCellValue, final String callTestParameterValuesSeparator) {
        // The separator is split on as its literal text. For example, "a=1;b=2"
        // split on ";" gives the parameters a and b.
        final List<String> tempValues = Arrays.stream(trimmedCellValue.split(Pattern.quote(callTestParameterValuesSeparator)))
                .collect(Collectors.toList());
        // Each split part becomes one parameter, whose rank is its position in the cell.
        final List<ParamValuesRestBean> paramValuesRestBeans = IntStream.range(0, tempValues.size())
                .mapToObj(idx -> buildParamValues(tempValues.get(idx), idx))
                .collect(Collectors.toList());
        return new DatasetRestBean(paramValuesRestBeans);
    }

    private ParamValuesRestBean buildParamValues(final String tempValue, final int idx) {
        // Splits on the first "=" only, so "url=a=b" gives the name url and the value a=b. Each
        // parameter is built as a new text parameter with id -1 and a single value at index
        // ZERO_VALUE.
        final String[] cellParts = tempValue.split("=", 2);
        final ParamRestBean paramRestBean =
                new ParamRestBean(-1, cellParts[0], idx, false, ParamTypeInfoRestBean.ofTextParam(ParamType.TEXT));
        final ParamValueRestBean paramValueRestBean = new ParamValueRestBean(cellParts[1], ZERO_VALUE);
        return new ParamValuesRestBean(paramRestBean, Collections.singletonList(paramValueRestBean));
    }


    private OperationResult<CustomFieldValueBean> convertCustomFieldCell(String[] rowCells, ColumnMappingBean columnMappingBean, String dateFormat,
            String dateTimeFormat, String listDelimiter, Set<String> typeAndIdPairs, int columnIdx) {
        final CustomFieldBean mappedCustomField = columnMappingBean.getMappedCustomField(columnIdx);

        // Unmapped columns and blank cells yield a null success, which means "skip this cell", not
        // an error.
        if (mappedCustomField == null || StringUtils.isBlank(rowCells[columnIdx])) {
            return OperationResult.success(null);
        }

        // A mapped field that is not in the project's current step field set is skipped silently
        // instead of failing the row.
        if (!typeAndIdPairs.contains(mappedCustomField.getType() + mappedCustomField.getId())) {
            return OperationResult.success(null);
        }

        final OperationResult<CustomFieldValueBean> customFieldRes
                = createCustomFieldValue(rowCells[columnIdx], mappedCustomField, listDelimiter, dateFormat, dateTimeFormat);

        // The detailed failure is only logged. The caller gets a generic message.
        if (customFieldRes.failed()) {
            customFieldRes.logIfFailed(LOGGER);
            return OperationResult.fail("Failed to create custom field value");
        }

        return OperationResult.success(customFieldRes.get());
    }

    private OperationResult<CustomFieldValueBean> createCustomFieldValue(String cellValue, CustomFieldBean fieldBean, String listDelimiter, String dateFormat,
            String dateTimeFormat) {
        // The field type's category chooses the parser. Option fields split the cell with the list
        // delimiter, native fields take the raw text, and data fields parse with a date pattern.
        // Any other category fails with the type and field name in the message.
        switch (fieldBean.getType().getCategory()) {
            case OPTION:
                return customFieldFactory.parseOptionsValue(fieldBean, listDelimiter, cellValue);
            case NATIVE:
                return OperationResult.success(customFieldFactory.createNativeValue(fieldBean, cellValue, (IssueRenderContext) null));
            case DATA:
                // Only the DATE_TIME type uses the date-time pattern. Every other data field uses
                // the date pattern.
                final String format = CustomFieldType2.DATE_TIME == fieldBean.getType() ? dateTimeFormat : dateFormat;
                return OperationResult.success(customFieldFactory.parseDataValue(fieldBean, cellValue, format, CustomFieldConstants.USER_LOCALE));
            default:
                return OperationResult.fail("Error creating custom field value. type - " + fieldBean.getType().getCategory() + " | name - " + fieldBean.getName());
        }
    }

    @Override
    public OperationResult<String> updateTestStep(final TestStep step, final UpdateTestStepBean stepBean) {
        final Issue issue = issueManager.getIssueObject(step.getIssue());

        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(step.getTestVersion().getID())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        final List<CustomFieldBean> enabledStepFields = getEnabledStepFields(issue.getProjectObject());
        final OperationResult<Multimap<Object, CustomFieldValueBean>> listOperationResult = customFieldFactory.buildMultimapWithContext(
                stepBean.getFields(),
                enabledStepFields,
                "yyyy-MM-dd",
                "yyyy-MM-dd'T'HH:mm'Z'", CustomFieldConstants.NATIVE_NUMBER,
                issue.getIssueRenderContext()
        );
        if (listOperationResult.failed()) {
            return OperationResult.fail(listOperationResult.getMessages());
        }

        final String callTestIssueKey = stepBean.getCallTestIssueKey();

        // A call key is accepted only if the issue exists, is a manual test and passes call-chain
        // validation against the step's own test. A failed check returns before anything is saved.
        if (callTestIssueKey != null) {
            final Issue callTestIssue = issueManager.getIssueObject(callTestIssueKey);
            // The callable check is made on the called issue.
            if (callTestIssue == null || !customFieldValueProvider.isManualTestIssue(callTestIssue)) {
                return OperationResult.fail("Invalid call Test Key: " + callTestIssueKey);
            }
            ServiceResultBean resultBean = modularTestsService.validateCallChain(callTestIssue.getId(), issue.getId());
            if (resultBean.hasErrors()) {
                return OperationResult.fail(resultBean.getErrorMessages());
            }
        }

        // Parse errors stop the update earlier. Here the validator marks values that break type
        // rules, and their messages are collected and returned together.
        final Multimap<Object, CustomFieldValueBean> validCustomFieldValues
                = customFieldBeanValidator.validate(listOperationResult.get());

        final List<String> validationErrors
                = errorFieldTypeHelper.getErrorMessages(validCustomFieldValues, CustomFieldConstants.NATIVE_NUMBER);
        if (!validationErrors.isEmpty()) {
            return OperationResult.fail(validationErrors);
        }

        final List<CustomFieldValueBean> validatedFieldValueBeans
                = customFieldFactory.flattenValues(listOperationResult.get());

        // The step's own id and version are kept. When a call key is present, the saved bean
        // describes a call rather than field values.
        final FieldValuesBean fieldValuesBean = buildStepFieldValuesWithCall(
                step.getID(), validatedFieldValueBeans, issue, stepBean.getCallTestIssueKey(), step.getTestVersion().getID());

        return fieldManager.saveStepValues(fieldValuesBean);
    }

    private FieldValuesBean buildStepFieldValues(final int stepId, final List<CustomFieldValueBean> fields, final Issue issue, final int testVersionId) {
        // A null call key sends every caller of this helper down the ordinary field-value branch.
        return buildStepFieldValuesWithCall(stepId, fields, issue, null, testVersionId);
    }

    private FieldValuesBean buildStepFieldValuesWithCall(final int stepId, final List<CustomFieldValueBean> fields, final Issue issue, final String callTestIssueKey, Integer testVersionId) {

        if (callTestIssueKey == null) {
            return new FieldValuesBean(
                    stepId,
                    nextStepIndex(issue, testVersionId),
                    issue.getId(),
                    fields,
                    Collections.emptyList(),
                    testVersionId
            );
        } else {
            final Issue callTestIssue = issueManager.getIssueObject(callTestIssueKey);

            // Reuses the id of the TestCall the step already has. It falls back to -1 when the
            // step cannot be found or has no call.
            final int callId = findStepsById(Collections.singletonList(stepId))
                    .stream()
                    .findFirst()
                    .map(TestStep::getTestCall)
                    .map(TestCall::getID)
                    .orElse(-1);

            final TestCallBean testCallBean
                    = new TestCallBean(callId, callTestIssue.getId(), callTestIssueKey);
            return new FieldValuesBean(
                    stepId,
                    nextStepIndex(issue, testVersionId),
                    issue.getId(),
                    testCallBean,
                    testVersionId
            );
        }


    }

    private int nextStepIndex(Issue issue, Integer testVersionId) {
        // The next index is the last step's index plus one, or 1 when the version has no steps.
        // For example, a last index of 4 gives 5.
        return Optional.ofNullable(findLastStep(issue, testVersionId))
                .map(it -> it.getIndex() + 1)
                .orElse(1);
    }

    private TestStep findLastStep(Issue issue, Integer testVersionId) {
        return this.testStepRepository.getLastStep(issue.getId(), testVersionId);
    }

    private List<CustomFieldBean> getEnabledStepFields(final Project project) {
        return fieldManager.listProjectFields(project, FieldEntity.TEST_STEP)
                .stream()
                .filter(CustomFieldBean::getEnabled)
                .collect(Collectors.toList());
    }

    @Override
    public OperationResult<Integer> addStepValue(Issue issue, InternalTestStepValueBean newValue) {
        if (!permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        // The version must be filled in first, because the archived check and all later steps read
        // it from the bean, which this call changes.
        ensureTestVersion(issue, newValue);

        if (testVersionManager.isArchived(newValue.getTestVersionId())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        return createStepFromValue(issue, newValue)
                .peek(entityId -> onFieldValuesSaved(issue, entityId, newValue.getTestVersionId()));
    }

    private void ensureTestVersion(Issue issue, InternalTestStepValueBean newValue) {
        if (newValue.getTestVersionId() == null) {
            newValue.setTestVersionId(testVersionManager.getCurrentVersionId(issue.getId()));
        }
    }

    private OperationResult<Integer> createStepFromValue(Issue issue, InternalTestStepValueBean newValue) {
        final TestCallBean testCallBean = newValue.getTestCallBean();
        if (testCallBean != null) {
            final MutableIssue callTestIssue = issueManager.getIssueObject(testCallBean.getIssueId());
            if (callTestIssue == null || !customFieldValueProvider.isManualTestIssue(callTestIssue)) {
                return OperationResult.fail(
                        "The requested issue is invalid: " + testCallBean.getIssueKey());
            }

            // A call step goes after the existing steps. With 3 steps in the version it gets index
            // 4.
            final int index = testStepManager.getSteps(issue, newValue.getTestVersionId()).size() + 1;
            final ServiceResultBean<Integer> resultBean
                    = modularTestsService.createTestCall(issue, callTestIssue, index, newValue.getTestVersionId());
            if (resultBean.hasErrors()) {
                return OperationResult.fail(resultBean.getErrorMessages());
            }

            return OperationResult.success(resultBean.getResult());
        }

        // Required fields are checked by name before parsing, so a missing required value fails
        // with the list of missing names.
        final List<String> missingFields = findMissingRequiredFields(issue.getProjectObject(), newValue.getFields().keySet());

        if (CollectionUtils.isNotEmpty(missingFields)) {
            return OperationResult.fail("Missing required field values " + missingFields);
        }

        final List<CustomFieldBean> fields = fieldManager.listProjectFields(issue.getProjectObject(), FieldEntity.TEST_STEP);
        final OperationResult<Multimap<Object, CustomFieldValueBean>> listOperationResult = customFieldFactory.buildMultimapWithContext(
                newValue.getFields(),
                fields,
                "yyyy-MM-dd",
                "yyyy-MM-dd'T'HH:mm'Z'",
                CustomFieldConstants.NATIVE_NUMBER,
                issue.getIssueRenderContext()
        );
        if (listOperationResult.failed()) {
            return OperationResult.fail(listOperationResult.getMessages());
        }

        final Multimap<Object, CustomFieldValueBean> validCustomFieldValues
                = customFieldBeanValidator.validate(listOperationResult.get());

        final List<String> validationErrors
                = errorFieldTypeHelper.getErrorMessages(validCustomFieldValues, CustomFieldConstants.NATIVE_NUMBER);
        if (!validationErrors.isEmpty()) {
            return OperationResult.fail(validationErrors);
        }

        final List<CustomFieldValueBean> validatedFieldValueBeans
                = customFieldFactory.flattenValues(listOperationResult.get());

        final FieldValuesBean oldValuesBean
                = buildStepFieldValues(-1, validatedFieldValueBeans, issue, newValue.getTestVersionId());

        return fieldManager.createTestStep(oldValuesBean, issue.getId());
    }

    private List<String> findMissingRequiredFields(Project project, Set<String> fields) {
        // Compares the input keys in lower case, first against translated names and then against
        // untranslated ones. If the translated check finds nothing missing, it returns empty.
        // Otherwise it returns what is missing by untranslated name. For example, a required field
        // named Aktion, untranslated Action, with input key ACTION: the translated check misses
        // "aktion", the untranslated check finds "action", so nothing is reported.
        final List<CustomFieldBean> requiredFields = filterRequiredFields(fieldManager.listProjectFields(project, FieldEntity.TEST_STEP));
        final Set<String> lowerCaseInputFields = fields.stream().map(StringUtils::lowerCase).collect(Collectors.toSet());

        final List<String> missingNames = excludeKnownNames(mapFieldNames(requiredFields, CustomFieldBean::getName), lowerCaseInputFields);
        if (CollectionUtils.isEmpty(missingNames)) {
            return Collections.emptyList();
        }

        return excludeKnownNames(mapFieldNames(requiredFields, CustomFieldBean::getUntranslatedName), lowerCaseInputFields);
    }

    private List<String> mapFieldNames(final Collection<CustomFieldBean> fields, final Function<CustomFieldBean, String> fieldNameGetter) {
        return fields.stream()
                .map(fieldNameGetter)
                .map(StringUtils::lowerCase)
                .collect(Collectors.toList());
    }

    private List<String> excludeKnownNames(final Collection<String> fieldNames, final Set<String> lowerCaseInputFields) {
        return fieldNames.stream()
                .filter(name -> !lowerCaseInputFields.contains(name))
                .collect(Collectors.toList());
    }


    private List<CustomFieldBean> filterRequiredFields(List<CustomFieldBean> fields) {
        return fields.stream()
                .filter(CustomFieldBean::getRequired)
                .collect(Collectors.toList());
    }


    @Override
    public OperationResult<TestStep> updateStepById(final int testStepId, final TestStepBean beanToUpdate) {
        return testStepRepository.findStep(testStepId)
                .map(beanExists -> updateStep(beanExists, beanToUpdate))
                .orElseGet(() -> OperationResult.fail("Test step not found - id: " + testStepId));
    }

    @Override
    public void refreshStepValues(final Issue issue) {
        final Integer stepVersionId = testVersionManager.getCurrentVersionId(issue.getId());

        refreshStepValuesForVersion(issue, stepVersionId);
    }

    private OperationResult<TestStep> updateStep(final TestStep beanExists, final TestStepBean beanToUpdate) {
        final MutableIssue issue = issueManager.getIssueObject(beanExists.getIssue());
        // The permission check is skipped when the step's issue cannot be loaded, while the
        // archived check still applies.
        if (issue != null && !permissionService.hasEditPermission(issue)) {
            return notEditableResult();
        }

        if (testVersionManager.isArchived(beanExists.getTestVersion().getID())) {
            return OperationResult.fail(i18nHelper.getText("test-version-archived.title"));
        }

        testStepRepository.applyStepChanges(beanExists, beanToUpdate);

        return OperationResult.success(beanExists);
    }

    @Override
    public void refreshStepValuesForVersion(final Issue issue, final Integer stepVersionId) {
        if (!permissionService.hasEditPermission(issue)) {
            return;
        }

        if (testVersionManager.isArchived(stepVersionId)) {
            return;
        }

        fieldManager.getStepValuesByVersion(issue, stepVersionId)
                .ifPresent(fieldValues -> syncStepFieldValues(fieldValues, issue, stepVersionId));
    }


    private void syncStepFieldValues(final TestStepFieldValuesBean fieldValues, final Issue issue, final Integer stepVersionId) {
        // Removes every step of the version, then reports the change as a diff from the values
        // read before removal to an empty list, both in history and in email, and publishes the
        // events.
        final List<TestStep> testSteps = testStepManager.getSteps(issue, stepVersionId);

        testStepManager.removeSteps(testSteps);

        testVersionManager.markVersionUpdated(issue.getId(), fieldValues.getTestVersionId());

        logStepDiffChange(issue, fieldValues, TestStepFieldValuesBean.empty(issue, stepVersionId));
        sendStepDiffEmail(issue, fieldValues, TestStepFieldValuesBean.empty(issue, stepVersionId));
        publishStepsChangeEvent(issue);
    }


    @Override
    public Collection<CustomFieldValueBean> getEmptyRequiredFields(final TestRun testRun) {
        return fieldManager.getRunFieldValues(testRun)
                .mapToOptional()
                .map(FieldValuesBean::getFields)
                .orElseGet(Collections::emptyList)
                .stream()
                .filter(fieldManager::isEmptyAndRequired)
                .collect(Collectors.toList());
    }

    @Override
    public OperationResult<String> clearTestRunValues(final TestRun testRun, final Collection<CustomFieldValueBean> fieldValues) {
        final Optional<Issue> execIssue = Optional.ofNullable(testRun.getTestExecIssue())
                .map(issueManager::getIssueObject);

        if (!execIssue.isPresent()) {
            return OperationResult.fail("Invalid Test Exec associated with Test Run");
        }

        if (!permissionService.hasEditPermission(execIssue.get())) {
            return notEditableResult();
        }

        // Values are cleared one by one; a failure stops the rest and earlier ones stay cleared.
        for (final CustomFieldValueBean previous : Optional.ofNullable(fieldValues).orElseGet(Collections::emptyList)) {
            final CustomFieldValueBean cleared = toEmptyValue(testRun, previous);
            final OperationResult<String> result = fieldManager.updateRunFieldValue(testRun, cleared);
            if (result.failed()) {
                return result;
            }
            activityLogger.logChange(testRun, previous, cleared);
        }

        return OperationResult.success("");
    }

    /**
     * The value of the same field on the run with nothing set: blank text, or every option unselected.
     */
    private CustomFieldValueBean toEmptyValue(final TestRun testRun, final CustomFieldValueBean value) {
        if (value instanceof OptionsValueBean) {
            // Each option keeps its id and value but is marked unselected. A null option list
            // gives a bean with no options.
            final List<FieldOptionValueBean> options = Optional.ofNullable(((OptionsValueBean) value).getOptions())
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .map(option -> new FieldOptionValueBean(option.getId(), option.getValue(), false))
                    .collect(Collectors.toList());
            return new OptionsValueBean(testRun.getID(), value.getCustomField(), options);
        }
        // Every other value type is reset to a data value with empty text for the same field and
        // run.
        return new DataCustomFieldValueBean(testRun.getID(), value.getCustomField(), "");
    }
}
