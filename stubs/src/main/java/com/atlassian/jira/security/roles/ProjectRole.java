// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.roles;

/**
 * A project role.
 */
public interface ProjectRole {
    Long getId();

    String getName();

    String getDescription();
}
