// Stand-in for the Jira host API (com.atlassian.jira.permission).
package com.atlassian.jira.permission;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;

/**
 * A permission granted by a scheme.
 */
public interface PermissionGrant {
    ProjectPermissionKey getPermission();
}
