// Stand-in for the Jira host API (com.atlassian.jira.issue.search.searchers.information).
package com.atlassian.jira.issue.search.searchers.information;

/**
 * Describes a searcher: its id, name key and field.
 */
public interface SearcherInformation<T> {

    String getId();

    String getNameKey();

    T getField();
}
