package com.soldara.raven.csvimport.web.components;

import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;

import java.util.Objects;
import java.util.function.Function;

/**
 * One project offered by the project picker of the import wizards, written as JSON.
 */
public class ProjectModel {
    private final Long id;
    private final String name;
    private final String key;

    public ProjectModel(Long id, String name, String key) {
        this.id = id;
        this.name = name;
        this.key = key;
    }

    /**
     * A project that does not exist yet has no id.
     */
    public static Function<ExternalProject, ProjectModel> fromExternalProject() {
        // Name and key come from the external project as they are.
        return project -> new ProjectModel(null, project.getName(), project.getKey());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // Projects without ids, as built by fromExternalProject, are equal when their names and
        // keys are.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectModel that = (ProjectModel) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return Objects.hash(id, name, key);
    }
}
