// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.project.Project;
import java.util.List;

/**
 * Finds the projects that use a screen.
 */
public interface ProjectFieldScreenHelper {

    List<Project> getProjectsForFieldScreen(FieldScreen fieldScreen);
}
