// Stand-in for the Jira host API (com.atlassian.jira.imports.project.mapper).
package com.atlassian.jira.imports.project.mapper;

/**
 * Maps user keys of the backup to user keys of this system.
 */
public interface UserMapper
{
    String getMappedUserKey(String oldUserKey);
}
