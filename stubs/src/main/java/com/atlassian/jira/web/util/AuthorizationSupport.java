// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.util;

import com.atlassian.jira.permission.GlobalPermissionKey;

/**
 * Checks permissions of the current user.
 */
public interface AuthorizationSupport {
    boolean hasGlobalPermission(GlobalPermissionKey globalPermissionKey);
}
