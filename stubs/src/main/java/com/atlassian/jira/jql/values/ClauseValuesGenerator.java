// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.values;

/**
 * Suggests values of a clause.
 */
public interface ClauseValuesGenerator {
}
