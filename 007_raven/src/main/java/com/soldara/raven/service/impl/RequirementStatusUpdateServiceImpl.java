package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.beans.RequirementPreCalc;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatusManager;
import com.soldara.raven.requirement.storage.ReqStatusJobStatus;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.util.XrayLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Recalculates requirement statuses through the RequirementStatusManager: the cached coverage of the
 * requirements is dropped first, and the requirements are reindexed after their statuses are stored.
 */
public class RequirementStatusUpdateServiceImpl implements RequirementStatusUpdateService {

    private final RequirementStatusManager requirementStatusManager;
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final IssueIndexService issueIndexService;
    private final IssueManager issueManager;
    private final IssueTypeMappingManager issueTypeMappingManager;

    public RequirementStatusUpdateServiceImpl(final RequirementStatusManager requirementStatusManager,
            final CachedRequirementCoverageService cachedRequirementCoverageService,
            final IssueIndexService issueIndexService, final IssueManager issueManager,
            final IssueTypeMappingManager issueTypeMappingManager) {
        this.requirementStatusManager = requirementStatusManager;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.issueIndexService = issueIndexService;
        this.issueManager = issueManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
    }

    @Override
    public void updateRequirementStatus(final Collection<?> requirementsOrIds) {
        if (requirementsOrIds == null) {
            return;
        }
        // Only Issue objects and Numbers give an id. Anything else, and null entries, are dropped.
        updateStatuses(requirementsOrIds.stream()
                .map(RequirementStatusUpdateServiceImpl::toId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    @Override
    public void updateRequirementStatuses(final Collection<Long> requirementIds) {
        updateStatuses(requirementIds);
    }

    @Override
    public void updateStatuses(final Collection<Long> requirementIds) {
        // Requirements that prepare drops get no status and are not reindexed.
        final List<RequirementPreCalc> preCalcs = prepare(requirementIds);
        if (preCalcs.isEmpty()) {
            return;
        }
        // All requirements of one call share one calculation timestamp.
        requirementStatusManager.updateStatuses(preCalcs, System.currentTimeMillis());
        // Only the ids that survived prepare are reindexed. The statuses are stored first, so the
        // index sees the new values.
        issueIndexService.reindexIssues(ids(preCalcs));
    }

    @Override
    public void updateStatuses(final Collection<Long> requirementIds, final ReqStatusJobStatus jobStatus,
            final XrayLogger logger) {
        final List<RequirementPreCalc> preCalcs = prepare(requirementIds);
        if (preCalcs.isEmpty()) {
            return;
        }
        requirementStatusManager.updateStatusesWithJob(preCalcs, jobStatus, System.currentTimeMillis(), logger);
        issueIndexService.reindexIssues(ids(preCalcs));
    }

    @Override
    public void resetStatuses(final Collection<Long> requirementIds) {
        if (requirementIds == null) {
            return;
        }
        // Stored statuses are deleted for every distinct id, even ids that prepare later drops as
        // not being requirements. Only requirements get a recalculated status.
        requirementIds.stream().filter(Objects::nonNull).distinct().forEach(requirementStatusManager::deleteStatus);
        updateStatuses(requirementIds);
    }

    @Override
    public void migrateStatuses(final Collection<Long> requirementIds, final String sourceTestPlanKey,
            final String newTestPlanKey) {
        final List<RequirementPreCalc> preCalcs = prepare(requirementIds);
        if (preCalcs.isEmpty()) {
            return;
        }
        // Unlike the other updates, no timestamp is passed. The statuses are recalculated from the
        // source test plan scope into the new one.
        requirementStatusManager.updateStatusesForScope(preCalcs, sourceTestPlanKey, newTestPlanKey);
        issueIndexService.reindexIssues(ids(preCalcs));
    }

    /**
     * Null and duplicate ids, missing issues and non-requirement issue types are dropped. A null
     * or empty input never touches the coverage cache.
     */
    private List<RequirementPreCalc> prepare(final Collection<Long> requirementIds) {
        if (requirementIds == null || requirementIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Issues that are not of a requirement type (the defects of a run) have no status to calculate.
        final List<IssueType> requirementTypes = issueTypeMappingManager.getRequirementIssueTypes();
        final List<Issue> requirements = requirementIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .filter(issue -> requirementTypes.contains(issue.getIssueType()))
                .collect(Collectors.toList());
        if (requirements.isEmpty()) {
            return Collections.emptyList();
        }
        // The cached coverage is refreshed before any status is calculated, so the calculation
        // does not read coverage cached before the change.
        cachedRequirementCoverageService.refresh(requirements);
        return requirements.stream().map(Issue::getId).map(RequirementPreCalc::new).collect(Collectors.toList());
    }

    private static List<Long> ids(final List<RequirementPreCalc> preCalcs) {
        return preCalcs.stream().map(RequirementPreCalc::getRequirement).collect(Collectors.toList());
    }

    private static Long toId(final Object requirementOrId) {
        if (requirementOrId instanceof Issue) {
            return ((Issue) requirementOrId).getId();
        }
        if (requirementOrId instanceof Number) {
            // Fractional numbers are truncated, so 3.7 gives requirement 3.
            return ((Number) requirementOrId).longValue();
        }
        return null;
    }
}
