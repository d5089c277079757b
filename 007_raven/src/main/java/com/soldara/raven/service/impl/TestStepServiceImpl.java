/*
 * Reads, renders, reorders and deletes the manual steps of Test issues, together with their
 * attachments and custom field values. Most reads first look up the issue's current test version
 * through TestVersionManager and then hand off to the step repository or manager. The "Safe"
 * variants check browse permission first and wrap the result in a ServiceResultBean; the bean
 * builders call them and convert each step to a TestStepBeanV2. A step that holds a TestCall
 * points at another Test issue, and the expansion and numbering methods splice in or number that
 * test's steps, skipping calls whose child issue can't be loaded or isn't a manual test. Moves and
 * the bulk cleanup of orphaned steps report changes through sendTestStepsNotification, which
 * publishes issue events and sends email.
 */
package com.soldara.raven.service.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.util.AttachmentException;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.customfield.CustomFieldKeys;
import com.soldara.raven.customfield.DateFormatHelper;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.email.EmailEventType;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.event.ManualTestStepsChangeEvent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.notification.NotificationEvent;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepBeanV2;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.BulkQueryUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.dataset.ParamConverterUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is the final collaborators set in the constructor; no method keeps data between calls,
 * so each request works only from what the repository, managers and field services return.
 */
public class TestStepServiceImpl implements TestStepService {

    /**
     * Shown by getParameterValue in place of a blank called-step parameter value, so a call
     * parameter never appears empty in a formatted bean.
     */
    private static final String NONE_VALUE = "None";

    /**
     * Returned by getNextTestStepIndex when the issue's current version has no steps; otherwise
     * the next index is the last step's index plus one, e.g. a last index of 4 gives 5.
     */
    private static final int FIRST_INDEX = 1;

    private static final Logger LOG = LoggerFactory.getLogger(TestStepServiceImpl.class);
    // Services
    private final TestStepRepository testStepRepository;

    /**
     * Gives the steps of an issue for a version and deletes steps singly or per issue and version.
     */
    private final TestStepManager testStepManager;

    /**
     * Loads and deletes attachments; the delete paths here target TEST_STEP attachments.
     */
    private final RavenAttachmentService attachmentService;

    /**
     * Checks that an issue is a Test before steps are listed or deleted for it.
     */
    private final RavenIssueTypeService issueTypeService;

    /**
     * Resolves issue ids and keys to issues; callers here treat a null result as a missing issue
     * or a missing called test.
     */
    private final IssueManager issueManager;

    /**
     * Publishes IssueEvent and ManualTestStepsChangeEvent after step changes.
     */
    private final EventPublisher eventPublisher;

    /**
     * Maps TEST_PRECONDITION_UPDATED_EVENT to a scheme event id; without one,
     * sendTestStepsNotification logs an error and sends nothing.
     */
    private final RavenNotificationSchemeManager notificationSchemeManager;

    private final RavenIssueEmailService issueEmailService;

    /**
     * Builds every user-facing error and notification text from message keys.
     */
    private final I18nHelper i18nHelper;

    /**
     * Lists project step fields and loads, formats and renders stored step and result field
     * values.
     */
    private final RavenFieldManager fieldManager;

    /**
     * Builds the attachment beans embedded in step beans and returned by getTestStepAttachments.
     */
    private final AttachmentBeanFactory attachmentBeanFactory;

    /**
     * Only passed through to RavenAttachmentUtils.createAttachment when evidence is uploaded.
     */
    private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;

    /**
     * Gives the browse, edit and project-access checks that guard the "Safe" reads and the
     * mutations.
     */
    private final PermissionService permissionService;

    /**
     * Used by isUnavailableCall to decide whether a called issue is a manual test.
     */
    private final RavenCustomFieldValueProvider customFieldValueProvider;

    /**
     * Read-only here: supplies the dataset rows of a called step for getCallParameters.
     */
    private final DatasetManager datasetManager;

    /**
     * Gives an issue's current test version id to the overloads that take no explicit version.
     */
    private final TestVersionManager testVersionManager;


