package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.zephyrimport.ImportContext;

import java.util.Optional;

/**
 * What the Zephyr import will work on: the Zephyr tests, executions and plans of a project, and
 * the Zephyr and Raven Test issue types.
 */
@RavenComponent
public interface ZephyrImporterService {
    long countTests(ApplicationUser user, String projectKey);

    long countZephyrTests(ApplicationUser user, String projectKey);

    long countTestExecutions(ImportContext importContext);

    long countTestPlans(ImportContext importContext);

    /**
     * Each issue type id is Optional, so callers must cope with that type being absent.
     */
    Optional<String> getTestIssueTypeId();

    /**
     * The ids of the Test issue types, comma separated, for a JQL "issuetype in (...)" clause.
     */
    Optional<String> getTestIssueTypes();

    /**
     * The Raven and Zephyr Test issue types are looked up apart from getTestIssueTypeId().
     */
    Optional<String> getXrayTestIssueTypeId();

    Optional<String> getZephyrTestIssueTypeId();

    /**
     * Whether the project can take part in an import (the project page lists only such projects).
     */
    boolean isImportable(Project project);

    /**
     * Whether the project holds any Zephyr data to import.
     */
    boolean hasZephyrData(Project project);
}
