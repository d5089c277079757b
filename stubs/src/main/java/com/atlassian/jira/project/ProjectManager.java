// Stand-in for the Jira host API (com.atlassian.jira.project).
package com.atlassian.jira.project;

import java.util.List;

/**
 * Finds projects.
 */
public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String projectKey);

    Project getProjectByCurrentKey(String projectKey);

    Project getProjectObjByName(String projectName);

    List<Project> getProjectObjects();

    List<Project> getProjects();

    List<Project> getArchivedProjects();
}
