// Stand-in for the Jira host's user format manager (com.atlassian.jira.plugin.profile.UserFormatManager).
package com.atlassian.jira.startup;

import com.atlassian.jira.plugin.profile.UserFormatManager;

/**
 * Formats users for display; the plug-in calls none of its members, it hands it to its views.
 */
public class InMemoryUserFormatManager implements UserFormatManager {
}
