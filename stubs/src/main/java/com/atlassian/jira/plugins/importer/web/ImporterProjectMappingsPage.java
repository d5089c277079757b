// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The page where the external projects are matched with the host's projects.
 */
public class ImporterProjectMappingsPage
{
    public static class Helper
    {
        private final ProjectService projectService;
        private final ApplicationUser user;

        public Helper(ProjectService projectService, ApplicationUser user)
        {
            this.projectService = projectService;
            this.user = user;
        }

        public Set<String> getExistingProjectKeys()
        {
            Set<String> keys = new HashSet<>();
            List<Project> projects = projectService.getAllProjects(user).get();
            if (projects != null)
            {
                for (Project project : projects)
                {
                    keys.add(project.getKey());
                }
            }
            return keys;
        }
    }
}
