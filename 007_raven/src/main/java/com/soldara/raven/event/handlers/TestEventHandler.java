/*
 * Cleans up, repairs and migrates the data tied to a Test issue as Jira issue events arrive.
 * Deletion and an issue-type change share one cleanup path that removes links, datasets, steps,
 * runs, repository entries, definitions, change and version records, and step-library steps.
 * Creation and update first fill an empty Test Type field with its default and then ensure the
 * project's custom fields. Creation also refreshes the statuses of linked requirements, while
 * update detects a change of test kind and removes or ensures automated steps. Other events
 * publish a workflow event when a status change crosses the ignored-status boundary, and moves
 * migrate step attachments, repository entries and the step library.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.project.Project;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.event.TestIssueWorkflowStatusUpdatedEvent;
import com.soldara.raven.event.handlers.helpers.XrayEventHelper;
import com.soldara.raven.model.TestType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.repository.TestChangeRepository;
import com.soldara.raven.repository.TestVersionRepository;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;
import com.soldara.raven.service.EventHelperService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionHelper;
import com.soldara.raven.service.TestRunCustomFieldValueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every handle method receives the raw IssueEvent and reads the issue from it; the handler keeps
 * no mutable state of its own, so all effects go through the injected services and repositories.
 */
public class TestEventHandler implements RavenIssueEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(TestEventHandler.class);
    /**
     * Value of a change item's "field" column that marks a workflow status transition in the issue
     * change log.
     */
    private static final String WKF_STATUS = "status";
    private final TestStepService testStepService;
    private final RavenAttachmentService ravenAttachmentService;
    private final TestRepositoryPermissionHelper testRepositoryPermissionHelper;
    private final TestRepositoryManager testRepositoryManager;
    private final EventPublisher eventPublisher;
    private final RavenCustomFieldValueProvider ravenCustomFieldValueProvider;
    private final AutomatedStepsIntegrityService automatedStepsIntegrityService;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final TestRunManager testRunManager;
    private final TestTypeService testTypeService;
    private final XrayEventHelper xrayEventHelper;
    private final RavenConfiguration ravenConfiguration;
    private final RavenConfigurationService ravenConfigurationService;
    private final EventHelperService eventHelperService;
    private final RavenFieldManager ravenFieldManager;
    private final TestStepManager testStepManager;
    private final TestRunCustomFieldValueService testRunCustomFieldValueService;
    private final IssueLinkManager issueLinkManager;
    private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final RequirementService requirementService;
    private final IssueManager issueManager;
    private final DatasetService datasetService;
    private final TestCallRepository testCallRepository;
    private final TestVersionRepository testVersionRepository;
    private final GenericDefinitionRepository genericDefinitionRepository;
    private final CucumberDefinitionRepository cucumberDefinitionRepository;
    private final TestChangeRepository testChangeRepository;

    /**
     * All collaborators are injected and only stored; the constructor does no work.
     */
    public TestEventHandler(TestStepService testStepService, RavenAttachmentService ravenAttachmentService,
            TestRepositoryPermissionHelper testRepositoryPermissionHelper, TestRepositoryManager testRepositoryManager,
            EventPublisher eventPublisher, RavenCustomFieldValueProvider ravenCustomFieldValueProvider,
            AutomatedStepsIntegrityService automatedStepsIntegrityService, RavenIssueLinkManager ravenIssueLinkManager,
            TestRunManager testRunManager, TestTypeService testTypeService, XrayEventHelper xrayEventHelper,
            RavenConfiguration ravenConfiguration, RavenConfigurationService ravenConfigurationService,
            EventHelperService eventHelperService, RavenFieldManager ravenFieldManager, TestStepManager testStepManager,
            TestRunCustomFieldValueService testRunCustomFieldValueService, IssueLinkManager issueLinkManager,
            RequirementStatusUpdateService requirementStatusUpdateService, RequirementService requirementService,
            IssueManager issueManager, DatasetService datasetService, TestCallRepository testCallRepository,
            TestVersionRepository testVersionRepository, GenericDefinitionRepository genericDefinitionRepository,
            CucumberDefinitionRepository cucumberDefinitionRepository, TestChangeRepository testChangeRepository) {
        this.xrayEventHelper = xrayEventHelper;
        this.testStepService = testStepService;
        this.ravenAttachmentService = ravenAttachmentService;
        this.testRepositoryPermissionHelper = testRepositoryPermissionHelper;
        this.testRepositoryManager = testRepositoryManager;
        this.eventPublisher = eventPublisher;
        this.ravenCustomFieldValueProvider = ravenCustomFieldValueProvider;
        this.automatedStepsIntegrityService = automatedStepsIntegrityService;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.testRunManager = testRunManager;
        this.testTypeService = testTypeService;
        this.ravenConfiguration = ravenConfiguration;
        this.ravenConfigurationService = ravenConfigurationService;
        this.eventHelperService = eventHelperService;
        this.ravenFieldManager = ravenFieldManager;
        this.testStepManager = testStepManager;
        this.testRunCustomFieldValueService = testRunCustomFieldValueService;
        this.issueLinkManager = issueLinkManager;
        this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.requirementService = requirementService;
        this.issueManager = issueManager;
        this.datasetService = datasetService;
        this.testCallRepository = testCallRepository;
        this.testVersionRepository = testVersionRepository;
        this.genericDefinitionRepository = genericDefinitionRepository;
        this.cucumberDefinitionRepository = cucumberDefinitionRepository;
        this.testChangeRepository = testChangeRepository;
    }

    @Override
    public void handleIssueTypeChanged(IssueEvent event) {
        deleteRelatedEntities(event);
    }

    /**
     * Shared by deletion and issue-type change, so a Test turned into another type loses the same
     * data as a deleted one. Each step keys its records by the issue id or by ids read from
     * related records, and the method ends by removing step-library steps.
     */
    private void deleteRelatedEntities(IssueEvent event) {
        Issue issue = event.getIssue();
        logger.info("Deleting related Test entities '{}'", issue.getKey());

        // remove Test to Test Precondition links
        ravenIssueLinkManager.deleteOutwardIssueLinksEnforced(issue, RavenIssueLinkType.TEST_PRECONDITION);

        // Datasets are keyed by entity id plus type: the test's own id with TEST here, each call's
        // id with CALLED_STEP below, and each removed Test Plan link's id with TEST_TP.
        datasetService.deleteDataset(issue.getId(), DatasetEntityType.TEST);
        testCallRepository.findCallsByTestId(issue.getId())
                .forEach(call -> datasetService.deleteDataset(call.getID(), DatasetEntityType.CALLED_STEP));

        testStepManager.deleteTestSteps(issue);

        // remove Test Set to Test links
        ravenIssueLinkManager.deleteInwardIssueLinksEnforced(issue, RavenIssueLinkType.TESTSET_TEST);

        // The enforced delete returns the removed Test Plan links, and their ids are what key the
        // per-plan datasets, so those datasets can only be found through this result.
        ravenIssueLinkManager.deleteInwardIssueLinksEnforced(issue, RavenIssueLinkType.TESTPLAN_TEST)
                .forEach(link -> datasetService.deleteDataset(link.getID(), DatasetEntityType.TEST_TP));

        // remove Test Runs
        testRunManager.deleteAllTestRunsForIssue(issue);

        // A bulk operation is recognised by a spanning operation on the event; repository entries
        // are kept in that case and removed only for single-issue events.
        if (!isBulkOperation(event)) {
            // remove from Test Repository
            testRepositoryManager.deleteRepositoryEntries(issue.getId());
        }

        // remove cf for test runs

        testRunCustomFieldValueService.deleteStatusValue(issue);

        // Definitions, change records and version records are all removed by the issue id,
        // whatever the test kind.
        genericDefinitionRepository.deleteByTestId(issue.getId());
        cucumberDefinitionRepository.deleteByTestId(issue.getId());
        testChangeRepository.deleteByIssueId(issue.getId());
        testVersionRepository.deleteByIssueId(issue.getId());

        // remove from Step Library
        removeFromStepLibrary(issue);

        logger.info("Cleanup of Test issue '{}' completed with success upon deletion.", issue.getKey());
    }

    @Override
    public void handleOther(IssueEvent event) {
        // With no ignored statuses configured no transition can cross the boundary, so the change
        // log is not read at all; a missing change log also ends the method.
        if (CollectionUtils.isEmpty(ravenConfigurationService.getIgnoredStatuses()))
            return;
        GenericValue changeLog = event.getChangeLog();
        if (changeLog == null)
            return;
        try {
            // Only the first change item whose field is "status" is considered; any later status
            // items in the same change log are ignored.
            changeLog.getRelated("ChildChangeItem").stream()
                     .filter(value -> WKF_STATUS.equals(value.getString("field")))
                     .findFirst()
                     .ifPresent(value -> handleWorkflowChange(value, event.getIssue()));
        } catch (GenericEntityException e) {
            // A failure to load the change items is logged and the event is otherwise dropped, so
            // no workflow event is published.
            logger.error("Error trying to access modified workflow status of '{}' ", event.getIssue().getKey(), e);
        }
    }

    /**
     * The old and new status names come from the change item's display strings, not from status
     * ids.
     */
    private void handleWorkflowChange(GenericValue value, Issue issue) {
        if (isWKFStatusChangesInIgnoreStatuses(value.getString("oldstring"),
                value.getString("newstring"))) {
            eventPublisher.publish(new TestIssueWorkflowStatusUpdatedEvent(issue));
        }
    }

    /**
     * True only when the names differ and exactly one of them is ignored. With ignored {Obsolete}:
     * Ready to Obsolete gives true, Obsolete to Ready gives true, Ready to Done gives false, and
     * Obsolete to Obsolete gives false because the names are equal.
     */
    private boolean isWKFStatusChangesInIgnoreStatuses(String oldStatus, String newStatus) {
        return !StringUtils.equals(oldStatus, newStatus)
                && ((ignoredStatusContainsStatusName(oldStatus) && !ignoredStatusContainsStatusName(newStatus))
                        || (!ignoredStatusContainsStatusName(oldStatus) && ignoredStatusContainsStatusName(newStatus)));
    }

    /**
     * Reads the configured ignored statuses again on every call and matches by simple status name;
     * StringUtils.equals lets a null name match only a null status name.
     */
    private boolean ignoredStatusContainsStatusName(String statusName) {
        return ravenConfigurationService.getIgnoredStatuses().stream()
                .map(Status::getSimpleStatus)
                .map(SimpleStatus::getName)
                .anyMatch(name -> StringUtils.equals(name, statusName));
    }

    @Override
    public void handleCreated(IssueEvent event) {
        Issue issue = event.getIssue();
        fixTestTypeCustomField(issue);
        validateCustomFieldsConfig(issue);
        updateRequirementStatus(issue);
    }

    /**
     * Collects the destinations of outward links that use the configured tests link type and point
     * at a requirement issue; the set removes duplicate requirements, and the update service is
     * skipped when none are found.
     */
    private void updateRequirementStatus(Issue issue) {
        Set<Long> destinationIds = issueLinkManager.getOutwardLinks(issue.getId())
                                                      .stream()
                                                      .filter(this::isRequirementLink)
                                                      .map(IssueLink::getDestinationId)
                                                      .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(destinationIds)) return;

        requirementStatusUpdateService.updateStatuses(destinationIds);
    }

    private boolean isRequirementLink(IssueLink link) {
        return isTestsLinkType(link) && isLinkToRequirementIssue(link);
    }

    private boolean isLinkToRequirementIssue(IssueLink link) {
        // A null destination id, or an id for which the issue manager returns no issue, leaves the
        // Optional empty and counts as not a requirement.
        return Optional.ofNullable(link.getDestinationId())
                       .map(issueManager::getIssueObject)
                       .map(requirementService::isRequirementIssue)
                       .orElse(Boolean.FALSE);
    }

    /**
     * When no tests link type name is configured, no link qualifies.
     */
    private boolean isTestsLinkType(IssueLink link) {
        String name = link.getIssueLinkType().getName();
        return ravenConfiguration.getTestsLinkTypeName()
                                   .map(configuredName -> StringUtils.equals(configuredName, name))
                                   .orElse(Boolean.FALSE);
    }

    /**
     * Custom fields are ensured only when the issue has a project id.
     */
    private void validateCustomFieldsConfig(Issue issue) {
        Optional.ofNullable(issue.getProjectId())
                .ifPresent(ravenFieldManager::ensureCustomFieldsForProject);
    }

    @Override
    public void handleUpdated(IssueEvent event) {
        Issue issue = event.getIssue();
        fixTestTypeCustomField(issue);
        Optional.ofNullable(issue.getProjectId())
                .flatMap(projectId -> testChangedType(event, projectId))
                .ifPresent(testType -> handleTestTypeChanged(testType, issue));

        validateCustomFieldsConfig(issue);
    }

    /**
     * Resolves the project's Test Type options, then moves on to the event's change log; either
     * being absent yields empty.
     */
    private Optional<TestType> testChangedType(IssueEvent event, long projectId) {
        return testTypeService.findTestTypeOptions(projectId)
                              .flatMap(options -> testChangedType(event, options));
    }

    /**
     * An event without a change log yields empty.
     */
    private Optional<TestType> testChangedType(IssueEvent event, Options options) {
        return Optional.ofNullable(event.getChangeLog())
                       .flatMap(value -> testChangedType(value, options));
    }

    /**
     * Checks if the Test type was changed and, if so, returns the previous kind.
     * 
     * @param changeLog the change log of the Issue
     * @param options options of the Test Type field
     * @return optional previous Test kind
     */
    @SuppressWarnings("unchecked")
    private Optional<TestType> testChangedType(GenericValue changeLog, Options options) {
        // Only the first child change item is inspected. An empty list throws
        // IndexOutOfBoundsException, which is logged below and yields empty.
        try {
            GenericValue childChangeItem = ((List<GenericValue>) changeLog.getRelated("ChildChangeItem")).get(0);
            if (childChangeItem == null)
                return Optional.empty();
            String newValue = childChangeItem.getString("newvalue");
            // Both old and new values must look numeric to be treated as option ids.
            // NumberUtils.toLong returns 0 for strings that are numbers but not longs, such as
            // "1.5", so those look up option 0. Example: old "10100" and new "10101" are each
            // resolved with getOptionById and compared.
            if (!NumberUtils.isNumber(newValue))
                return Optional.empty();
            String oldValue = childChangeItem.getString("oldvalue");
            if (!NumberUtils.isNumber(oldValue))
                return Optional.empty();
            return getTestTypeOption(options.getOptionById(NumberUtils.toLong(newValue)),
                    options.getOptionById(NumberUtils.toLong(oldValue)), childChangeItem);
        } catch (GenericEntityException | IndexOutOfBoundsException e) {
            // Change-log access failures and a missing first item end here and fall through to an
            // empty result.
            logger.error("Error checking ChangeLog for Issue Type changes: ", e);
        } catch (NumberFormatException e) {
            logger.error("Could not parse change item value to long: ", e);
        }

        return Optional.empty();
    }

    /**
     * Returns the previous Test kind when the Test Type option changed.
     * 
     * @param newOption option representing the new Test type
     * @param oldOption previous option representing the Test type
     * @param changeItem the GenericValue that represents the change item
     * @return the previous Test kind, if changed
     */
    private Optional<TestType> getTestTypeOption(Option newOption, Option oldOption, GenericValue changeItem) {

        // Returns a kind when the two options differ and at least one id matched an option.
        // The kind is read from the change item's old display string, not from the options.
        if ((oldOption != null || newOption != null) && !Objects.equals(oldOption, newOption)) {
            // A legacy name with no matching kind gives null, which ofNullable turns into empty.
            return Optional.ofNullable(TestType.getKindByLegacyName(changeItem.getString("oldstring")));
        }
        return Optional.empty();
    }

    /**
     * Test type changed, check if need to remove or add (ensure) automated steps
     * 
     * @param type the previous Test kind
     * @param testIssue the Test Issue
     */
    private void handleTestTypeChanged(TestType type, Issue testIssue) {
        // Cucumber
        if (TestType.CUCUMBER.equals(type)) {
            // The previous kind was Cucumber, so its automated steps are removed.
            automatedStepsIntegrityService.removeAutomatedSteps(testIssue);
            // Auto
        } else if (!ravenCustomFieldValueProvider.isManualTest(testIssue)) {
            // For any other previous kind, a test that is no longer manual gets its automated
            // steps ensured; a manual test gets nothing.
            automatedStepsIntegrityService.ensureAutomatedSteps(testIssue);
        }
    }

    @Override
    public void handleDeleted(IssueEvent event) {
        deleteRelatedEntities(event);
    }

    /**
     * Removes steps from Step Library when the test is deleted.
     * 
     * @param issue the Test issue
     */
    private void removeFromStepLibrary(Issue issue) {
        // Step-library cleanup applies only to non-manual tests and only while the step library is
        // enabled.
        if (!ravenCustomFieldValueProvider.isManualTest(issue)
                && ravenConfiguration.isStepLibraryEnabled()) {
            automatedStepsIntegrityService.removeAutomatedSteps(issue);
        }
    }

    @Override
    public void handleMoved(IssueEvent event) {
        // Without a source project on the event nothing is migrated. Attachments move first, keyed
        // by the source project's original key, and then the repository and the step library
        // follow.
        Issue issue = event.getIssue();
        xrayEventHelper.getSourceProjectFromEvent(event)
                       .ifPresent(project -> {
                           migrateTestStepAttachments(issue, project.getOriginalKey());
                           handleProjectChanged(project, issue);
                       });
    }

    private void handleProjectChanged(Project project, Issue issue) {
        // migrate test repository entries
        String projectKey = Optional.ofNullable(issue.getProjectObject()).map(Project::getKey).orElse(null);
        // The repository is updated only when the key is valid and the issue's project allows
        // access to this single issue.
        if (testRepositoryPermissionHelper.isProjectKeyValid(projectKey)
                && testRepositoryPermissionHelper.canAccessAllIssues(issue.getProjectId(), Collections.singletonList(issue))) {
            testRepositoryManager.updateRepositoryForProject(issue, project);
        }

        // migrate step library
        migrateStepLibrary(issue);
    }

    private void migrateStepLibrary(Issue issue) {
        // Step migration runs even when the repository update was skipped.
        automatedStepsIntegrityService.migrateSteps(issue);
    }

    /**
     * Sets the Test Type custom field to its default value when it is empty.
     * 
     * @param issue the Test issue
     */
    private void fixTestTypeCustomField(Issue issue) {
        // Acts only when the Test Type field exists, its value is null, and a default exists. The
        // issue is set in memory and then persisted with a ModifiedValue from the current value to
        // the default. The cast requires a MutableIssue; any other Issue throws
        // ClassCastException.
        CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        if (customField != null && customField.getValue(issue) == null) {
            logger.warn("Test Type Custom Field value is empty");
            Object defaultValue = customField.getDefaultValue(issue);
            if (defaultValue != null) {
                logger.warn("Setting default value for Test Type Custom Field");
                FieldLayoutItem fieldLayoutItem = CustomFieldUtil.getFieldLayoutItem(issue, customField);
                ModifiedValue modifiedValue = new ModifiedValue(issue.getCustomFieldValue(customField), defaultValue);
                ((MutableIssue) issue).setCustomFieldValue(customField, defaultValue);
                // The change holder is created fresh and not kept, so no change history from this
                // update is handed back to the caller.
                customField.updateValue(fieldLayoutItem, issue, modifiedValue, new DefaultIssueChangeHolder());
            }
        }
    }


    private void migrateTestStepAttachments(Issue issue, String oldProjectKey) {
        // The issue's key in the old project is needed to locate stored attachments; if it cannot
        // be found, the move is logged and no attachments are migrated.
        Optional<String> oldIssueKeyOpt = eventHelperService.findIssueKeyByProjectKey(issue, oldProjectKey);
        if (!oldIssueKeyOpt.isPresent()) {
            logger.error("Old issue key not found for issue {} in project {}", issue.getKey(), oldProjectKey);
            return;
        }
        // Each test step's id keys its attachments, and the same id is passed when moving each
        // one.
        testStepService.getAllIssueTestSteps(issue)
                       .stream()
                       .map(Entity::getID)
                       .forEach(id -> ravenAttachmentService.getAttachments(id, AttachmentEntityType.TEST_STEP)
                                                            .forEach(attachment -> eventHelperService.moveAttachment(id, attachment, issue, oldProjectKey, oldIssueKeyOpt.get())));
    }

    /**
     * Presence of a spanning operation is the only bulk test; its contents are not read.
     */
    private boolean isBulkOperation(IssueEvent event) {
        return event.getSpanningOperation().isPresent();
    }


}
