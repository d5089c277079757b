/*
 * Declares searches over Jira issues: by Raven issue type within a project or across all of them,
 * by key, by assignee, and by JQL text or a prepared SearchRequest. Results come back as loaded
 * Issue objects, as issue ids, or as counts. Every method that returns a List of Issue declares
 * Jira's SearchException, while the id and count queries declare no checked exception.
 */
package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@RavenComponent
public interface RavenIssueSearchService
{
    /**
     * Finds the issues of the specified type for the given user.
     */
    List<Issue> findIssuesByType(RavenIssueType issueType, ApplicationUser user, Project project) throws SearchException;

    /**
     * The result is a Set, so an id given more than once comes back only once.
     */
    Set<Long> collectIssueIds(Collection<Long> ids);

    /**
     * Finds a specific issue of the specified type for the given user.
     */
    List<Issue> findIssuesByTypeAndKey(RavenIssueType issueType, ApplicationUser user, Project project, String key) throws SearchException;

    /**
     * Finds all the issues of the specified type for the given user.
     */
    List<Issue> findIssuesOfType(RavenIssueType issueType, ApplicationUser user) throws SearchException;

    List<Long> getAllIssueIds();

    List<Long> searchIssueIds(SearchRequest searchRequest, ApplicationUser user);

    List<Issue> findIssuesForUser(long assignee, ApplicationUser user) throws SearchException;

    Set<Long> getIdsByJql(String jql);

    /**
     * The Optional result means callers must handle both an empty Optional and an empty set.
     */
    Optional<Set<Long>> findChildIds(long issueId, RavenIssueType rootType, boolean isExecutionIssue);

    /**
     * Jira's PagerFilter limits which page of the matching ids is returned.
     */
    Set<Long> searchIdsPaged(String jql, PagerFilter pagerFilter);

    Optional<Long> findFirstId(long id, RavenIssueType issueType, boolean considerSpecializations);

    long countIssuesByJql(String jql);

    /**
     * Has the same signature as countIssuesByJql.
     */
    long countIssuesMatching(String jql);

    /**
     * Returns ids in a List inside an Optional, unlike the Set returned by most other id queries.
     */
    Optional<List<Long>> findIdsOfType(SearchRequest issueIdsSearch, RavenIssueType issueType);

    Set<Long> getIdsForQuery(String query);

}
