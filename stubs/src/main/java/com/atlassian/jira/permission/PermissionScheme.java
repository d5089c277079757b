// Stand-in for the Jira host API (com.atlassian.jira.permission).
package com.atlassian.jira.permission;

import java.util.Collection;

/**
 * A permission scheme with its grants.
 */
public interface PermissionScheme {
    Collection<PermissionGrant> getPermissions();
}
