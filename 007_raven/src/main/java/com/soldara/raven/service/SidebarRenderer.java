package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

/**
 * Renders the project sidebar.
 */
@RavenComponent
public interface SidebarRenderer {
    /**
     * The sidebar comes back as a String; selectedItemId names the entry shown as selected.
     */
    String renderSidebar(String selectedItemId, Project project);
}
