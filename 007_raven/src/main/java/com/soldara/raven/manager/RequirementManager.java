package com.soldara.raven.manager;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Finds the requirements whose coverage status depends on given tests or test sets.
 */
@RavenComponent
public interface RequirementManager {

    /**
     * Requirements covered by the tests, directly or through their test sets, and their ancestors.
     */
    Set<Issue> getTestRequirements(Collection<Issue> tests);

    /**
     * Requirements covered by the test sets.
     */
    Set<Issue> getTestSetRequirements(Collection<Issue> testSets);

    /**
     * Ids of the same requirements that getTestRequirements returns for these tests, without
     * duplicates.
     */
    Set<Long> getCoveredRequirementIds(List<Issue> tests);
}
