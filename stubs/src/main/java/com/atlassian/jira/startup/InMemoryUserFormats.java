// Stand-in for the Jira host's user formats (com.atlassian.jira.plugin.userformat.UserFormats).
package com.atlassian.jira.startup;

import com.atlassian.jira.plugin.userformat.UserFormats;

/**
 * The user formats of the host; the plug-in calls none of their members, it hands them to its views.
 */
public class InMemoryUserFormats implements UserFormats {
}
