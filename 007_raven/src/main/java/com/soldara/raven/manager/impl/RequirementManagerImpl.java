package com.soldara.raven.manager.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.manager.RequirementManager;
import com.soldara.raven.service.RequirementService;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gathers requirements through RequirementService, one test or test set at a time.
 */
public class RequirementManagerImpl implements RequirementManager {

    private final RequirementService requirementService;

    public RequirementManagerImpl(RequirementService requirementService) {
        this.requirementService = requirementService;
    }

    @Override
    public Set<Issue> getTestRequirements(Collection<Issue> tests) {
        // Requirements shared by several tests appear once, because the results are merged into a
        // set.
        return tests.stream()
                .flatMap(test -> requirementService.getAffectedRequirementIssues(test).stream())
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Issue> getTestSetRequirements(Collection<Issue> testSets) {
        // Requirements shared by several test sets appear once. An empty input gives an empty set.
        return testSets.stream()
                .flatMap(testSet -> requirementService.getTestSetParentRequirements(testSet).stream())
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> getCoveredRequirementIds(List<Issue> tests) {
        // Ids are taken from the merged set, so each requirement counts once.
        return getTestRequirements(tests).stream().map(Issue::getId).collect(Collectors.toSet());
    }
}
