// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.velocity;

/**
 * The current request as seen by templates.
 */
public interface VelocityRequestContext {
    String getRequestParameter(String name);

    VelocityRequestSession getSession();
}
