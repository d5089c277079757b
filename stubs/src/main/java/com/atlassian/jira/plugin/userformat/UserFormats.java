// Stand-in for the Jira host API (com.atlassian.jira.plugin.userformat).
package com.atlassian.jira.plugin.userformat;

/**
 * Gives the user formats of the host.
 */
public interface UserFormats
{
}
