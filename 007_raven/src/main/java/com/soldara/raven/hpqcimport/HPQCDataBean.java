/*
 * Gives the importer framework a data source for the HPQC import, bound to an HPQCConfigBean
 * through the superclass constructor. Every query returns an empty result: no users, projects,
 * versions, components, links or issues, a total of zero, and empty strings for the issue key
 * pattern and the unused-users group. The framework's generic import path therefore has nothing to
 * create from this bean.
 */
package com.soldara.raven.hpqcimport;

import com.atlassian.jira.plugins.importer.external.beans.ExternalComponent;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalLink;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.external.beans.ExternalUser;
import com.atlassian.jira.plugins.importer.external.beans.ExternalVersion;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

public class HPQCDataBean extends AbstractDataBean<HPQCConfigBean> {

    /**
     * Protected, but the controller in the same package builds it through HPQCDataBean::new from
     * the config bean kept in the session.
     */
    protected HPQCDataBean(HPQCConfigBean config) {
        super(config);
    }

    @Override
    public Set<ExternalUser> getRequiredUsers(Collection<ExternalProject> collection, ImportLogger importLogger) {
        return Collections.emptySet();
    }

    @Override
    public Set<ExternalUser> getAllUsers(ImportLogger importLogger) {
        return Collections.emptySet();
    }

    @Override
    public Set<ExternalProject> getAllProjects(ImportLogger importLogger) {
        return Collections.emptySet();
    }

    @Override
    public Collection<ExternalVersion> getVersions(ExternalProject externalProject, ImportLogger importLogger) {
        return Collections.emptySet();
    }

    @Override
    public Collection<ExternalComponent> getComponents(ExternalProject externalProject, ImportLogger importLogger) {
        return Collections.emptySet();
    }

    @Override
    public Iterator<ExternalIssue> getIssuesIterator(ExternalProject externalProject, ImportLogger importLogger) {
        // The iterator of an empty immutable set reports no next element at once, so no issue ever
        // reaches the framework.
        return ImmutableSet.<ExternalIssue>of().iterator();
    }

    @Override
    public void cleanUp() {

    }

    @Nullable
    @Override
    public String getIssueKeyRegex() {
        // Marked nullable but returns an empty string, so callers get a non-null value.
        return "";
    }

    @Override
    public Collection<ExternalLink> getLinks(ImportLogger importLogger) {
        return Collections.emptySet();
    }

    @Override
    public long getTotalIssues(Set<ExternalProject> collection, ImportLogger importLogger) {
        // Zero matches the empty issue iterator, whatever projects are passed in.
        return 0;
    }

    @Override
    public String getUnusedUsersGroup() {
        return "";
    }
}
