package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testrepository.FolderBean;
import java.util.List;

/**
 * Permission checks of the test repository.
 */
@RavenComponent
public interface TestRepositoryPermissionHelper {
    boolean canAccessFolderById(long folderId);

    boolean canAccessFolder(FolderBean folderBean);

    boolean canAccessIssue(Issue issue);

    boolean canAccessKey(String key);

    boolean canEditKey(String key);

    boolean canEditById(long id);

    boolean canManageFolderById(long id);

    boolean canEditFolder(FolderBean folderBean);

    boolean canDeleteFolder(FolderBean folderBean);

    boolean canAccessAllIssues(Long rootEntityId, List<Issue> issues);

    boolean canAccessAllFolderIssues(long folderId, List<Issue> issues);

    boolean canAdministerKey(String key);

    /**
     * Whether the key names a project in which the user may move issues on the test repository.
     */
    boolean canMoveIssuesByKey(String projectKey);

    /**
     * Whether the key names an existing project.
     */
    boolean isProjectKeyValid(String projectKey);

    /**
     * Whether the test repository is on and the key names an existing project.
     */
    boolean isRepositoryEnabled(String projectKey);
}
