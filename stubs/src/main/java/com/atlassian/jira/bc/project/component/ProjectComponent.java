// Stand-in for the Jira host API (com.atlassian.jira.bc.project.component).
package com.atlassian.jira.bc.project.component;

/**
 * A component of a project.
 */
public interface ProjectComponent
{
    Long getId();

    String getName();

    String getDescription();

    String getLead();

    long getAssigneeType();

    Long getProjectId();
}
