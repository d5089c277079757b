// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

/**
 * Version of the running host.
 */
public interface BuildUtilsInfo {
    String getVersion();

    int[] getVersionNumbers();
}
