/*
 * Reacts to Jira events to keep the plugin's own data in step with issues, projects and issue
 * types. Every issue event that carries an issue goes first to the handling manager. Then,
 * depending on the event type id, the listener invalidates a cache entry keyed by that id, removes
 * requirement statuses, defect links and repository leaves, and publishes follow-up epic-link and
 * requirement-label events. Subscription starts in afterPropertiesSet and ends in destroy, so
 * events arrive only between those two calls. The configured issue type lists are stored as JSON
 * arrays of strings and are parsed again on each use.
 */
package com.soldara.raven;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.config.IssueTypeDeletedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.service.TestExecDefectsCustomFieldService;
import com.soldara.raven.event.EpicLinkChangeEvent;
import com.soldara.raven.event.RequirementLabelChangedEvent;
import com.soldara.raven.event.handlers.IssueEventHandlingManager;
import com.soldara.raven.event.handlers.helpers.XrayEventHelper;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListLinkManager;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;
import com.soldara.raven.remotejobstrigger.CICDActiveConfigurationManager;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatusManager;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.IntegrityService;
import com.soldara.raven.service.IssueFieldChangeService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRunRequirementStatusService;
import com.soldara.raven.util.PairOptional;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.java.ao.Entity;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.CollectionUtils;

/**
 * Holds only final collaborators set in the constructor; all mutable state lives in the
 * configuration and services it calls, so the listener itself keeps nothing between events.
 */
