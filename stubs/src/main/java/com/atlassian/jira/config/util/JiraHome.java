// Stand-in for the Jira host API (com.atlassian.jira.config.util).
package com.atlassian.jira.config.util;

import java.io.File;

/**
 * The host's home directory.
 */
public interface JiraHome
{
    File getHome();

    String getHomePath();

    File getImportAttachmentsDirectory();
}
