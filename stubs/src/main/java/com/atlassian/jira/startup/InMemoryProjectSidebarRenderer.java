// Stand-in for the Jira host: the project sidebar of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.projects.api.sidebar.ProjectSidebarRenderer;

/**
 * Renders a project's sidebar as plain HTML: the project's name and key, with the selected item named (the
 * stand-in host has no sidebar web items of its own).
 */
public class InMemoryProjectSidebarRenderer implements ProjectSidebarRenderer {

    @Override
    public String render(Project project, String selectedItemId) {
        if (project == null) {
            return "";
        }
        return "<div class=\"aui-sidebar project-sidebar\" data-project-key=\"" + escape(project.getKey())
                + "\" data-selected-item=\"" + escape(selectedItemId == null ? "" : selectedItemId) + "\">"
                + "<h1 class=\"project-name\">" + escape(project.getName()) + "</h1></div>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
