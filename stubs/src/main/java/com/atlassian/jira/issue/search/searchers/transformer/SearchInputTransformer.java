// Stand-in for the Jira host API (com.atlassian.jira.issue.search.searchers.transformer).
package com.atlassian.jira.issue.search.searchers.transformer;

/**
 * Turns searcher input into JQL and back.
 */
public interface SearchInputTransformer {
}