@RavenComponent
public class RavenIssueEventListener implements DisposableBean, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(RavenIssueEventListener.class);
    /**
     * One Gson instance parses every stored issue type list; Gson instances can be shared across
     * threads, so concurrent events can use it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Change items are matched on their "field" column against these names; the issue type and fix
     * version names are compared case-sensitively, and the labels name is compared ignoring case.
     */
    private static final String ISSUE_TYPE_FIELD = "issuetype";
    public static final String PROJECT_FIELD = "project";
    public static final String KEY_FIELD = "Key";
    private static final String PARENT_FIELD = "Parent";
    private static final String LABELS_FIELD = "Labels";
    private static final String FIX_VERSION_FIELD = "Fix Version";
    /**
     * The code reads raw ids from the value columns (issue type ids, a parent issue id parsed as a
     * long) and readable text from the string columns (label lists, fix version names).
     */
    public static final String OLD_STRING_FIELD = "oldstring";
    public static final String NEW_STRING_FIELD = "newstring";
    public static final String OLD_VALUE_FIELD = "oldvalue";
    public static final String NEW_VALUE_FIELD = "newvalue";

    private final EventPublisher eventPublisher;
    private final IssueManager issueManager;
    private final IssueTypeManager issueTypeManager;
    private final TestRunRequirementStatusService testRunRequirementStatusService;
    private final IntegrityService integrityService;
    private final IssueTypeMappingManager issueTypeMappingManager;

    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final GreenHopperIntegration greenHopperIntegration;
    private final RavenConfiguration ravenConfiguration;
    private final TestExecDefectsCustomFieldService testExecDefectsCustomFieldService;
    private final IssueIndexService issueIndexService;
    private final TestRepositoryManager testRepositoryManager;
    private final CacheRegistry cacheRegistry;
    private final RequirementService requirementService;
    private final RequirementStatusManager requirementStatusManager;
    private final IssueEventHandlingManager issueEventHandlingManager;
    private final XrayEventHelper xrayEventHelper;
    private final RavenConfigurationService ravenConfigurationService;
    private final IssueFieldChangeService issueFieldChangeService;
    private final DefectManager defectManager;
    private final ParamTestListManager paramTestListManager;
    private final ParamTestListLinkManager paramTestListLinkManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final CICDActiveConfigurationManager cicdActiveConfigurationManager;

    /**
     * Only stores its arguments; registration with the publisher is left to afterPropertiesSet, so
     * no event reaches a partly built listener.
     */
    public RavenIssueEventListener(final EventPublisher eventPublisher,
                                   final IssueManager issueManager,
                                   final IssueTypeManager issueTypeManager,
                                   final TestRunRequirementStatusService testRunRequirementStatusService,
                                   final IntegrityService integrityService,
                                   final IssueTypeMappingManager issueTypeMappingManager,
                                   final CachedRequirementCoverageService cachedRequirementCoverageService,
                                   final GreenHopperIntegration greenHopperIntegration,
                                   final RavenConfiguration ravenConfiguration,
                                   final TestExecDefectsCustomFieldService testExecDefectsCustomFieldService,
                                   final IssueIndexService issueIndexService,
                                   final TestRepositoryManager testRepositoryManager,
                                   final CacheRegistry cacheRegistry,
                                   final RequirementService requirementService,
                                   final RequirementStatusManager requirementStatusManager,
                                   final IssueEventHandlingManager issueEventHandlingManager,
                                   final XrayEventHelper xrayEventHelper,
                                   final RavenConfigurationService ravenConfigurationService,
                                   final IssueFieldChangeService issueFieldChangeService,
                                   final DefectManager defectManager,
                                   final ParamTestListManager paramTestListManager,
                                   final ParamTestListLinkManager paramTestListLinkManager,
                                   final RavenIssueTypeService ravenIssueTypeService,
                                   final CICDActiveConfigurationManager cicdActiveConfigurationManager) {
        this.eventPublisher = eventPublisher;
        this.issueManager = issueManager;
        this.issueTypeManager = issueTypeManager;
        this.testRunRequirementStatusService = testRunRequirementStatusService;
        this.integrityService = integrityService;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.greenHopperIntegration = greenHopperIntegration;
        this.ravenConfiguration = ravenConfiguration;
        this.testExecDefectsCustomFieldService = testExecDefectsCustomFieldService;
        this.issueIndexService = issueIndexService;
        this.testRepositoryManager = testRepositoryManager;
        this.cacheRegistry = cacheRegistry;
        this.requirementService = requirementService;
        this.issueEventHandlingManager = issueEventHandlingManager;
        this.xrayEventHelper = xrayEventHelper;
        this.issueFieldChangeService = issueFieldChangeService;
        this.defectManager = defectManager;
        this.requirementStatusManager = requirementStatusManager;
        this.ravenConfigurationService = ravenConfigurationService;
        this.paramTestListManager = paramTestListManager;
        this.paramTestListLinkManager = paramTestListLinkManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.cicdActiveConfigurationManager = cicdActiveConfigurationManager;
    }

    @Override
    public void afterPropertiesSet() {
        // Subscribes this bean, which makes the methods marked @EventListener below receive
        // events.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Unsubscribes on shutdown, so a disposed bean receives no further events.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onProjectDeleted(final ProjectDeletedEvent event) {
        LOGGER.debug("Integrity check for Xray's internal Active Objects due to project '{}' delete action", event.getKey());
        Collection<Long> requirementIdsToReindex;
        // The cached requirement ids are gathered before the integrity check and the parameterized
        // test cleanup run, so the set reflects the state before cleanup; those issues are
        // reindexed only at the end.
        requirementIdsToReindex = cachedRequirementCoverageService.collectCachedRequirementIds();
        integrityService.checkIntegrity();

        cleanupProjectParameterizedTests(event.getProject());

        // Skips the reindex call when no requirement ids were cached.
        if (!requirementIdsToReindex.isEmpty()) {
            issueIndexService.reindexIssues(requirementIdsToReindex);
        }

        // The CI/CD configuration is looked up by the deleted project's key, not by its id.
        cicdActiveConfigurationManager.deleteCICDActiveConfiguration(event.getProject().getKey());
        LOGGER.debug("Integrity check for Xray's internal Active Objects finished");
    }

    @EventListener
    public void onIssueEvent(final IssueEvent event) {
        final Long eventTypeId = event.getEventTypeId();
        final Issue issue = event.getIssue();

        // Events with no issue stop here, before the handling manager sees them.
        if (issue == null) {
            return;
        }

        // The handling manager receives every event that has an issue, whatever its type. Event
        // types other than deleted, created, updated and moved end after this call.
        issueEventHandlingManager.handleEvent(event);

        if (eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {
            // The event type id doubles as the cache key, so a delete invalidates the entry stored
            // under ISSUE_DELETED_ID.
            clearCacheIfXrayChange(eventTypeId, event);
            if (requirementService.isRequirementIssue(issue)) {
                // For a deleted requirement, its stored status is removed first, then the
                // requirement results kept on test runs.
                requirementStatusManager.deleteStatus(issue.getId());
                LOGGER.info("Deleting requirement results associated with test runs");
                testRunRequirementStatusService.deleteRequirementResults(issue);
            }

            // Membership is checked against the configured defect issue types, using the deleted
            // issue's type object.
            if (issueTypeMappingManager.getDefectIssueTypes().contains(issue.getIssueType())) {
                LOGGER.info("Deleting defects associated with test runs");
                // The ids returned for the defect are loaded as issues, and each loaded issue has
                // its defects field reset.
                final Set<Long> testRunDefects = defectManager.getTestRunIdsForIssue(issue);
                issueManager.getIssueObjects(testRunDefects)
                        .forEach(testExecDefectsCustomFieldService::resetDefects);
            }

            // A deleted requirement may have been linked to an epic; that epic, when it is a
            // requirement, gets an epic-link change event.
            publishEpicLinkForCustomField(event);

            // A deleted requirement sub-task changes its parent's children, so the parent may need
            // the same event.
            if (issue.isSubTask()) {
                publishEpicLinkForParent(issue);
            }
        } else if (eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {
            clearCacheIfXrayChange(eventTypeId, event);
            if (issue.isSubTask()) {
                publishEpicLinkForParent(issue);
            }
        } else if (eventTypeId.equals(EventType.ISSUE_UPDATED_ID)) {
            // When the update changed the issue to or from an Xray type, the type-change handler
            // takes over and the label, fix version and epic-link checks are skipped.
            Optional<RavenIssueType> maybeRavenIssueType = issueFieldChangeService.getChangedXrayIssueType(event);
            if (maybeRavenIssueType.isPresent()) {
                clearCacheIfXrayChange(eventTypeId, event);
                handleXrayIssueTypeChange(maybeRavenIssueType.get(), event);
            } else {
                // Each of the checks below can invalidate the same cache key on its own, so one
                // update may trigger several invalidations.
                if (requirementService.isRequirementIssue(issue) && hasLabelChange(event)) {
                    clearCacheIfXrayChange(eventTypeId, event);
                    eventPublisher.publish(new RequirementLabelChangedEvent(issue));
                }

                if (requirementService.isRequirementIssue(issue) && hasFixVersionChange(event)) {
                    clearCacheIfXrayChange(eventTypeId, event);
                }

                // A non-null result means a requirement moved into or out of sub-task status, and
                // the returned requirement's coverage needs recalculating.
                final Issue originalIssueForEpicLinkChanges = findEpicLinkChangeIssue(event);
                if (originalIssueForEpicLinkChanges != null) {
                    clearCacheIfXrayChange(eventTypeId, event);
                    eventPublisher.publish(new EpicLinkChangeEvent(originalIssueForEpicLinkChanges.getId()));
                }
            }
        } else if (eventTypeId.equals(EventType.ISSUE_MOVED_ID)) {
            // On a move, the cache entry is invalidated before any other step, whatever else
            // changed.
            clearCacheIfXrayChange(eventTypeId, event);
            // An absent source project becomes null, which selects the unscoped leaf cleanup
            // below.
            final Project sourceProject = xrayEventHelper.getSourceProjectFromEvent(event).orElse(null);
            Optional<RavenIssueType> maybeRavenIssueType = issueFieldChangeService.getChangedXrayIssueType(event);
            if (maybeRavenIssueType.isPresent()) {
                handleXrayIssueTypeChange(maybeRavenIssueType.get(), event);
            } else {
                // With a known source project, only the leaf for this issue in that project is
                // deleted; otherwise the leaf is deleted by issue id alone.
                if (sourceProject != null) {
                    LOGGER.info("Xray project change detected: {}. Performing Test Repository cleanup...", sourceProject.getKey());
                    deleteRepositoryLeafForProjectIssue(sourceProject, issue);
                } else {
                    LOGGER.info("Performing Test Repository cleanup...");
                    deleteRepositoryLeafForIssue(issue);
                }
            }
        }
    }

    /**
     * Builds the union of the requirement issue types and the mapped issue types, then invalidates
     * cacheId when the issue's type is in it or the issue type service reports an Xray issue.
     * Example: requirement types ["10001"] and mapping ["10002"] give {10001, 10002}, so an issue
     * of type 10002 invalidates the entry.
     */
    private void clearCacheIfXrayChange(final Long cacheId, final IssueEvent event) {
        final String issueTypeId = event.getIssue().getIssueTypeId();
        // firstNonNull replaces a null parse result with an empty set; both fallbacks are mutable,
        // so the addAll below can always add to the first set.
        final Set<String> issueTypeSet = MoreObjects.firstNonNull(GSON.fromJson(ravenConfiguration.getRequirementIssueTypes(), new TypeToken<HashSet<String>>() {
        }.getType()), Sets.<String>newHashSet());
        issueTypeSet.addAll(MoreObjects.firstNonNull(GSON.fromJson(ravenConfiguration.getIssueTypeMapping(), new TypeToken<HashSet<String>>() {
        }.getType()), Sets.<String>newHashSet()));

        if (isInSet(issueTypeId, issueTypeSet) || ravenIssueTypeService.isXrayIssue(event.getIssue())) {
            cacheRegistry.invalidate(cacheId);
        }
    }

    /**
     * When no handler is registered for the type, the empty Optional makes this a no-op.
     */
    private void handleXrayIssueTypeChange(final RavenIssueType issueType, final IssueEvent event) {
        LOGGER.info("Xray issue type change detected: {}. Performing cleanup...", issueType.name());
        issueEventHandlingManager.getEventHandler(issueType)
                .ifPresent(h -> h.handleIssueTypeChanged(event));
    }

    @EventListener
    public void onIssueTypeDeleted(final IssueTypeDeletedEvent event) {
        // The deleted type id is removed from both stored lists, so neither keeps an id that no
        // longer exists.
        final String issueTypeId = event.getId();
        removeIssueTypeMapping(issueTypeId);
        removeRequirementTypeMapping(issueTypeId);
    }

    private void cleanupProjectParameterizedTests(final Project project) {
        // Project-scoped generators whose entity cannot be loaded are skipped; the remaining ids
        // are deleted in a single call.
        List<Integer> paramTestListGenerators = paramTestListManager.findByScope(project.getId(), CreationScope.PROJECT)
                .map(paramTestListManager::getEntity)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Entity::getID)
                .collect(Collectors.toList());
        paramTestListManager.deleteByIds(paramTestListGenerators);

        // Removes this project's links for every list found for it.
        paramTestListManager.findLists(project.getId())
                .forEach(list -> paramTestListLinkManager.deleteLinks(project.getId(), list.getList().getID()));
    }

    private void removeIssueTypeMapping(String id) {
        // The parse result may be null; isInSet treats null like an empty set, so nothing is
        // written in that case.
        final Set<String> issueTypeMapping = GSON.fromJson(ravenConfiguration.getIssueTypeMapping(), new TypeToken<HashSet<String>>() {
        }.getType());

        // The configuration is written only when the id was actually present, so unrelated type
        // deletions leave the stored value unchanged.
        if (isInSet(id, issueTypeMapping)) {
            ravenConfiguration.setIssueTypeMapping(joinExcluding(id, issueTypeMapping));
        }
    }

    private void removeRequirementTypeMapping(String id) {
        // Same rule as the issue type mapping, applied to the stored requirement issue types.
        final Set<String> requirementMapping = GSON.fromJson(ravenConfiguration.getRequirementIssueTypes(), new TypeToken<HashSet<String>>() {
        }.getType());

        if (isInSet(id, requirementMapping)) {
            ravenConfiguration.setRequirementIssueTypes(joinExcluding(id, requirementMapping));
        }
    }

    private boolean isInSet(final String id, final Set<String> set) {
        // A null or empty set always gives false, which lets callers pass parse results straight
        // in.
        return !CollectionUtils.isEmpty(set) && set.contains(id);
    }

    /**
     * Joins the remaining entries inside brackets without quoting them. Example: {"10001","10002"}
     * without "10001" gives "[10002]", and removing the only id gives "[]"; the order of the
     * remaining ids follows HashSet iteration.
     */
    private String joinExcluding(final String id, final Set<String> set) {
        return set.stream()
                .filter(item -> !id.equals(item))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private void deleteRepositoryLeafForIssue(final Issue issue) {
        LOGGER.info("Deleting Project Repository Leaf associated with issue {}", issue.getKey());
        // Removes the issue's leaf by issue id alone, with no project filter.
        testRepositoryManager.deleteLeafByIssue(issue.getId());
    }

    private void deleteRepositoryLeafForProjectIssue(final Project sourceProject, final Issue issue) {
        LOGGER.info("Deleting Project Repository Leaf associated issue {} on project {}", issue.getKey(), sourceProject.getId());
        // Scopes the leaf deletion to the project the issue came from.
        testRepositoryManager.deleteLeafByIssueAndProject(issue.getId(), sourceProject.getId());
    }

    private void publishEpicLinkForParent(final Issue issue) {
        // Publishes for the parent only when sub-task requirements are enabled and both the
        // sub-task and its parent are requirements; the event carries the parent's id.
        if (ravenConfiguration.isSubTaskRequirementsEnabled()) {
            if (requirementService.isRequirementIssue(issue)) {
                final Issue parent = issue.getParentObject();
                if (requirementService.isRequirementIssue(parent)) {
                    eventPublisher.publish(new EpicLinkChangeEvent(parent.getId()));
                }
            }
        }
    }

    private void publishEpicLinkForCustomField(final IssueEvent event) {
        // Runs only when epic requirements are enabled and the event's issue is a requirement.
        if (ravenConfiguration.isEpicRequirementsEnabled() && requirementService.isRequirementIssue(event.getIssue())) {
            final CustomField epicLinkCustomField = greenHopperIntegration.getEpicLinkField();
            // A missing epic-link field ends the method, because there is no id to look up in the
            // event's custom fields.
            final String epicLinkField = epicLinkCustomField == null ? null : epicLinkCustomField.getId();
            if (epicLinkField != null) {
                final Map params = event.getParams();
                if (params != null) {
                    //noinspection unchecked
                    final Map<String, Object> customFields = (Map<String, Object>) params.get(IssueEvent.CUSTOM_FIELDS_PARAM_NAME);
                    if (customFields != null) {
                        // The epic-link entry in the event's custom field parameters is used only
                        // when it holds an Issue, and only a requirement epic gets the event.
                        final Object value = customFields.get(epicLinkField);
                        if (value != null && value instanceof Issue) {
                            final Issue epic = (Issue) value;
                            if (requirementService.isRequirementIssue(epic)) {
                                eventPublisher.publish(new EpicLinkChangeEvent(epic.getId()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the requirement whose children changed when an issue's type switched between
     * sub-task and non-sub-task, or null. It returns the current parent when both issues are
     * requirements, otherwise the old parent from the change log.
     */
    private Issue findEpicLinkChangeIssue(final IssueEvent event) {
        if (ravenConfiguration.isSubTaskRequirementsEnabled()) {
            try {
                final GenericValue changeLog = event.getChangeLog();
                if (changeLog == null) {
                    return null;
                }

                // Reads the change items of the event's change group; each item records one
                // field's old and new values.
                final List<GenericValue> logChanges = changeLog.getRelated("ChildChangeItem");

                // checks if there was a change on the field "issuetype"
                final Optional<GenericValue> issueTypeChangeLog = logChanges.stream().filter(input -> ISSUE_TYPE_FIELD.equals(input.getString("field"))).findFirst();
                if (!issueTypeChangeLog.isPresent()) {
                    return null;
                }

                // The value columns of the issue type change item hold type ids, not names.
                final String originalTypeId = issueTypeChangeLog.get().getString(OLD_VALUE_FIELD);
                final String newTypeId = issueTypeChangeLog.get().getString(NEW_VALUE_FIELD);
                // Equal old and new ids mean the issue type did not change.
                if (StringUtils.equals(originalTypeId, newTypeId)) {
                    return null;
                }

                //checks if it is a change from non-sub-task -> sub-task, or from sub-task -> non-sub-task
                final IssueType originalIssueType = issueTypeManager.getIssueType(originalTypeId);
                final IssueType newIssueType = issueTypeManager.getIssueType(newTypeId);
                if (originalTypeId == null || newTypeId == null) {
                    return null;
                }

                // When both types have the same sub-task flag, the parent relation cannot have
                // changed, so no epic-link update is needed.
                if (originalIssueType.isSubTask() == newIssueType.isSubTask()) {
                    return null;
                }

                final Issue affectedIssue = event.getIssue();

                // The current parent covers an issue that has just become a sub-task of a
                // requirement.
                if (requirementService.isRequirementIssue(affectedIssue) && requirementService.isRequirementIssue(affectedIssue.getParentObject())) {
                    return affectedIssue.getParentObject();
                }

                // falls back to the previous parent recorded in the change log
                final Optional<GenericValue> parentLogChange = logChanges.stream()
                        .filter(input -> PARENT_FIELD.equals(input.getString("field"))).findFirst();
                if (!parentLogChange.isPresent()) {
                    return null;
                }

                final String oldParentValue = parentLogChange.get().getString(OLD_VALUE_FIELD);
                if (oldParentValue == null) {
                    return null;
                }

                // The old parent value is parsed as a numeric issue id before the issue is loaded.
                final Issue oldParentIssue = issueManager.getIssueObject(Long.parseLong(oldParentValue));
                if (!requirementService.isRequirementIssue(oldParentIssue) || !requirementService.isRequirementIssue(affectedIssue)) {
                    return null;
                }

                return oldParentIssue;
            } catch (GenericEntityException e) {
                LOGGER.error("Error checking ChangeLog for Issue Type changes: ", e);
                return null;
            }
        }
        return null;
    }

    private boolean hasLabelChange(final IssueEvent event) {
        final GenericValue changeLog = event.getChangeLog();
        if (changeLog == null) {
            return false;
        }

        try {
            // Only the first change item whose field name equals "Labels", ignoring case, is
            // examined; with no such item the result is false.
            return changeLog.getRelated("ChildChangeItem").stream()
                    .filter(input -> StringUtils.equalsIgnoreCase(LABELS_FIELD, input.getString("field")))
                    .findFirst()
                    .map(this::isLabelChangeRelevant)
                    .orElse(false);
        } catch (GenericEntityException e) {
            LOGGER.error("Error checking ChangeLog for Fix Version changes: ", e);
            return false;
        }
    }

    private boolean hasFixVersionChange(final IssueEvent event) {
        try {
            final GenericValue changeLog = event.getChangeLog();
            if (changeLog == null) {
                return false;
            }
            // Iterables.find with a null default returns the first "Fix Version" item, or null
            // when there is none.
            final GenericValue fixVersionChangeLog = Iterables.find(changeLog.getRelated("ChildChangeItem"), new Predicate<GenericValue>() {
                public boolean isFixVersionChange(@Nullable GenericValue input) {
                    return FIX_VERSION_FIELD.equals(input.getString("field"));
                }

                @Override
                public boolean apply(@Nullable GenericValue input) {
                    return isFixVersionChange(input);
                }
            }, null);

            if (fixVersionChangeLog == null) {
                return false;
            }

            // Example: "1.0" to "1.0" gives false, "1.0" to "2.0" gives true, a null old value
            // with "2.0" gives true, and null on both sides gives false.
            return !StringUtils.equalsIgnoreCase(fixVersionChangeLog.getString(OLD_STRING_FIELD), fixVersionChangeLog.getString(NEW_STRING_FIELD));

        } catch (GenericEntityException e) {
            LOGGER.error("Error checking ChangeLog for Fix Version changes: ", e);
            return false;
        }
    }

    /**
     * When the pair yields a result, the old and new label strings decide. Otherwise the result
     * depends only on whether the labels that are set, new or else old, contain a configured label.
     */
    private boolean isLabelChangeRelevant(GenericValue changeLog) {
        // When a side is null, the fallback checks the new string, then the old one, then an empty
        // string.
        return PairOptional.of(changeLog.getString(OLD_STRING_FIELD), changeLog.getString(NEW_STRING_FIELD))
                .map(this::isLabelTransition)
                .orElse(containsConfiguredLabel(StringUtils.defaultString(changeLog.getString(NEW_STRING_FIELD),
                        StringUtils.defaultString(changeLog.getString(OLD_STRING_FIELD)))));
    }

    private boolean isLabelTransition(String oldLabels, String newLabels) {
        // True when exactly one side contains a configured label. Example: with configured labels
        // {"req"}, "ui" to "ui req" gives true, and "req" to "req ui" gives false because both
        // sides match.
        return (containsConfiguredLabel(newLabels) && !containsConfiguredLabel(oldLabels)) ||
                (containsConfiguredLabel(oldLabels) && !containsConfiguredLabel(newLabels));
    }

    private boolean containsConfiguredLabel(String labels) {
        // The configured labels are fetched again on every call, so a configuration change applies
        // to the next event.
        HashSet<String> configuredLabels = new HashSet<>(ravenConfigurationService.getRequirementLabels());
        // Labels are split on single spaces after trimming and matched exactly and
        // case-sensitively. Example: " a  b" trims to "a  b" and splits into "a", "" and "b".
        return Stream.of(labels.trim().split(" "))
                .anyMatch(configuredLabels::contains);
    }
}
