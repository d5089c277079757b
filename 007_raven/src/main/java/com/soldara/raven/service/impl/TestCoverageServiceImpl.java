package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.TestCoverageService;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * A test (or any issue) is in a scope when the scope's filter keeps its id; a test set covers a version
 * scope when it carries the scope's version among its fix versions (every test set covers the scope of
 * all versions).
 */
public class TestCoverageServiceImpl implements TestCoverageService {

    @Override
    public boolean isTestInScope(final Issue test, final RequirementScope scope) {
        return isIssueInScope(test, scope);
    }

    @Override
    public boolean isIssueInScope(final Issue issue, final RequirementScope scope) {
        if (issue == null) {
            return false;
        }
        // A null scope puts every issue in scope.
        if (scope == null) {
            return true;
        }
        // The issue is in scope only if its own id comes back from the scope's filter.
        final Collection<Long> kept = scope.filter(Collections.singletonList(issue.getId()));
        return kept != null && kept.contains(issue.getId());
    }

    @Override
    public boolean isCovered(final Issue testSet, final VersionScope scope) {
        if (testSet == null) {
            return false;
        }
        final Version version = scope == null ? null : scope.getVersion();
        // A missing scope or a scope without a version stands for all versions, which every test
        // set covers.
        if (version == null) {
            return true;
        }
        final Collection<Version> fixVersions = testSet.getFixVersions();
        return fixVersions != null && fixVersions.stream()
                .filter(Objects::nonNull)
                .anyMatch(fixVersion -> Objects.equals(fixVersion.getId(), version.getId()));
    }
}
