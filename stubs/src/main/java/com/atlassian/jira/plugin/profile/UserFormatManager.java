// Stand-in for the Jira host API (com.atlassian.jira.plugin.profile).
package com.atlassian.jira.plugin.profile;

/**
 * Formats users for display.
 */
public interface UserFormatManager
{
}
