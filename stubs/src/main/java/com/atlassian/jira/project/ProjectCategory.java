// Stand-in for the Jira host API (com.atlassian.jira.project).
package com.atlassian.jira.project;

/**
 * A category of projects.
 */
public interface ProjectCategory {
    Long getId();

    String getName();
}
