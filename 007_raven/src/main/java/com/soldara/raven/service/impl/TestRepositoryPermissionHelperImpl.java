/*
 * Answers permission questions about test repository folders, issues and keys. An owner id or key
 * is first looked up as a project. When no project matches, it is read as an issue, and a missing
 * issue is logged and denied. Project owners are checked against folder-level permissions and
 * issue owners against issue-level ones. Several checks also grant access to the folder's creator
 * when the matching own-folder or own-issue permission holds.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionHelper;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRepositoryPermissionHelperImpl implements TestRepositoryPermissionHelper {

	private static final Logger logger = LoggerFactory.getLogger(TestRepositoryPermissionHelperImpl.class);

	private final TestRepositoryPermissionService permissionService;

	private final IssueManager issueManager;

	private final ProjectManager projectManager;

	private final TestRepositoryManager testRepositoryManager;

	private final RavenConfigurationService configurationService;

	public TestRepositoryPermissionHelperImpl(TestRepositoryPermissionService permissionService,
									   IssueManager issueManager,
									   ProjectManager projectManager,
									   TestRepositoryManager testRepositoryManager,
									   RavenConfigurationService configurationService) {
		this.permissionService = permissionService;
		this.issueManager = issueManager;
		this.projectManager = projectManager;
		this.testRepositoryManager = testRepositoryManager;
		this.configurationService = configurationService;
	}

	/**
	 * A folder id with no folder is logged and denied without consulting any permission.
	 */
	@Override
	public boolean canAccessFolderById(long folderId) {
		final Optional<FolderBean> optFolder = testRepositoryManager.findFolderById(folderId);
		if (!optFolder.isPresent()) {
			logger.error("Checked permission for non existing folder {}", folderId);
			return false;
		}
		return canAccessFolder(optFolder.get());
	}

	/**
	 * The folder's entity id names its owner. A project id needs browse permission; otherwise the
	 * id is read as an issue id, and issue access decides.
	 */
	@Override
	public boolean canAccessFolder(FolderBean folderBean) {
		final Optional<Project> optionalProject = findProjectById(folderBean.getEntityId());
		if (optionalProject.isPresent()) {
			return permissionService.canBrowseProject(optionalProject.get());
		} else {
			MutableIssue issue = issueManager.getIssueObject(folderBean.getEntityId());
			if (issue == null) {
				logger.error("Checked permission for invalid id {}", folderBean.getEntityId());
				return false;
			}
			return permissionService.hasIssueAccess(issue);
		}
	}

	@Override
	public boolean canAccessIssue(Issue issue) {
		return permissionService.hasIssueAccess(issue);
	}

	/**
	 * The key is tried as a project key first, then as an issue key. A key matching neither is
	 * logged and denied.
	 */
	@Override
	public boolean canAccessKey(String key) {
		final Optional<Project> optionalProject = findProjectByKey(key);
		if (optionalProject.isPresent()) {
			return permissionService.canBrowseProject(optionalProject.get());
		} else {
			MutableIssue issue = issueManager.getIssueObject(key);
			if (issue == null) {
				logger.error("Checked permission for invalid key {}", key);
				return false;
			}
			return permissionService.hasIssueAccess(issue);
		}
	}

	/**
	 * Editing under a project needs the folder-management permission; under an issue, it needs the
	 * issue-management permission.
	 */
	@Override
	public boolean canEditKey(String key) {
		final Optional<Project> optionalProject = findProjectByKey(key);
		if (optionalProject.isPresent()) {
			return permissionService.canManageFolders(optionalProject.get());
		} else {
			MutableIssue issue = issueManager.getIssueObject(key);
			if (issue == null) {
				logger.error("Checked permission for invalid key {}", key);
				return false;
			}
			return permissionService.canManageIssue(issue);
		}
	}

	/**
	 * Applies the same rules as canEditKey, with the owner looked up by id instead of key.
	 */
	@Override
	public boolean canEditById(long id) {
		final Optional<Project> optionalProject = findProjectById(id);
		if (optionalProject.isPresent()) {
			return permissionService.canManageFolders(optionalProject.get());
		} else {
			final MutableIssue issue = issueManager.getIssueObject(id);
			if (issue == null) {
				logger.error("Checked permission for invalid key {}", id);
				return false;
			}
			return permissionService.canManageIssue(issue);
		}
	}

	@Override
	public boolean canManageFolderById(long id) {
		final Optional<FolderBean> optFolder = testRepositoryManager.findFolderById(id);
		if (!optFolder.isPresent()) {
			logger.error("Checked permission for non existing folder {}", id);
			return false;
		}
		return canManageFolder(optFolder.get());
	}

	/**
	 * && binds tighter than ||, so full folder management grants access on its own. The own-folder
	 * permission grants it only when the folder's user key matches the logged-in user's. The issue
	 * branch follows the same pattern with issue permissions.
	 */
	private boolean canManageFolder(FolderBean folderBean) {
		final Optional<Project> optionalProject = findProjectById(folderBean.getEntityId());
		if (optionalProject.isPresent()) {
			return permissionService.canManageFolders(optionalProject.get()) ||
							permissionService.canMoveEditOwnFolders(optionalProject.get()) && isOwnedByLoggedInUser(folderBean);
		} else {
			MutableIssue issue = issueManager.getIssueObject(folderBean.getEntityId());
			if (issue == null) {
				logger.error("Checked permission for invalid id {}", folderBean.getEntityId());
				return false;
			}
			return permissionService.canManageIssue(issue) || permissionService.canEditOwnIssue(issue) && isOwnedByLoggedInUser(folderBean);
		}
	}

	/**
	 * As {@link #canEditFolder}, with the folder delete permissions of the project.
	 */
	@Override
	public boolean canDeleteFolder(FolderBean folderBean) {
		// Project folders use the delete-all permission, or delete-own together with ownership. A
		// folder whose entity id matches no project falls back to the edit rules, including their
		// denial for a missing issue.
		final Optional<Project> optionalProject = findProjectById(folderBean.getEntityId());
		if (!optionalProject.isPresent()) {
			return canEditFolder(folderBean);
		}
		return permissionService.canDeleteAllFolders(optionalProject.get()) ||
				permissionService.canDeleteOwnFolders(optionalProject.get()) && isOwnedByLoggedInUser(folderBean);
	}

	/**
	 * Unlike canManageFolder, the project branch checks the move-edit-all permission rather than
	 * folder management, and the issue branch checks issue edit rather than issue management.
	 */
	@Override
	public boolean canEditFolder(FolderBean folderBean) {
		final Optional<Project> optionalProject = findProjectById(folderBean.getEntityId());
		if (optionalProject.isPresent()) {
			return permissionService.canMoveEditAllFolders(optionalProject.get()) ||
					permissionService.canMoveEditOwnFolders(optionalProject.get()) && isOwnedByLoggedInUser(folderBean);
		} else {
			MutableIssue issue = issueManager.getIssueObject(folderBean.getEntityId());
			if (issue == null) {
				logger.error("Checked permission for invalid id {}", folderBean.getEntityId());
				return false;
			}
			return permissionService.canEditIssue(issue) || permissionService.canEditOwnIssue(issue) && isOwnedByLoggedInUser(folderBean);
		}
	}

	/**
	 * Under a project, every issue must be accessible. The reduce calls hasIssueAccess for each
	 * issue, and an empty list yields false. Under an issue owner, the list is ignored and
	 * management of that owner issue decides.
	 */
	@Override
	public boolean canAccessAllIssues(Long rootEntityId, List<Issue> issues) {
		final Optional<Project> optionalProject = findProjectById(rootEntityId);
		if (optionalProject.isPresent()) {
			return issues.stream()
					.map(permissionService::hasIssueAccess)
					.reduce((a, b) -> (a && b))
					.orElse(false);
		} else {
			MutableIssue issue = issueManager.getIssueObject(rootEntityId);
			if (issue == null) {
				logger.error("Checked permission for invalid id {}", rootEntityId);
				return false;
			}
			return permissionService.canManageIssue(issue);
		}
	}

	/**
	 * Resolves the folder first, then applies the rules of canAccessAllIssues to the folder's
	 * owner.
	 */
	@Override
	public boolean canAccessAllFolderIssues(long folderId, List<Issue> issues) {
		final Optional<FolderBean> optFolder = testRepositoryManager.findFolderById(folderId);
		if (!optFolder.isPresent()) {
			logger.error("Checked permission for non existing folder {}", folderId);
			return false;
		}
		final Optional<Project> optionalProject = findProjectById(optFolder.get().getEntityId());
		if (optionalProject.isPresent()) {
			return issues.stream()
					.map(permissionService::hasIssueAccess)
					.reduce((a, b) -> (a && b))
					.orElse(false);
		} else {
			MutableIssue issue = issueManager.getIssueObject(optFolder.get().getEntityId());
			if (issue == null) {
				logger.error("Checked permission for invalid id {}", optFolder.get().getEntityId());
				return false;
			}
			return permissionService.canManageIssue(issue);
		}
	}

	/**
	 * Applies the same rules as canEditKey.
	 */
	@Override
	public boolean canAdministerKey(String key) {
		final Optional<Project> optionalProject = findProjectByKey(key);
		if (optionalProject.isPresent()) {
			return permissionService.canManageFolders(optionalProject.get());
		} else {
			MutableIssue issue = issueManager.getIssueObject(key);
			if (issue == null) {
				logger.error("Checked permission for invalid key {}", key);
				return false;
			}
			return permissionService.canManageIssue(issue);
		}
	}

	/**
	 * A key matching no project gives false; issue keys are not considered here.
	 */
	@Override
	public boolean canMoveIssuesByKey(String projectKey) {
		return findProjectByKey(projectKey).map(permissionService::canMoveIssues).orElse(false);
	}

	/**
	 * Blank or null keys are rejected before any project lookup.
	 */
	@Override
	public boolean isProjectKeyValid(String projectKey) {
		return StringUtils.isNotBlank(projectKey) && findProjectByKey(projectKey).isPresent();
	}

	/**
	 * Requires the global repository switch and a valid project key. The switch is read first, so
	 * no project lookup happens when it is off.
	 */
	@Override
	public boolean isRepositoryEnabled(String projectKey) {
		return configurationService.isTestRepositoryEnabled() && isProjectKeyValid(projectKey);
	}

	/**
	 * StringUtils.equals compares the two keys null-safely.
	 */
	private boolean isOwnedByLoggedInUser(FolderBean folderBean) {
		return StringUtils.equals(folderBean.getUserKey(), UserUtil.getLoggedInUser().getKey());
	}

	/**
	 * Wraps the manager's null for an unknown project key in an Optional, so callers branch on
	 * isPresent.
	 */
	private Optional<Project> findProjectByKey(String key) {
		return Optional.ofNullable(projectManager.getProjectObjByKey(key));
	}

	private Optional<Project> findProjectById(long id) {
		return Optional.ofNullable(projectManager.getProjectObj(id));
	}

}
