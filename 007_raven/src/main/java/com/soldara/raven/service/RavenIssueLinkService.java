/*
 * Declares operations for creating, finding, replacing, archiving and removing links between Jira
 * issues, mostly returning the affected RavenIssueLink entities. Pre-condition links have their
 * own operations, which take a version number and return TestPreCondLink values. Single-link
 * lookups come in two forms: getIssueLink and getLinkBetween return the link object directly,
 * while findLink and findOptionalLink wrap it in an Optional.
 */
package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

@RavenComponent
public interface RavenIssueLinkService {
    /**
     * Takes the destination first and the source second; getLinkBetween takes its two issues in
     * the opposite order.
     */
    RavenIssueLink getIssueLink(Issue destination, Issue source);

    /**
     * The single destination comes first and the list of sources second; createLinksToIssue and
     * createLinksFromIssues take the list first and the single issue last.
     */
    List<RavenIssueLink> createLinks(Issue destination, List<Issue> sources);

    List<RavenIssueLink> removeLinks(Issue destination, List<Issue> sources);

    List<RavenIssueLink> replaceLinks(Issue source, List<Issue> destinations);

    List<RavenIssueLink> updateLinks(Issue source, List<Issue> destinations);

    List<RavenIssueLink> createLinksFor(Issue issue, Collection<Issue> linkedIssues);

    /**
     * The only member here that takes raw Long ids instead of Issue objects.
     */
    boolean hasLink(Long testPlanId, Long testId);

    Optional<RavenIssueLink> findLink(Issue destinationTestPlan, Issue testId);

    Optional<RavenIssueLink> findOptionalLink(Issue testVersionId, Issue linkedIssue);

    void clearLinks(Issue preConditionIssue);

    void removeAllLinks(Issue linkedIssue);

    void unlinkIssues(Issue issue, List<Issue> toBeUnlinked);

    void relinkIssues(Issue issue, List<Issue> projectTests);

    void removeLinkedIssues(Issue preConditionIssue, Collection<Issue> remaining);
    
    /**
     * Each result pairs an Issue, as the left element, with a TestPreCondLink, as the right
     * element, using a commons-lang3 Pair.
     */
    List<Pair<Issue, TestPreCondLink>> createPreCondLinks(Issue issue, Integer version, List<Issue> linkedToCopy);

    List<RavenIssueLink> createLinksToIssue(List<Issue> tests, Issue testExec);

    void linkPreCondition(Issue preCondition, Issue test, Integer testVersionId);

    void refreshLinks(Issue testSetIssue);

    void addPreCondLinks(Issue issue, Integer version, Collection<Issue> linkedIssues);

    /**
     * Each issue maps to a Set of versions, so a version can appear only once for a given issue.
     */
    void applyPreCondMapping(Issue issue, Map<Issue, Set<Integer>> versions);

    void moveLinks(Issue testPlanOldIssue, List<Issue> targetIssue);

    void archiveLinks(Issue issue, List<Issue> linkedIssues);

    RavenIssueLink getLinkBetween(Issue sourceIssue, Issue linkedIssue);

    List<RavenIssueLink> findLinksTo(Issue sourceIssue, Collection<Issue> ravenIssues);
    
    /**
     * Takes the same kind of arguments as findLinksTo, but the single issue is named as a target
     * here rather than as a source.
     */
    List<RavenIssueLink> findLinksFrom(Issue targetIssue, Collection<Issue> ravenIssues);

    void resetLinks(Issue sourceIssue);

    void validateLinks(Issue sourceIssue);

    RavenIssueLink ensureLink(Issue sourceIssue, Issue newResultInIssue);

    List<RavenIssueLink> restoreLinks(Issue issue, List<Issue> subTasks);

    void purgeLinks(Issue releaseNotes, List<Issue> issuesToRemove);

    /**
     * The boolean carries the archived state, so the same call is used to both archive and
     * unarchive.
     */
    void setLinksArchived(Issue issue, boolean archived);

    void flushLinks(Issue issue);

    List<RavenIssueLink> createLinksFromIssues(List<Issue> issues, Issue issue);
}
