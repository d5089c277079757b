// Stand-in for the Jira host API (com.atlassian.jira.imports.project.core).
package com.atlassian.jira.imports.project.core;

/**
 * What the backup file tells about the system it came from.
 */
public interface BackupSystemInformation
{
    String getIssueKeyForId(String issueId);
}
