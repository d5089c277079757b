// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user.util;

/**
 * The key and name of a user.
 */
public interface UserIdentity {
    String getKey();

    String getUsername();
}
