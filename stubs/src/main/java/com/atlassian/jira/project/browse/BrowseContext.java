// Stand-in for the Jira host API (com.atlassian.jira.project).
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The project and user a project page is shown for.
 */
public interface BrowseContext {
    Project getProject();

    ApplicationUser getUser();
}
