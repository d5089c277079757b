// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.context;

/**
 * The projects and issue types a clause applies to.
 */
public interface ClauseContext {
}
