package com.soldara.raven.service.impl;

import com.atlassian.jira.project.Project;

import java.util.Optional;

/**
 * The project a report query is narrowed to, if any.
 */
public class ProjectParam {
    private final Project project;

    /**
     * A null project is allowed and means the query is not narrowed to any project.
     */
    public ProjectParam(Project project) {
        this.project = project;
    }

    public Optional<Project> getProject() {
        // Empty exactly when the param was built with a null project.
        return Optional.ofNullable(project);
    }

    /**
     * The project key, or null when no project is set.
     */
    public String getKey() {
        return project == null ? null : project.getKey();
    }
}
