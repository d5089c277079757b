package com.soldara.raven.parameterizedtest.dataset.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;

import java.util.Optional;

/**
 * Finds the issue and project that own the entity of a dataset.
 */
@RavenComponent
public interface DatasetProjectManager {

    /**
     * The issue that holds the dataset: the test, the test plan of a test plan link, the test execution of
     * a test run, or the calling test of a test call.
     */
    Optional<Issue> findIssue(DatasetEntityType entityType, long entityId);

    /** The project of {@link #findIssue}. */
    Optional<Project> findProject(DatasetEntityType entityType, long entityId);
}
