// Stand-in for the Jira host API (com.atlassian.jira.imports.project.core).
package com.atlassian.jira.imports.project.core;

import com.atlassian.jira.external.beans.ExternalProject;
import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldConfiguration;

import java.util.Collection;

/**
 * The project read from a backup file.
 */
public interface BackupProject
{
    ExternalProject getProject();

    Collection<ExternalCustomFieldConfiguration> getCustomFields();

    boolean containsIssue(String id);
}
