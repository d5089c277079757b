package com.soldara.wrapper;

import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.List;

/**
 * One page of issues found by a search, with the total number of matches over all pages.
 */
public class IssueSearchResults {

    public static final IssueSearchResults EMPTY = new IssueSearchResults(Collections.emptyList(), 0);

    private final List<Issue> results;
    private final int total;

    public IssueSearchResults(List<Issue> results, int total) {
        this.results = results;
        this.total = total;
    }

    public List<Issue> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Looks at this page only: a page past the last match is empty even when total is above zero.
     */
    public boolean isEmpty() {
        return results.isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }
}
