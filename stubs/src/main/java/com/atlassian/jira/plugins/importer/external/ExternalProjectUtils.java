// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external).
package com.atlassian.jira.plugins.importer.external;

import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

/**
 * Finds the host project an external project is imported into.
 */
public final class ExternalProjectUtils
{
    private ExternalProjectUtils()
    {
    }

    public static Project getProject(ProjectManager projectManager, ExternalProject externalProject)
    {
        return externalProject.getKey() == null ? null : projectManager.getProjectObjByKey(externalProject.getKey());
    }
}
