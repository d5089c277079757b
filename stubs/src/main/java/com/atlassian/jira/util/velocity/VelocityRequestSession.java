// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.velocity;

/**
 * The session of the current request.
 */
public interface VelocityRequestSession {
    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);
}
