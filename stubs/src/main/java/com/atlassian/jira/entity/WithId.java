// Stand-in for the Jira host API (com.atlassian.jira.entity).
package com.atlassian.jira.entity;

/**
 * An entity with a numeric id.
 */
public interface WithId
{
    Long getId();
}
