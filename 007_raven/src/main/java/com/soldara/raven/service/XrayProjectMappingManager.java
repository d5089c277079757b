package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

/**
 * Issue type screen scheme mappings of projects.
 */
@RavenComponent
public interface XrayProjectMappingManager {
    /**
     * Callers must handle the checked IllegalAccessException it declares.
     */
    void configureProject(Project project) throws IllegalAccessException;
}
