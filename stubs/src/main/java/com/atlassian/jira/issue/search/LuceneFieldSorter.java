// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

import java.util.Comparator;

/**
 * Sorts issues by a field stored in the index.
 */
public interface LuceneFieldSorter<T> {

    String getDocumentConstant();

    T getValueFromLuceneField(String documentValue);

    Comparator<T> getComparator();
}
