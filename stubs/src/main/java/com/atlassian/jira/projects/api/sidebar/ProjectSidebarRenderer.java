// Stand-in for the Jira host API (com.atlassian.jira.projects).
package com.atlassian.jira.projects.api.sidebar;

import com.atlassian.jira.project.Project;

/**
 * Renders the project sidebar.
 */
public interface ProjectSidebarRenderer {
    String render(Project project, String selectedItemId);
}
