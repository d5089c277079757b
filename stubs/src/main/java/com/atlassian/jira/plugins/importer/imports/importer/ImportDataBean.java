// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.importer).
package com.atlassian.jira.plugins.importer.imports.importer;

import com.atlassian.jira.plugins.importer.external.beans.ExternalAttachment;
import com.atlassian.jira.plugins.importer.external.beans.ExternalComponent;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalLink;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.external.beans.ExternalUser;
import com.atlassian.jira.plugins.importer.external.beans.ExternalVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * The source of the data an importer brings in.
 */
public interface ImportDataBean
{
    Set<ExternalUser> getRequiredUsers(Collection<ExternalProject> projects, ImportLogger importLogger);

    Set<ExternalUser> getAllUsers(ImportLogger importLogger);

    Set<ExternalProject> getAllProjects(ImportLogger importLogger);

    Collection<ExternalVersion> getVersions(ExternalProject externalProject, ImportLogger importLogger);

    Collection<ExternalComponent> getComponents(ExternalProject externalProject, ImportLogger importLogger);

    Iterator<ExternalIssue> getIssuesIterator(ExternalProject externalProject, ImportLogger importLogger);

    Collection<ExternalLink> getLinks(ImportLogger importLogger);

    long getTotalIssues(Set<ExternalProject> selectedProjects, ImportLogger importLogger);

    String getUnusedUsersGroup();

    String getIssueKeyRegex();

    void cleanUp();

    Collection<ExternalAttachment> getAttachmentsForIssue(ExternalIssue externalIssue, ImportLogger importLogger);

    String getReturnLinks();
}
