// Stand-in for the Jira host API (com.atlassian.jira.issue.status.category).
package com.atlassian.jira.issue.status.category;

/**
 * The category of a status (to do, in progress, done).
 */
public interface StatusCategory {

    String getKey();

    String getColorName();
}
