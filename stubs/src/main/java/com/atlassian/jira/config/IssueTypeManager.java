// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

/**
 * Reads and creates the issue types.
 */
public interface IssueTypeManager
{
    IssueType getIssueType(String id);

    Collection<IssueType> getIssueTypes();

    IssueType createIssueType(String name, String description, Long avatarId);

    IssueType createSubTaskIssueType(String name, String description, Long avatarId);
}
