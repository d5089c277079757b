package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.List;

/**
 * Keeps the set of projects mapped for requirements.
 */
@RavenComponent
public interface RequirementProjectMappingManager
{
    List<Project> getMappedProjects();
    boolean isMappedProject(Project project);
    /**
     * Checks by project key instead of a Project object.
     */
    boolean isMappedProjectKey(String project);
    /**
     * Adds projects by key.
     */
    void addProjectKeys(List<String> projects);
    void addProjects(List<Project> projects);
    void removeProjectKeys(List<String> projects);
    /**
     * Replaces the mapped projects with the ids of the given JSON array (numbers or strings).
     *
     * @return true when the stored mapping changed, false when it is unchanged or the text is not a valid id list
     */
    boolean saveRequirementProjectIds(String projectIdsJson);
}
