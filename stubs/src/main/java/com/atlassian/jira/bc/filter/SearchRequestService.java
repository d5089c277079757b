// Stand-in for the Jira host API (com.atlassian.jira.bc.filter).
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

/**
 * Reads and saves filters.
 */
public interface SearchRequestService
{
    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);

    SearchRequest createFilter(JiraServiceContext serviceContext, SearchRequest request);
}
