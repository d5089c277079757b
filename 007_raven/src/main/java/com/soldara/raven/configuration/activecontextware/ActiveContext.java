package com.soldara.raven.configuration.activecontextware;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.Objects;

/**
 * The scope a setting is read or written in: the global settings, or those of one project.
 */
public final class ActiveContext
{
    /**
     * The scopes of settings.
     */
    public enum ConfigurationScope
    {
        GLOBAL,
        PROJECT
    }

    /**
     * The one global context. global(), globalContext() and current() all return this instance.
     * Project contexts are new objects on each call, so compare contexts with equals, not ==.
     */
    private static final ActiveContext GLOBAL = new ActiveContext(ConfigurationScope.GLOBAL, null);

    private final ConfigurationScope scope;

    private final Long projectId;

    private ActiveContext(ConfigurationScope scope, Long projectId)
    {
        this.scope = scope;
        this.projectId = projectId;
    }

    public static ActiveContext global()
    {
        return GLOBAL;
    }

    public static ActiveContext globalContext()
    {
        return GLOBAL;
    }

    /**
     * The context of settings that apply everywhere.
     */
    public static ActiveContext current()
    {
        return GLOBAL;
    }

    /**
     * Creates a new instance every time. Two contexts of the same project are equal and hash
     * alike, but they are not the same object.
     */
    public static ActiveContext project(long projectId)
    {
        return new ActiveContext(ConfigurationScope.PROJECT, projectId);
    }

    public static ActiveContext projectContext(long projectId)
    {
        return project(projectId);
    }

    /**
     * The project must not be null. Only its id is kept, not the project object.
     */
    public static ActiveContext forProject(Project project)
    {
        return project(project.getId());
    }

    /**
     * The context of the issue's project, so the issue must have a project.
     */
    public static ActiveContext forIssue(Issue issue)
    {
        return project(issue.getProjectObject().getId());
    }

    public ConfigurationScope getScope()
    {
        return scope;
    }

    /**
     * The project's id, null in the global context.
     */
    public Long getProjectId()
    {
        return projectId;
    }

    public boolean isGlobal()
    {
        return scope == ConfigurationScope.GLOBAL;
    }

    public boolean isProject()
    {
        return scope == ConfigurationScope.PROJECT;
    }

    @Override
    public boolean equals(Object o)
    {
        // Scope and project id both decide equality, so the global context (id null) never equals
        // a project context.
        return o instanceof ActiveContext && ((ActiveContext) o).scope == scope
                && Objects.equals(((ActiveContext) o).projectId, projectId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(scope, projectId);
    }
}
