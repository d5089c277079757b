package com.soldara.raven.hpqcimport.mapper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.hpqcimport.connector.ImportResponse;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Map;

/**
 * Interface used to create test in multiple modes
 *
 */
@RavenComponent
public interface QCTestMapping
{
    /**
     * This method creates the new Testing issue based on HPQC info
     *
     * @param testObject The HPQC test
     * @param project    The project
     * @param type       The issue type
     * @param user       The user
     * @return The ImportResponse object corresponding the created issue
     */
    ImportResponse<Issue> createTestIssue(HPQCTestObject testObject, Project project, String type, ApplicationUser user);

    /**
     * Like createTestIssue, but places the created issue in a folder; folderIssueTypes is keyed by
     * Long folder ids with Integer values, and progress tracks the work done.
     */
    ImportResponse<Issue> createTestIssueInFolder(HPQCTestObject testObject, Project project, String type, Map<Long, Integer> folderIssueTypes, ApplicationUser user, ProgressState progress);
}
