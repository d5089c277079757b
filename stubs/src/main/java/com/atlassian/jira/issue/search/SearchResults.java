// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/**
 * One page of issues found by a search and the total number of matches.
 */
public class SearchResults
{
    private final List<Issue> issues;
    private final int total;

    public SearchResults(List<Issue> issues, int total)
    {
        this.issues = issues;
        this.total = total;
    }

    public List<Issue> getIssues()
    {
        return issues;
    }

    public int getTotal()
    {
        return total;
    }
}
