// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.velocity;

/**
 * Gives the request context of the current thread.
 */
public interface VelocityRequestContextFactory {
    VelocityRequestContext getJiraVelocityRequestContext();
}
