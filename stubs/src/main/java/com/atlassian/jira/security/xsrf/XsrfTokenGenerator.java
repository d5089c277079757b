// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security.xsrf;

/**
 * Makes XSRF tokens.
 */
public interface XsrfTokenGenerator {
    String generateToken();
}
