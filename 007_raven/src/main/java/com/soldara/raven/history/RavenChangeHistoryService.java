package com.soldara.raven.history;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;

import java.util.Collection;
import java.util.List;

/**
 * Writes to an issue's change history which Xray issues were associated with it or taken off it:
 * one item, named after the type of the other issues, listing their keys.
 */
@RavenComponent
public interface RavenChangeHistoryService {

    /**
     * Records the issues as added to the owner, by the current user.
     */
    void logLinksCreated(Collection<? extends Issue> issues, Issue owner);

    /**
     * Records the issues as taken off the owner, by the given user rather than the current one.
     */
    void logLinksDeleted(Collection<? extends Issue> issues, Issue owner, ApplicationUser user);

    /**
     * Records the tests as taken off the execution, by the given user.
     */
    void logTestsRemoved(Collection<? extends Issue> tests, Issue testExecution, ApplicationUser user);

    /**
     * Same as logLinksDeleted.
     */
    void recordIssuesRemoved(Collection<? extends Issue> issues, Issue owner, ApplicationUser user);

    /**
     * Same as logTestsRemoved.
     */
    void recordTestsRemoved(Collection<? extends Issue> tests, Issue testExecution, ApplicationUser user);

    /**
     * Records the tests as added to the execution, by the current user.
     */
    void recordTestsAdded(Collection<? extends Issue> tests, Issue testExecution);

    /**
     * Records the executions the test was added to, on the test, by the current user.
     */
    void recordHistory(Collection<? extends Issue> testExecutions, Issue test);

    /**
     * Records the targets of the links, issues of the given type, as added to the owner.
     */
    void recordAddedLinks(Collection<RavenIssueLink> links, Issue owner, RavenIssueType type);

    /**
     * Same as recordAddedLinks.
     */
    void recordLinksAdded(Collection<RavenIssueLink> links, Issue owner, RavenIssueType type);

    /**
     * Records, on the test version, the Pre-Conditions added to the test.
     */
    void logPreConditionsLinked(Collection<? extends Issue> preConditions, Issue test, Integer testVersionId, ApplicationUser user);

    /**
     * Records, on the test version, the Pre-Conditions taken off the test.
     */
    void logPreConditionsUnlinked(Collection<? extends Issue> preConditions, Issue test, Integer testVersionId, ApplicationUser user);

    /**
     * Records the tests, each with the version given at the same position, as added to the
     * Pre-Condition.
     */
    void logTestVersionsLinked(Collection<? extends Issue> tests, List<Integer> testVersionIds, Issue preCondition, ApplicationUser user);

    /**
     * Records the tests as taken off the Pre-Condition, by the given user.
     */
    void logTestVersionsUnlinked(Collection<? extends Issue> tests, List<Integer> testVersionIds, Issue preCondition, ApplicationUser user);
}
