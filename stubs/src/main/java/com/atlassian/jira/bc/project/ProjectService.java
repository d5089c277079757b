// Stand-in for the Jira host API (com.atlassian.jira.bc.project).
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * Reads and manages projects on behalf of a user.
 */
public interface ProjectService
{
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);
}
