package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

/**
 * Test repository permissions of projects and users.
 */
@RavenComponent
public interface TestRepositoryPermissionService {
    boolean canManageFolders(Project project);

    boolean canManageIssue(Issue issue);

    boolean canCreateFolders(Project project);

    /**
     * Checks the given user, not the one the plain form uses.
     */
    boolean canCreateFoldersAs(Project project, ApplicationUser user);

    boolean canMoveIssue(Issue issue);

    boolean canMoveEditAllFolders(Project project);

    boolean canEditIssue(Issue issue);

    boolean canMoveEditOwnFolders(Project project);

    boolean canEditOwnIssue(Issue issue);

    boolean canDeleteAllFolders(Project project);

    boolean canDeleteIssue(Issue issue);

    /**
     * The Own forms cover the user's own folders; the All forms cover every folder.
     */
    boolean canDeleteOwnFolders(Project project);

    boolean canDeleteOwnIssue(Issue issue);

    boolean canMoveIssues(Project project);

    /**
     * Checks the given user.
     */
    boolean canMoveIssuesAs(Project project, ApplicationUser user);

    boolean canTransitionIssue(Issue issue);

    boolean canBrowseProject(Project project);

    boolean canMoveIssueForUser(Issue issue);

    boolean hasIssueAccess(Issue issue);
}
