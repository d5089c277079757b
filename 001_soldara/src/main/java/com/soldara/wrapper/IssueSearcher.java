package com.soldara.wrapper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;
import java.util.Set;

/**
 * Runs JQL queries against the issue index and returns issues, ids, keys or counts, so callers do
 * not depend on the host's search API of one version.
 */
public interface IssueSearcher {

    /**
     * The pager picks which page of matches comes back; total counts all matches.
     */
    IssueSearchResults search(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    /**
     * Same as search, with the query given as JQL text; JQL that does not parse fails the search.
     */
    IssueSearchResults search(String jql, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    /**
     * Same as search, with the Lucene query added as a further condition on the results.
     */
    IssueSearchResults search(Query query, ApplicationUser user, PagerFilter pagerFilter,
            org.apache.lucene.search.Query andQuery) throws SearchException;

    List<Issue> searchIssues(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    /**
     * Ignores the user's permissions: every matching issue is returned.
     */
    List<Issue> searchIssuesOverrideSecurity(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    List<Long> searchIssueIds(Query query, ApplicationUser user) throws SearchException;

    List<Long> searchIssueIds(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    /**
     * A Set, so duplicates collapse and no order of the ids is promised.
     */
    Set<Long> searchIssueIdsSet(Query query, ApplicationUser user) throws SearchException;

    /**
     * Like searchIssuesOverrideSecurity, matches are not limited by the user's permissions.
     */
    List<Long> searchIssueIdsOverrideSecurity(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    /**
     * Ids of one page together with the total over all pages.
     */
    IdSearchResults<Long> searchIds(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    /**
     * Results hold the keys of the matching issues.
     */
    IdSearchResults<String> searchKeys(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException;

    long count(Query query, ApplicationUser user) throws SearchException;
}
