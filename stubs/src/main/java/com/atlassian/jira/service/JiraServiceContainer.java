// Stand-in for the Jira host API (com.atlassian.jira.service).
package com.atlassian.jira.service;

/**
 * A scheduled service configured in the host.
 */
public interface JiraServiceContainer
{
    Long getId();

    String getServiceClass();

    String getCronExpression();
}
