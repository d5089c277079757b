// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.system;

/**
 * System information of the instance.
 */
public interface SystemInfoUtils {
    String getDatabaseType();
}
