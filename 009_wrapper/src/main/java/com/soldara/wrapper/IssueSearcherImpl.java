package com.soldara.wrapper;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs the searches through the host's search service; ids and keys are read from the issues
 * found.
 */
public class IssueSearcherImpl implements IssueSearcher {

    private final SearchService searchService;
    private final SearchProvider searchProvider;

    public IssueSearcherImpl(SearchService searchService, SearchProvider searchProvider) {
        this.searchService = searchService;
        this.searchProvider = searchProvider;
    }

    @Override
    public IssueSearchResults search(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        // Results are limited to issues the user may browse. The total counts every match, not
        // only the page.
        SearchResults results = searchService.search(user, query, pagerFilter);
        return new IssueSearchResults(results.getIssues(), results.getTotal());
    }

    @Override
    public IssueSearchResults search(String jql, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (!parseResult.isValid()) {
            // Invalid JQL throws before any search runs, and all the parse errors are joined into
            // the message.
            throw new SearchException("Invalid JQL '" + jql + "': "
                    + String.join(", ", parseResult.getErrors().getErrorMessages()));
        }
        return search(parseResult.getQuery(), user, pagerFilter);
    }

    @Override
    public IssueSearchResults search(Query query, ApplicationUser user, PagerFilter pagerFilter,
            org.apache.lucene.search.Query andQuery) throws SearchException {
        // This goes through the provider rather than the service so that the extra Lucene query is
        // ANDed with the JQL query.
        SearchResults results = searchProvider.search(query, user, pagerFilter, andQuery);
        return new IssueSearchResults(results.getIssues(), results.getTotal());
    }

    @Override
    public List<Issue> searchIssues(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        return searchService.search(user, query, pagerFilter).getIssues();
    }

    @Override
    public List<Issue> searchIssuesOverrideSecurity(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        // This ignores the user's permissions and issue security, so it can return issues the user
        // may not see.
        return searchService.searchOverrideSecurity(user, query, pagerFilter).getIssues();
    }

    @Override
    public List<Long> searchIssueIds(Query query, ApplicationUser user) throws SearchException {
        // The unlimited pager loads every matching issue, however many there are.
        return searchIssueIds(query, user, PagerFilter.getUnlimitedFilter());
    }

    @Override
    public List<Long> searchIssueIds(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        return ids(searchIssues(query, user, pagerFilter));
    }

    @Override
    public Set<Long> searchIssueIdsSet(Query query, ApplicationUser user) throws SearchException {
        // LinkedHashSet keeps the search order and drops any repeated id.
        return new LinkedHashSet<>(searchIssueIds(query, user));
    }

    @Override
    public List<Long> searchIssueIdsOverrideSecurity(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        return ids(searchIssuesOverrideSecurity(query, user, pagerFilter));
    }

    @Override
    public IdSearchResults<Long> searchIds(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        SearchResults results = searchService.search(user, query, pagerFilter);
        // The ids come from the current page only, while the total counts every match.
        return new IdSearchResults<>(ids(results.getIssues()), results.getTotal());
    }

    @Override
    public IdSearchResults<String> searchKeys(Query query, ApplicationUser user, PagerFilter pagerFilter) throws SearchException {
        SearchResults results = searchService.search(user, query, pagerFilter);
        // The keys come from the current page only, while the total counts every match.
        List<String> keys = results.getIssues().stream().map(Issue::getKey).collect(Collectors.toList());
        return new IdSearchResults<>(keys, results.getTotal());
    }

    @Override
    public long count(Query query, ApplicationUser user) throws SearchException {
        // This counts matches without loading the issues.
        return searchService.searchCount(user, query);
    }

    private static List<Long> ids(List<Issue> issues) {
        return issues.stream().map(Issue::getId).collect(Collectors.toList());
    }
}
