package com.soldara.raven.dao;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.Set;

/**
 * Reads the test environments used by test executions.
 */
@RavenComponent
public interface EnvironmentDAO {

    /**
     * How many test executions use the environment name.
     */
    int countEnvironmentUsages(String environmentName);

    /**
     * The environment names used in the given projects.
     */
    Set<String> getEnvironmentsForProjects(Set<Project> projects);

    Set<String> getAllEnvironments();
}
