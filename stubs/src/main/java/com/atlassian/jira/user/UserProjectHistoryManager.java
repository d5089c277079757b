// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user;

import com.atlassian.jira.project.Project;

/**
 * The projects a user has viewed lately.
 */
public interface UserProjectHistoryManager {
    Project getCurrentProject(int permission, ApplicationUser user);
}