    /**
     * Only stores the collaborators; nothing is checked here, so a missing one shows up at its
     * first use.
     */
    public TestStepServiceImpl(final TestStepRepository testStepRepository,
                               final TestStepManager testStepManager,
                               final RavenAttachmentService attachmentService,
                               final RavenIssueTypeService issueTypeService,
                               final IssueManager issueManager,
                               final EventPublisher eventPublisher,
                               final RavenNotificationSchemeManager notificationSchemeManager,
                               final RavenIssueEmailService issueEmailService,
                               final I18nHelper i18nHelper,
                               final RavenFieldManager fieldManager,
                               final AttachmentBeanFactory attachmentBeanFactory,
                               final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
                               final PermissionService permissionService,
                               final RavenCustomFieldValueProvider customFieldValueProvider,
                               final DatasetManager datasetManager,
                               final TestVersionManager testVersionManager) {

        this.testStepRepository = testStepRepository;
        this.testStepManager = testStepManager;
        this.attachmentService = attachmentService;
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.eventPublisher = eventPublisher;
        this.notificationSchemeManager = notificationSchemeManager;
        this.issueEmailService = issueEmailService;
        this.i18nHelper = i18nHelper;
        this.fieldManager = fieldManager;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
        this.permissionService = permissionService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.datasetManager = datasetManager;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public boolean hasRequiredCustomFields(final Project project) {
        // Delegates to the field manager, which decides which of the project's fields count.
        return fieldManager.hasRequiredFields(project);
    }

    @Override
    public List<String> getProjectTestStepRequiredFields(Project project) {
        // Keeps the order in which the field manager lists the project's step fields, then returns
        // the untranslated names of the required ones.
        final List<CustomFieldBean> testStepFields = fieldManager.listProjectFields(project, FieldEntity.TEST_STEP);
        return filterRequiredFields(testStepFields).stream().map(CustomFieldBean::getUntranslatedName).collect(Collectors.toList());
    }

    /**
     * Filters on getRequired; an empty input gives an empty list.
     */
    private List<CustomFieldBean> filterRequiredFields(final List<CustomFieldBean> fields){
        return fields.stream().filter(field -> field.getRequired()).collect(Collectors.toList());
    }

    // Service Methods
    @Override
    public ServiceResultBean<List<AttachmentBean>> getTestStepAttachments(final TestStep step) {
        // Only browse permission on the step's issue is checked before the attachment beans are
        // built from the step.
        final MutableIssue mutableIssue = issueManager.getIssueObject(Long.valueOf(step.getIssue()));
        if (!permissionService.hasBrowsePermission(mutableIssue)) {
            return ServiceResultBean.<List<AttachmentBean>>error(
                    i18nHelper.getText("public-rest-api.issue.error.NoPermissions"), ErrorCollection.Reason.FORBIDDEN);
        }
        final List<AttachmentBean> beans = attachmentBeanFactory.getBeansForTestStep(step);

        return ServiceResultBean.<List<AttachmentBean>>success(beans);
    }

    @Override
    public OperationResult<Integer> deleteTestStepAttachment(final int attachmentId,
                                                             final int stepId) {
        // The checks run in a fixed order (attachment belongs to the step, step and its issue
        // exist, user may edit) and the delete happens only after all pass; success returns the
        // deleted attachment id.
        try {
            // The attachment must exist and be one of the given step's. Otherwise nothing is
            // deleted.
            final Optional<Attachment> attachmentOpt = Optional.ofNullable(attachmentService.getAttachment(attachmentId));
            // Attachment types are stored as the AttachmentEntityType ordinal, so both the owning
            // id and the entity type must match; an attachment of another entity whose entity id
            // equals stepId is refused.
            if (!attachmentOpt.isPresent() || attachmentOpt.get().getEntityId() != stepId
                    || attachmentOpt.get().getType() != AttachmentEntityType.TEST_STEP.ordinal()) {
                return OperationResult.fail(i18nHelper.getText("view-issue-test-section.steps.attachmentnotfound",
                        Integer.toString(attachmentId), Integer.toString(stepId)));
            }
            // A missing step and a step whose issue can't be loaded both leave the Optional empty
            // and give the same "step not found" failure.
            final Optional<Issue> stepIssue = Optional.ofNullable(getTestStep(stepId))
                    .map(foundStep -> issueManager.getIssueObject(foundStep.getIssue()));
            if (!stepIssue.isPresent()) {
                return OperationResult.fail(i18nHelper.getText("view-issue-test-section.steps.stepnotfound"));
            }
            if (!permissionService.hasEditPermission(stepIssue.get())) {
                return OperationResult.fail(i18nHelper.getText("admin.errors.issues.no.permission.to.edit"));
            }
            // Reached only when every check above has passed, so a refused request never removes
            // anything.
            attachmentService.deleteAttachment(attachmentId);
        } catch (final RemoveException e) {
            LOG.error("Error deleting attachment", e);
            return OperationResult.fail(ExceptionUtils.getMessage(e));
        }
        return OperationResult.success(attachmentId);
    }

    @Override
    public OperationResult<List<Integer>> createTestStepAttachment(final int stepId,
                                                                   final Issue stepIssue,
                                                                   final EvidenceBean evidence) {
        // Edit permission is checked on the issue the caller passes in, before any data is decoded
        // or stored.
        if (!permissionService.hasEditPermission(stepIssue)) {
            return OperationResult.fail(i18nHelper.getText("admin.errors.issues.no.permission.to.edit"));
        }

        // The evidence's data, filename and content type go unchanged to createStepAttachment,
        // which returns the ids of the created attachments.
        final List<Integer> returnIds = createStepAttachment(stepIssue,
                stepId,
                evidence.getData(),
                evidence.getFilename(),
                evidence.getContentType());

        // An empty id list covers both a creation error and nothing being created; either is
        // reported as the generic attachment error.
        if (returnIds.isEmpty()) {
            return OperationResult.fail(i18nHelper.getText("public-rest-api.error-attachment"));
        }

        return OperationResult.success(returnIds);
    }

    /**
     * Converts AttachmentException and IOException into an empty list after logging, so the caller
     * checks only for emptiness.
     */
    private List<Integer> createStepAttachment(final Issue issue,
                                               final int stepId,
                                               final String data,
                                               final String filename,
                                               final String contentType) {
        try {
            return RavenAttachmentUtils.createAttachment(temporaryAttachmentsMonitorLocator,
                    attachmentService,
                    data,
                    filename,
                    contentType,
                    issue,
                    stepId,
                    AttachmentEntityType.TEST_STEP);
        } catch (final AttachmentException | IOException e) {
            LOG.error("An error occurred while creating attachment", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the repository result as it is; the methods here that use it treat null as "not
     * found".
     */
    @Override
    public TestStep getTestStep(final int stepId) {
        return testStepRepository.getStep(stepId);
    }

    @Override
    public Optional<TestStep> getStep(final int stepId) {
       // Optional form of getTestStep for callers that prefer not to handle null.
       return Optional.ofNullable(getTestStep(stepId));
    }

    /**
     * Checks existence first and permission second, giving NOT_FOUND for a missing id and
     * FORBIDDEN for an unreadable issue.
     */
    @Override
    public ServiceResultBean<TestStep> getTestStepSafe(final int stepId) {

        TestStep testStep = getTestStep(stepId);

        if (testStep == null) return ServiceResultBean.<TestStep>error(i18nHelper.getText("view-issue-test-section.steps.teststepnotfound", stepId), ErrorCollection.Reason.NOT_FOUND);

        MutableIssue mutableIssue = issueManager.getIssueObject(testStep.getIssue());

        if (!permissionService.hasBrowsePermission(mutableIssue)) {
            return ServiceResultBean.<TestStep>error(i18nHelper.getText("public-rest-api.issue.error.NoPermissions"), ErrorCollection.Reason.FORBIDDEN);
        }

        return ServiceResultBean.<TestStep>success(testStep);
    }

    /**
     * Builds one of two bean shapes: a call step gives a bean flagged true carrying only the
     * called test's key, and a normal step gives a bean flagged false with attachments and
     * rendered field values keyed by name.
     */
    @Override
    public TestStepBeanV2 getTestStepBean(final TestStep step) {
        TestCall testCall = step.getTestCall();

        TestStepBeanV2 bean;

        if (testCall != null) {

            // The filter drops unavailable calls, and a null issue ends the chain, so both fall
            // back to the call bean without a key but still flagged as a call.
            bean = Optional.of(testCall)
                    .filter(call -> !isUnavailableCall(call))
                    .map(TestCall::getChildTestIssueId)
                    .map(issueManager::getIssueObject)
                    .map(Issue::getKey)
                    .map(key -> new TestStepBeanV2(
                            step.getID(),
                            step.getIndex(),
                            key,
                            true
                    ))
                    .orElse(new TestStepBeanV2(
                            step.getID(),
                            step.getIndex(),
                            true
                    ));

        } else {

            // Attachments and field values are loaded only for normal steps; call steps carry
            // neither.
            final List<AttachmentBean> attachmentBeans = attachmentBeanFactory.getBeansForTestStep(step);

            // Values are rendered and keyed by field name through toFieldMap; a step with no
            // stored field values gets an empty map.
            final Map<String, TestStepCustomFieldBean> stepValues = fieldManager.getStepFieldValues(step)
                    .map(FieldValuesBean::getFields)
                    .map(fieldManager::renderFieldBeans)
                    .map(this::toFieldMap)
                    .orElseGet(ignored -> Collections.emptyMap());

            bean = new TestStepBeanV2(
                    step.getID(),
                    step.getIndex(),
                    stepValues,
                    attachmentBeans,
                    false
            );

        }

        return bean;
    }

    @Override
    public Optional<TestStepBeanV2> getTestStepBeanInFormat(final TestStep step,
                                                          final String dateFormat,
                                                          final String dateTimeFormat,
                                                          @Nullable TimeZone timeZone)
    {
        // A null step gives a present Optional holding an empty bean, not an empty Optional, so
        // getTestStepsBeanWithFormat keeps a placeholder entry for it.
        if (step == null) {
            LOG.error("Error getTestStepBeanInFormat: test step cannot be null");
            return Optional.of(new TestStepBeanV2());
        }

        final List<AttachmentBean> attachmentBeans = attachmentBeanFactory.getBeansForTestStep(step);

        // Dates and date-times are formatted with the given patterns and optional time zone before
        // the values are keyed by field name.
        final Map<String, TestStepCustomFieldBean> stepValues = fieldManager.getStepCustomFieldsFormatted(step, dateFormat, dateTimeFormat, timeZone)
                .map(this::toFieldMap)
                .orElseGet(ignored -> Collections.emptyMap());

        TestCall testCall = step.getTestCall();
        // An unavailable call gives an empty Optional, which the list variant filters out; a null
        // call counts as available and continues.
        if (isUnavailableCall(testCall))
            return Optional.empty();

        // The called test's key, or "" for a normal step, so the bean always receives a non-null
        // key string.
        String callTestKey = Optional.ofNullable(testCall)
                .map(TestCall::getChildTestIssueId)
                .map(issueManager::getIssueObject)
                .map(Issue::getKey)
                .orElse("");

        // Gives an empty map for a normal step, because getCallParameters returns early on null.
        final Map<String, String> callParams = getCallParameters(testCall);

        // The last argument marks call steps; e.g. a normal step becomes id, index, its fields,
        // its attachments, "", an empty map and false.
        return Optional.of(new TestStepBeanV2(
                step.getID(),
                step.getIndex(),
                stepValues,
                attachmentBeans,
                callTestKey,
                callParams,
                testCall != null
        ));
    }

    @Override
    public TestStep getLastTestStep(final Issue issue) {
        // Scoped to the issue's current test version, so steps of other versions are never treated
        // as the last one.
        return getLastTestStepByVersion(issue, testVersionManager.getVersionId(issue.getId()));
    }

    @Override
    public int getNextTestStepIndex(final Issue issue) {
        // Gives FIRST_INDEX when no last step is found, so a Test with no steps starts at 1.
        return Optional.ofNullable(getLastTestStep(issue))
                .map(step -> step.getIndex() + 1)
                .orElse(FIRST_INDEX);
    }

    /**
     * Builds an ordered map from parameter name to value from the call's CALLED_STEP dataset; a
     * null call or a call with no dataset gives an empty map.
     */
    private Map<String, String> getCallParameters(TestCall call) {
        Map<String, String> paramAndValues = new LinkedHashMap<>();

        if (call == null)
            return paramAndValues;

        List<DatasetRow> rows = datasetManager.getRows(DatasetKey.of(call.getID(), DatasetEntityType.CALLED_STEP))
                .mapToOptional()
                .map(DatasetBean::getRows)
                .orElse(Collections.emptyList());

        // Keys are dataset parameter definition names in row order; a later row with the same name
        // overwrites the earlier value.
        rows.forEach(row -> paramAndValues.put(row.getDefinition().getName(), getParameterValue(row)));

        return paramAndValues;
    }

    /**
     * Reads only the row's first value; a null, empty or whitespace-only value such as "  "
     * becomes "None".
     */
    private String getParameterValue(DatasetRow row) {
        String value = row.getValues().get(0).getValue();
        return StringUtils.isBlank(value)
                ? NONE_VALUE
                : value;
    }

    /**
     * False for a null call, so callers must check for null themselves to tell normal steps from
     * call steps. A call is unavailable when its child issue can't be loaded or isn't a manual
     * test.
     */
    private boolean isUnavailableCall(TestCall call) {
        if (call == null)
            return false;

        Issue childOfCall = issueManager.getIssueObject(call.getChildTestIssueId());

        return childOfCall == null
                || !customFieldValueProvider.isManualTestIssue(childOfCall);
    }
    
    /**
     * Keys fields by name in list order; when two fields share a name, the first one is kept.
     */
    private Map<String, TestStepCustomFieldBean> toFieldMap(List<TestStepCustomFieldBean> fields) {
        return fields.stream().collect(Collectors.toMap(TestStepCustomFieldBean::getName, field -> field, (field1, field2) -> field1, LinkedHashMap::new));
    }

    @Override
    public TestStep getLastTestStepByVersion(final Issue issue, final Integer testVersionId) {
        // The repository picks the last step of the given issue and version; this method adds no
        // permission or type check.
        return testStepRepository.findLastByVersion(issue.getId(), testVersionId);
    }

    @Override
    public List<TestStep> getIssueTestSteps(final Issue issue) {
        // Resolves the issue's current version and goes through the overload that checks the issue
        // type.
        return getIssueTestSteps(issue, testVersionManager.getVersionId(issue.getId()));
    }

    @Override
    public List<TestStep> getIssueTestSteps(final Issue issue, final Integer testVersionId) {
        // An issue that isn't a Test gives an empty list rather than an error, so callers can't
        // tell "not a Test" apart from "no steps".
        if (!issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST)) {
            return Collections.emptyList();
        } else {
            return testStepManager.getStepsForIssue(issue, testVersionId);
        }
    }

    @Override
    public List<TestStep> getIssueTestSteps(long issueId) {
       // Unlike the Issue overloads, the id-based overloads don't check the issue type.
       return getIssueTestSteps(issueId, testVersionManager.getVersionId(issueId));
    }

    @Override
    public List<TestStep> getIssueTestSteps(final long issueId, final Integer versionId) {
        // Direct repository lookup with no type or permission check.
        return testStepRepository.findByIssueAndVersion(issueId, versionId);
    }

    @Override
    public List<TestStep> getAllIssueTestSteps(final Issue issue) {
        // Like getIssueTestSteps, but the repository is asked for steps of every version of the
        // Test.
        if (!issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST)) {
            return Collections.emptyList();
        }
        return testStepRepository.findByIssue(issue.getId());
    }

    @Override
    public int countTestStepsOfTestVersionExcludingCallTests(final Long currentTestIssueId, final int currentTestVersionId) {
        // Delegates to the repository, which decides which steps count as call tests.
        return testStepRepository.countExcludingCallTests(currentTestIssueId, currentTestVersionId);
    }

    @Override
    public int countTestStepsOfTests(final List<Long> testIssueIds) {
        return testStepRepository.countOfTests(testIssueIds);
    }

    @Override
    public ServiceResultBean<List<TestStep>> getTestStepsSafe(Issue issue) {
        // Browse permission is checked before the issue's current version is resolved and its
        // steps loaded.
        if (!permissionService.hasBrowsePermission(issue)) {
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.issue.error.NoPermissions"), ErrorCollection.Reason.FORBIDDEN);
        }

        return ServiceResultBean.<List<TestStep>>success(getIssueTestSteps(issue, testVersionManager.getVersionId(issue.getId())));
    }

    @Override
    public ServiceResultBean<List<TestStep>> getTestStepsForMigration(Issue issue) {
        // No permission check, so collectCallSteps can number the steps of called tests whatever
        // the current user may browse.
        return ServiceResultBean.<List<TestStep>>success(getIssueTestSteps(issue, testVersionManager.getVersionId(issue.getId())));
    }

    @Override
    public ServiceResultBean<List<TestStep>> getTestStepsSafe(Issue issue, Integer testVersionId) {
        // Same as the one-argument variant but for the given version instead of the current one.
        if (!permissionService.hasBrowsePermission(issue)) {
            return  ServiceResultBean.<List<TestStep>>error(i18nHelper.getText("public-rest-api.issue.error.NoPermissions"), ErrorCollection.Reason.FORBIDDEN);
        }

        return ServiceResultBean.<List<TestStep>>success(getIssueTestSteps(issue, testVersionId));
    }

    @Override
    public ServiceResultBean<List<TestStepBeanV2>> getIssueTestStepsBean(final Issue issue) {

        final ServiceResultBean<List<TestStep>> stepsResult = getTestStepsSafe(issue);

        // A permission error is passed on unchanged in a result of the bean list type.
        if (stepsResult.hasErrors())
            return ServiceResultBean.<List<TestStepBeanV2>>error(stepsResult.getErrorCollection());

        List<TestStepBeanV2> stepBeans = toStepBeans(stepsResult.getResult());

        return ServiceResultBean.<List<TestStepBeanV2>>success(stepBeans);
    }

    @Override
    public ServiceResultBean<List<TestStepBeanV2>> getIssueTestStepsBean(Issue issue, Integer testVersionId) {
        final ServiceResultBean<List<TestStep>> stepsResult = getTestStepsSafe(issue, testVersionId);

        if (stepsResult.hasErrors())
            return ServiceResultBean.<List<TestStepBeanV2>>error(stepsResult.getErrorCollection());

        List<TestStepBeanV2> stepBeans = toStepBeans(stepsResult.getResult());

        return ServiceResultBean.<List<TestStepBeanV2>>success(stepBeans);
    }

    /**
     * Keeps the step order and converts each step with getTestStepBean, so unavailable calls
     * remain as keyless call beans.
     */
    private List<TestStepBeanV2> toStepBeans(List<TestStep> steps) {
        return steps.stream().map(this::getTestStepBean).collect(Collectors.toList());
    }

    @Override
    public ServiceResultBean<List<TestStepBeanV2>> getTestStepsBeanWithFormat(final Issue issue,
                                                                              final String dateFormat,
                                                                              final String dateTimeFormat,
                                                                              @Nullable TimeZone timeZone)
    {
        final ServiceResultBean<List<TestStep>> stepsResult = getTestStepsSafe(issue);

        if (stepsResult.hasErrors())
            return ServiceResultBean.<List<TestStepBeanV2>>error(stepsResult.getErrorCollection());

        // Empty Optionals from unavailable calls are dropped, so the list can be shorter than the
        // issue's step list.
        List<TestStepBeanV2> stepBeans = stepsResult.getResult().stream()
                .map(step -> getTestStepBeanInFormat(step, dateFormat, dateTimeFormat, timeZone))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        return ServiceResultBean.<List<TestStepBeanV2>>success(stepBeans);
    }

    @Override
    public ServiceResultBean<List<TestStep>> getExpandedTestSteps(final Issue issue) {

        ServiceResultBean<List<TestStep>> testSteps = getTestStepsSafe(issue);

        if (testSteps.hasErrors()) {
            return ServiceResultBean.<List<TestStep>>error(testSteps.getErrorCollection());
        }

        // The steps of the current version are returned with every available call replaced by the
        // called test's steps.
        return expandCallSteps(testSteps.getResult());
    }

    @Override
    public ServiceResultBean<List<TestStep>> getExpandedTestSteps(final Issue issue,
                                                                  final Integer testVersionId) {

        // The given version applies only to the top-level issue; called tests are read at their
        // own current versions by expandCallSteps.
        ServiceResultBean<List<TestStep>> testSteps = getTestStepsSafe(issue, testVersionId);

        if (testSteps.hasErrors()) {
            return ServiceResultBean.<List<TestStep>>error(testSteps.getErrorCollection());
        }

        return expandCallSteps(testSteps.getResult());
    }

    /**
     * Replaces call steps in a copy of the list. E.g. [A, C→T, B] with T holding [x, y]: at i=1 C
     * is removed, x and y are inserted at 1 giving [A, x, y, B], and i is stepped back so x is
     * examined next, which also expands calls nested inside T.
     */
    private ServiceResultBean<List<TestStep>> expandCallSteps(List<TestStep> testSteps) {
        ArrayList<TestStep> stepList = new ArrayList<>(testSteps);

        for(int i = 0; i < stepList.size(); i++) {
            TestCall call = stepList.get(i).getTestCall();

            if (call != null) {
                stepList.remove(i);

                ServiceResultBean<List<TestStep>> callResult;

                // An unavailable call is removed and nothing is inserted, so its position simply
                // disappears from the expanded list.
                if (!isUnavailableCall(call)) {
                    Issue calledIssue = issueManager.getIssueObject(call.getChildTestIssueId());
                    // Called tests are read through getTestStepsSafe, so the current user also
                    // needs browse permission on each called test.
                    callResult = getTestStepsSafe(calledIssue);

                    if (callResult.hasErrors()) {
                        // The first permission failure on a called test aborts the whole expansion
                        // and returns that error instead of a partial list.
                        return callResult;
                    }

                    if (CollectionUtils.isNotEmpty(callResult.getResult())) {
                        stepList.addAll(i, callResult.getResult());
                    }
                }
                // Steps back so that after the loop's i++ the same position, now the first
                // inserted step or the step after the removed call, is examined.
                i--;
            }
        }

        return ServiceResultBean.<List<TestStep>>success(stepList);
    }

    @Override
    public LinkedHashMap<String, TestStep> getExpandedTestStepsWithCallStepsForMigration(Issue issue, Integer testVersionId) {
        // Reads the issue's steps without a permission check, then numbers them, nesting the steps
        // of called tests under each call.
        List<TestStep> testSteps = getIssueTestSteps(issue, testVersionId);

        return indexStepsByNumber(testSteps);
    }

    /**
     * Numbers top-level steps "1", "2", … and keeps call steps as entries; e.g. if step 2 calls a
     * test with two steps, the map holds "1", "2", "2.1", "2.2", "3" in that order.
     */
    private LinkedHashMap<String, TestStep> indexStepsByNumber(List<TestStep> steps) {
        LinkedHashMap<String, TestStep> indexedSteps = new LinkedHashMap<>();
        AtomicInteger i = new AtomicInteger();

        int callDepth = 1;

        steps.forEach(step -> {
            // The counter is incremented once per top-level step, and String.valueOf(i) below
            // reads the same value, so the call's children share the call's key as prefix.
            indexedSteps.put(String.valueOf(i.incrementAndGet()), step);

            TestCall call = step.getTestCall();
            if (call != null) {
                collectCallSteps(call, String.valueOf(i), indexedSteps, callDepth);
            }
        });

        return indexedSteps;
    }

    /**
     * Adds the called test's steps under indexPrefix, recursing into nested calls with depth+1;
     * depth 1 gives keys such as "2.1", and a call needing depth 6 is logged and skipped, so
     * nesting stops at five levels below the top step.
     */
    private void collectCallSteps(TestCall call, String indexPrefix, Map<String, TestStep> indexedSteps, int callDepth) {
        if (callDepth > 5) {
            LOG.error("Test Call {} exceeds the maximum depth of {}", call.getID(), 5);
            return;
        }

        // Unavailable calls and called tests whose read fails add no children, while the call
        // step's own entry stays in the map.
        if (!isUnavailableCall(call)) {

            ServiceResultBean<List<TestStep>> callResult = getTestStepsForMigration(issueManager.getIssueObject(call.getChildTestIssueId()));
            if (!callResult.hasErrors()) {
                List<TestStep> testSteps = callResult.getResult();
                if (CollectionUtils.isNotEmpty(testSteps)) {
                    AtomicInteger i = new AtomicInteger();

                    testSteps.forEach(step -> {
                        // Each child key is its parent's key plus its own 1-based position, e.g.
                        // "2.1.3", so keys are unique across the whole map.
                        String stepIndex = indexPrefix + '.' + i.incrementAndGet();

                        TestCall stepCall = step.getTestCall();
                        indexedSteps.put(stepIndex, step);

                        if (stepCall != null) {
                            collectCallSteps(stepCall, stepIndex, indexedSteps, callDepth + 1);
                        }
                    });
                }
            }
        }

    }

    @Override
    public void moveTo(final Issue issue,
                       final int stepId,
                       final int index) {
        // The old index is read before the move, since moveStep changes it; "" is used when the
        // step can't be found.
        final String previousIndex = testStepRepository.findById(stepId)
                .map(step -> Integer.toString(step.getIndex()))
                .orElse("");

        // A failed move is only logged, and the notification below is sent anyway, with the
        // requested index as the new position.
        testStepRepository.moveStep(stepId, index).logIfFailed(LOG);

        // Uses the five-argument overload directly, so unlike the four-argument one no
        // ManualTestStepsChangeEvent is published here.
        sendTestStepsNotification(
                issue,
                i18nHelper.getText("raven.email.body.step.move"),
                previousIndex,
                Integer.toString(index),
                true
        );
    }

    @Override
    public void deleteStep(final TestStep step) {
        // Delegates to the manager with no permission check or notification.
        testStepManager.delete(step);
    }

    /**
     * Finds steps whose issue no longer exists, deletes each one's attachments and then the step,
     * and returns how many steps were removed; 0 when every issue still exists.
     */
    @Override
    public int deleteInvalidTestSteps() {
        LOG.debug("     ~^~^~^~^ #### Finding invalid Test Steps...");
        final long start = System.nanoTime();
        final List<TestStep> testSteps = testStepRepository.findAll();

        LOG.debug("     ~^~^~^~^ #### Loaded all Test Steps. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        // Collected into a set so that each issue id is checked once however many steps it has.
        final Set<Long> ids = testSteps.stream().map(TestStep::getIssue).collect(Collectors.toSet());
        final Set<Long> absentIds = BulkQueryUtil.getIdsOfMissingIssues(ids);
        LOG.debug("     ~^~^~^~^ #### Found {} missing Test issues. Elapsed Time: {}", absentIds.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        if (!absentIds.isEmpty()) {
            LOG.warn("     ~^~^~^~^ #### Started deleting invalid Test Steps...");
            int stepsRemoved = 0;

            LOG.warn("     ~^~^~^~^ #### Deleting Test Step attachments...");
            long delStart = System.nanoTime();

            for (TestStep testStep : testSteps) {
                if (absentIds.contains(testStep.getIssue())) {
                    stepsRemoved++;
                    // An attachment failure is logged and doesn't stop the step itself from being
                    // deleted.
                    try {
                        attachmentService.deleteAttachments(testStep.getID(), AttachmentEntityType.TEST_STEP, true);
                    } catch (Exception e) {
                        LOG.error("Error occurred deleting attachments of entity({}) {}", AttachmentEntityType.TEST_STEP.name(), testStep.getID(), e);
                    }

                    testStepRepository.delete(testStep);
                }
            }
            LOG.debug("     ~^~^~^~^ #### Deleted all attachments for invalid steps. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - delStart));

            // The removed count is a total over all missing issues, so with 3 steps across 2
            // issues each issue's message reports 3.
            final List<Issue> issues = issueManager.getIssueObjects(absentIds);
            if (!issues.isEmpty()) {
                final int count = stepsRemoved;
                // One event covers all loaded issues, and each per-issue notification below
                // publishes a further event for its own issue.
                eventPublisher.publish(new ManualTestStepsChangeEvent(issues));
                issues.forEach(issue -> sendTestStepsNotification(
                        issue,
                        i18nHelper.getText("raven.email.body.step.delete"),
                        i18nHelper.getText("raven.email.body.step.delete-count", count),
                        ""
                ));
            }

            return stepsRemoved;
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasInvalidTestSteps() {
        LOG.debug("     ~^~^~^~^ #### Finding invalid Test Steps...");
        final long start = System.nanoTime();
        final List<TestStep> testSteps = testStepRepository.findAll();

        LOG.debug("     ~^~^~^~^ #### Loaded all Test Steps. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        final Set<Long> ids = testSteps.stream().map(TestStep::getIssue).collect(Collectors.toSet());
        final Set<Long> absentIds = BulkQueryUtil.getIdsOfMissingIssues(ids);
        LOG.debug("     ~^~^~^~^ #### Found {} missing Test issues. Elapsed Time: {}", absentIds.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return !absentIds.isEmpty();
    }

    @Override
    public boolean manualTestHasSteps(final String issueKey) {
        // A blank key answers false without touching the issue manager.
        if (StringUtils.isBlank(issueKey)) {
            return false;
        }

        final Issue issue = issueManager.getIssueObject(issueKey);
        // Short-circuits, so steps are counted only when the issue is a Test.
        return issueTypeService.isTest(issue) && testStepRepository.countByIssue(issue.getId()) > 0;
    }

    /**
     * Publishes an IssueEvent for the scheme's "test or pre-condition updated" event id and, when
     * manualTrigger is set, also emails the operation and messages; both callers in this class
     * pass true.
     */
    private void sendTestStepsNotification(final Issue issue,
                                           final String operation,
                                           final String message,
                                           final String secondaryMessage,
                                           final boolean manualTrigger) {
        final Optional<Long> notificationId = notificationSchemeManager.getEventId(NotificationEvent.TEST_PRECONDITION_UPDATED_EVENT);

        if (notificationId.isPresent()) {
            // The event carries no extra parameters, only the issue, the logged-in user and the
            // event id.
            final Map<String, Object> params = Collections.emptyMap();
            eventPublisher.publish(new IssueEvent(
                    issue,
                    params,
                    UserUtil.getLoggedInUser(),
                    notificationId.get(),
                    false)
            );

            if (manualTrigger) {
                issueEmailService.sendEmail(
                        EmailEventType.TEST_PRECONDITION_UPDATED_EVENT,
                        operation,
                        message,
                        secondaryMessage,
                        issue
                );
            }
        } else {
            LOG.error("No event ID found for 'test or Pre-condition Updated' event");
        }
    }

    /**
     * A null issue is skipped entirely; otherwise the notification is sent and a
     * ManualTestStepsChangeEvent is published for that one issue.
     */
    private void sendTestStepsNotification(final Issue issue,
                                           final String operation,
                                           final String message,
                                           final String secondaryMessage) {
        if (issue != null) {
            sendTestStepsNotification(issue, operation, message, secondaryMessage, true);
            eventPublisher.publish(new ManualTestStepsChangeEvent(issue));
        }
    }

    @Override
    public Map<String, TestStepCustomFieldBean> getStepValuesFromStepResult(final TestStepResult stepResult) {

        // Returns an empty map when the result has no stored field values; otherwise the rendered
        // fields are keyed by name in order, keeping the first of any duplicate name.
        Optional<FieldValuesBean> stepValuesBeanOpt = fieldManager.findResultFieldValues(stepResult);

        if (!stepValuesBeanOpt.isPresent()) {return Collections.emptyMap();}

        return fieldManager.renderFieldBeans(stepValuesBeanOpt.get().getFields()).stream()
                .collect(Collectors
                        .toMap(TestStepCustomFieldBean::getName, fieldGroupedByCustomfield -> fieldGroupedByCustomfield
                                , (i, j) -> i, LinkedHashMap::new));
    }

    @Override
    public Map<String, TestStepCustomFieldBean> getStepValuesFromStepMemento(final TestStepMemento stepMemento,
                                                                             final TestRun testRun,
                                                                             List<DatasetParameter> testRunDataset,
                                                                             TestCallMementoInfo testCallMementoInfo) {

        // Empty when the memento has no field values for this run, or when the run's test issue
        // can't be loaded.
        Optional<FieldValuesBean> stepValues = fieldManager.findFieldValuesForRun(stepMemento, testRun);

        if (!stepValues.isPresent()) {
            return Collections.emptyMap();
        }

        // The issue is used only as an existence check; nothing else reads it.
        final MutableIssue mutableIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        if (mutableIssue == null) {
            return Collections.emptyMap();
        }

        final List<CustomFieldValueBean> customFieldValues = stepValues.get().getFields();
        Optional<Long> testCallMementoId = Optional.ofNullable(stepMemento.getTestCallMementoId());
        // Steps from a called test use the parameters resolved for their call memento; other steps
        // use the run's dataset.
        List<DatasetParameter> resolvedParameters = testCallMementoId.map(testCallMementoInfo::getResolvedTestCallMementoParameters).orElse(testRunDataset);
        // Conversion is applied to each value bean before rendering, and its return value, if any,
        // is not used.
        customFieldValues.forEach(value -> ParamConverterUtil.convertFieldForRest(value, resolvedParameters, testRunDataset, testCallMementoId.isPresent()));

        return fieldManager.renderFieldBeans(customFieldValues).stream()
                .collect(Collectors.toMap(TestStepCustomFieldBean::getName, fieldGroupedByCustomfield -> fieldGroupedByCustomfield
                        , (i, j) -> i, LinkedHashMap::new));
    }

    @Override
    public List<TestStepCustomFieldBean> getIncludeStepsTableInDescription(final TestStepResult testStepResult,
                                                                           final String dateFormat,
                                                                           final String dateTimeFormat,
                                                                           final @Nullable TimeZone timeZone) {
        // Delegates to the field manager, which formats the result's fields with the given
        // patterns and optional time zone.
        return fieldManager.getFormattedResultFieldBeans(testStepResult, dateFormat, dateTimeFormat, timeZone);
    }

    @Override
    public InternalTestStepValueBean applyStepDateValueConversion(final InternalTestStepValueBean internalTestStepValueBean,
                                                               final String dateFormat,
                                                               final String dateTimeFormat,
                                                               final List<CustomFieldBean> fields) {
        // Changes the bean's field map in place through Entry.setValue and returns the same
        // instance, so the caller's bean is modified.
        for (final Map.Entry<String, Object> stepValue : internalTestStepValueBean.getFields().entrySet()) {
            final CustomFieldType2 fieldType = CustomFieldKeys.resolveType(stepValue.getKey(), fields);
            // The type is looked up by the entry's key among the given fields; only DATE and
            // DATE_TIME values are converted, and everything else is left unchanged.
            if (fieldType == CustomFieldType2.DATE) {
                stepValue.setValue(DateFormatHelper.convertDateFormat(dateFormat, stepValue.getValue().toString()));
            } else if (fieldType == CustomFieldType2.DATE_TIME) {
                // Date-time values are converted with the date-time pattern, through the UTC
                // conversion helper.
                stepValue.setValue(DateFormatHelper.convertToUtcDate(dateTimeFormat, stepValue.getValue().toString()));
            }
        }
        return internalTestStepValueBean;
    }

    @Override
    public ServiceResultBean<List<CustomFieldBean>> getEnabledTestStepCustomFields(final Project project) {
        // Needs project access, then returns every test step field of the project, not just the
        // required ones.
        if (!permissionService.hasProjectAccess(project)) {
            return ServiceResultBean.error(
                    i18nHelper.getText("public-rest-api.issue.error.NoPermissions"),
                    ErrorCollection.Reason.FORBIDDEN
            );
        }

        final List<CustomFieldBean> fields = fieldManager.listProjectFields(project, FieldEntity.TEST_STEP);

        return ServiceResultBean.success(fields);
    }

    @Override
    public OperationResult<String> deleteTestSteps(Issue issue) {
        // Permission is checked before the issue type, so a user without edit rights gets the
        // permission error even for a non-Test issue.
        if (!permissionService.hasEditPermission(issue)) {
            return OperationResult.fail(i18nHelper.getText("admin.errors.issues.no.permission.to.edit"));
        }

        if (!issueTypeService.validateIssueOfType(issue, RavenIssueType.TEST)) {
            return OperationResult.fail(i18nHelper.getText("public-rest-api.not-testkey"));
        }

        Integer testVersionId = testVersionManager.getVersionId(issue.getId());

        // Removes only the steps of the issue's current test version; no notification or change
        // event is sent from here.
        testStepManager.deleteStepsForIssue(issue, testVersionId);

        return OperationResult.success("");
    }

}
