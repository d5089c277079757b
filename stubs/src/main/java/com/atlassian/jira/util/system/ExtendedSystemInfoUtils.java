// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.system;

/**
 * Gives access to the system information.
 */
public interface ExtendedSystemInfoUtils {
    SystemInfoUtils getSystemInfoUtils();
}
