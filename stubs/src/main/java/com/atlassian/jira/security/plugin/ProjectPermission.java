// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.plugin;

/**
 * A project permission with its key.
 */
public interface ProjectPermission {
    String getKey();

    ProjectPermissionKey getProjectPermissionKey();
}
