// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.xsrf;

/**
 * The outcome of an XSRF check.
 */
public interface XsrfCheckResult {
    boolean isValid();
}
