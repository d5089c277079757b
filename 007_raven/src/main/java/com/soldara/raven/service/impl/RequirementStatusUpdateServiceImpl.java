package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.RequirementPreCalc;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.RequirementStatusManager;
import com.soldara.raven.requirement.storage.ReqStatusJobStatus;
import com.soldara.raven.service.IssueIndexService;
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

    public RequirementStatusUpdateServiceImpl(final RequirementStatusManager requirementStatusManager,
            final CachedRequirementCoverageService cachedRequirementCoverageService,
            final IssueIndexService issueIndexService, final IssueManager issueManager) {
        this.requirementStatusManager = requirementStatusManager;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.issueIndexService = issueIndexService;
        this.issueManager = issueManager;
    }

    @Override
    public void updateRequirementStatus(final Collection<?> requirementsOrIds) {
        if (requirementsOrIds == null) {
            return;
        }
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
        final List<RequirementPreCalc> preCalcs = prepare(requirementIds);
        if (preCalcs.isEmpty()) {
            return;
        }
        requirementStatusManager.updateStatuses(preCalcs, System.currentTimeMillis());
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
        requirementStatusManager.updateStatusesForScope(preCalcs, sourceTestPlanKey, newTestPlanKey);
        issueIndexService.reindexIssues(ids(preCalcs));
    }

    private List<RequirementPreCalc> prepare(final Collection<Long> requirementIds) {
        if (requirementIds == null || requirementIds.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Long> ids = requirementIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        final List<Issue> requirements = ids.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        cachedRequirementCoverageService.refresh(requirements);
        return ids.stream().map(RequirementPreCalc::new).collect(Collectors.toList());
    }

    private static List<Long> ids(final List<RequirementPreCalc> preCalcs) {
        return preCalcs.stream().map(RequirementPreCalc::getRequirement).collect(Collectors.toList());
    }

    private static Long toId(final Object requirementOrId) {
        if (requirementOrId instanceof Issue) {
            return ((Issue) requirementOrId).getId();
        }
        if (requirementOrId instanceof Number) {
            return ((Number) requirementOrId).longValue();
        }
        return null;
    }
}
