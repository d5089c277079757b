// Stand-in for the Jira host API (com.atlassian.jira.permission).
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

/**
 * Finds permission schemes.
 */
public interface PermissionSchemeManager {
    Scheme getSchemeFor(Project project);
}
