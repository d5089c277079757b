// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Formats e-mail addresses for the viewing user.
 */
public interface EmailFormatter {
    String formatEmail(String email, ApplicationUser currentUser);
}
