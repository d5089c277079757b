// Stand-in for the Jira host API (com.atlassian.jira.issue.search.searchers.renderer).
package com.atlassian.jira.issue.search.searchers.renderer;

/**
 * Renders a searcher on the search screen.
 */
public interface SearchRenderer {
}
