// Stand-in for the Jira host API (com.atlassian.jira.issue.statistics).
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.SearchRequest;

/**
 * Groups issues by a field's value for statistics.
 */
public interface StatisticsMapper<T> extends LuceneFieldSorter<T> {

    boolean isValidValue(T value);

    boolean isFieldAlwaysPartOfAnIssue();

    SearchRequest getSearchUrlSuffix(T value, SearchRequest searchRequest);
}
