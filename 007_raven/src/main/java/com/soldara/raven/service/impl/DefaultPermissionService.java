package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.exception.PermissionException2;
import com.soldara.raven.service.PermissionService;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Answers the permission checks from the host's project and global permissions for the logged-in user.
 */
public class DefaultPermissionService implements PermissionService {

    private final PermissionManager permissionManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final JiraAuthenticationContext authenticationContext;
    private final GroupManager groupManager;
    private final RavenConfigurationService configurationService;

    public DefaultPermissionService(final PermissionManager permissionManager,
                                    final GlobalPermissionManager globalPermissionManager,
                                    final JiraAuthenticationContext authenticationContext,
                                    final GroupManager groupManager,
                                    final RavenConfigurationService configurationService) {
        this.permissionManager = permissionManager;
        this.globalPermissionManager = globalPermissionManager;
        this.authenticationContext = authenticationContext;
        this.groupManager = groupManager;
        this.configurationService = configurationService;
    }

    private ApplicationUser user() {
        return authenticationContext.getLoggedInUser();
    }

    private boolean has(ProjectPermissionKey key, Issue issue, ApplicationUser user) {
        // A null issue is refused without asking the permission manager.
        return issue != null && permissionManager.hasPermission(key, issue, user);
    }

    private boolean has(ProjectPermissionKey key, Project project, ApplicationUser user) {
        return project != null && permissionManager.hasPermission(key, project, user);
    }

    @Override
    public boolean canBrowse(Issue issue) {
        return has(ProjectPermissions.BROWSE_PROJECTS, issue, user());
    }

    @Override
    public boolean canEdit(Issue issue) {
        return has(ProjectPermissions.EDIT_ISSUES, issue, user());
    }

    @Override
    public boolean canCreate(Issue issue) {
        // Creating is checked against the issue's project with the create permission, not on the
        // issue itself.
        return issue != null && canCreateIssues(issue.getProjectObject());
    }

    @Override
    public boolean canDelete(Issue issue) {
        return has(ProjectPermissions.DELETE_ISSUES, issue, user());
    }

    @Override
    public boolean canAssign(Issue issue) {
        return has(ProjectPermissions.ASSIGN_ISSUES, issue, user());
    }

    @Override
    public boolean canLink(Issue issue) {
        return has(ProjectPermissions.LINK_ISSUES, issue, user());
    }

    @Override
    public boolean canExecute(Issue testExecution) {
        return canUserExecute(testExecution, user());
    }

    @Override
    public boolean canExecute(Issue testExecution, Issue test) {
        return canExecute(testExecution) && isTestStatusAllowed(test);
    }

    @Override
    public boolean canUserExecute(Issue testExecution, ApplicationUser user) {
        // Executing needs both browse and edit on the test execution, and its status must not be
        // one configured as disallowed.
        return has(ProjectPermissions.BROWSE_PROJECTS, testExecution, user)
                && has(ProjectPermissions.EDIT_ISSUES, testExecution, user)
                && !isStatusIn(testExecution, configurationService.getDisallowedExecutionStatuses());
    }

    @Override
    public boolean isTestStatusAllowed(Issue test) {
        // A null test is not allowed.
        return test != null && !isStatusIn(test, configurationService.getDisallowedExecutionTestStatuses());
    }

    private static boolean isStatusIn(Issue issue, Collection<? extends com.atlassian.jira.issue.IssueConstant> statuses) {
        // Statuses are compared by id. When no statuses are configured, none is disallowed.
        return statuses != null && statuses.stream().anyMatch(s -> s.getId().equals(issue.getStatusId()));
    }

    @Override
    public boolean hasBrowsePermission(Issue issue, ApplicationUser user) {
        return has(ProjectPermissions.BROWSE_PROJECTS, issue, user);
    }

    @Override
    public boolean canBrowseProject(Project project) {
        return has(ProjectPermissions.BROWSE_PROJECTS, project, user());
    }

    @Override
    public boolean canEditProject(Project project) {
        return has(ProjectPermissions.EDIT_ISSUES, project, user());
    }

    @Override
    public boolean canCreateIssues(Project project) {
        return canCreateInProject(project, user());
    }

    @Override
    public boolean canAssignIssues(Project project) {
        return has(ProjectPermissions.ASSIGN_ISSUES, project, user());
    }

    @Override
    public boolean canResolveIssues(Project project) {
        return has(ProjectPermissions.RESOLVE_ISSUES, project, user());
    }

    @Override
    public boolean canModifyReporter(Project project) {
        return has(ProjectPermissions.MODIFY_REPORTER, project, user());
    }

    @Override
    public boolean isProjectAdmin(Project project) {
        // A null project is refused, even for a global administrator.
        return project != null && (has(ProjectPermissions.ADMINISTER_PROJECTS, project, user()) || isAdmin());
    }

    @Override
    public boolean hasProjectAccess(Project project, ApplicationUser user) {
        return has(ProjectPermissions.BROWSE_PROJECTS, project, user);
    }

    @Override
    public boolean canCreateInProject(Project project, ApplicationUser user) {
        return has(ProjectPermissions.CREATE_ISSUES, project, user);
    }

    @Override
    public boolean canModifyInProject(Project project, ApplicationUser user) {
        return has(ProjectPermissions.EDIT_ISSUES, project, user);
    }

    @Override
    public boolean isAdmin() {
        return hasAdminPermission(user());
    }

    @Override
    public boolean hasAdminPermission(ApplicationUser user) {
        // An anonymous user is never an administrator. Either the administer or the system
        // administrator permission is enough.
        return user != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
                || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user));
    }

    @Override
    public boolean canManageXrayIssueTypes() {
        final ApplicationUser user = user();
        if (user == null) {
            return false;
        }
        if (isAdmin()) {
            return true;
        }
        // Groups are compared by name with the user's group names.
        final Set<String> allowed = configurationService.getAllowedProjectIssuesGroups().stream()
                .map(group -> group.getName()).collect(Collectors.toSet());
        return groupManager.getGroupNamesForUser(user).stream().anyMatch(allowed::contains);
    }

    @Override
    public PermissionCheck checkAdminPermission() {
        // A check without an exception means the permission is granted.
        return isAdmin() ? new PermissionCheck(null)
                : new PermissionCheck(new PermissionException2("The current user is not a Jira administrator."));
    }

    @Override
    public PermissionCheck forProject(long projectId) {
        // Project id 0 needs global administration.
        if (projectId == 0L) {
            return checkAdminPermission();
        }
        final ApplicationUser user = user();
        // A project administrator is a global administrator or a user with administer permission
        // on the project with this id.
        final boolean admin = isAdmin() || permissionManager.getProjects(ProjectPermissions.ADMINISTER_PROJECTS, user)
                .stream().anyMatch(p -> p.getId() == projectId);
        return admin ? new PermissionCheck(null)
                : new PermissionCheck(new PermissionException2("The current user is not an administrator of project " + projectId + "."));
    }

    /**
     * Importing test cases from CSV is for administrators.
     */
    public boolean hasImportPermission() {
        return isAdmin();
    }
}
