// Stand-in for the Jira host API (com.atlassian.jira.issue.status).
package com.atlassian.jira.issue.status;

/**
 * The plain data of a status.
 */
public interface SimpleStatus {

    String getName();
}
