/*
 * Decides whether a user may create, edit, move or delete test repository folders and act on test
 * issues in a Jira project. Every folder check follows one path: resolve the project, falling back
 * to the user's current project when none is passed, then require the base create or modify
 * permission from PermissionService. Next it checks whether the project's permission scheme grants
 * the matching custom key. If it does, that project permission decides; if not, membership in one
 * of the configured allowed project roles decides. Issue checks combine PermissionService view or
 * modify checks with the same role test, and an empty allowed-role list lets every user pass that
 * test.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.PermissionGrant;
import com.atlassian.jira.permission.PermissionScheme;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeRepresentationConverter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TestRepositoryPermissionServiceImpl implements TestRepositoryPermissionService {

    /**
     * Custom project permission keys. hasSchemeGrant matches them against grant keys in the
     * project's scheme, and hasProjectPermission matches them against the keys of registered
     * project permissions.
     */
    private static final String CREATE_FOLDERS_PERMISSION_KEY = "CAN_CREATE_FOLDERS_TEST_REPOSITORY_PERMISSION";
    private static final String MOVE_EDIT_ALL_FOLDERS_PERMISSION_KEY = "CAN_MOVE_EDIT_ALL_FOLDERS_TEST_REPOSITORY_PERMISSION";
    private static final String MOVE_EDIT_OWN_FOLDERS_PERMISSION_KEY = "CAN_MOVE_EDIT_OWN_FOLDERS_TEST_REPOSITORY_PERMISSION";
    private static final String DELETE_ALL_FOLDERS_PERMISSION_KEY = "CAN_DELETE_ALL_FOLDERS_TEST_REPOSITORY_PERMISSION";
    private static final String DELETE_OWN_FOLDERS_PERMISSION_KEY = "CAN_DELETE_OWN_FOLDERS_TEST_REPOSITORY_PERMISSION";
    private static final String MOVE_ISSUES_PERMISSION_KEY = "CAN_MOVE_ISSUES_TEST_REPOSITORY_PERMISSION";

    private final PermissionManager permissionManager;
    private final PermissionSchemeManager permissionSchemeManager;
    private final JiraAuthenticationContext authenticationContext;
    private final RavenConfigurationService configurationService;
    private final ProjectRoleManager projectRoleManager;
    private final PermissionService permissionService;

    public TestRepositoryPermissionServiceImpl(final PermissionManager permissionManager,
                                               final PermissionSchemeManager permissionSchemeManager,
                                               final JiraAuthenticationContext authenticationContext,
                                               final RavenConfigurationService configurationService,
                                               final ProjectRoleManager projectRoleManager,
                                               final PermissionService permissionService) {
        this.permissionManager = permissionManager;
        this.permissionSchemeManager = permissionSchemeManager;
        this.authenticationContext = authenticationContext;
        this.configurationService = configurationService;
        this.projectRoleManager = projectRoleManager;
        this.permissionService = permissionService;
    }

    @Override
    public boolean canManageFolders(@Nullable final Project project) {
        // Each check resolves the project and the user on its own. Managing needs both create and
        // move/edit-all, so a user who may only move or edit their own folders gets false.
        return canCreateFolders(project) && canMoveEditAllFolders(project);
    }

    @Override
    public boolean canManageIssue(@Nonnull final Issue issue) {
        // The view and modify checks come from PermissionService, while the role check reads the
        // logged-in user through UserUtil and the issue's own project.
        return permissionService.canViewIssue(issue)
                && permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canCreateFolders(@Nullable final Project project) {
        // The logged-in user may be null for anonymous requests; the null is passed on unchanged
        // to every check below.
        return canCreateFoldersAs(project, authenticationContext.getLoggedInUser());
    }

    @Override
    public boolean canCreateFoldersAs(@Nullable final Project project, @Nullable final ApplicationUser user) {
        // A null project is replaced by the user's current project; if that also resolves to null,
        // the user is refused.
        final Project projectObj = resolveProject(project, user);
        if (null == projectObj) {
            return false;
        }
        // The base Jira create permission must pass before any custom rule is looked at, so the
        // custom key can only narrow access, never widen it.
        if (!permissionService.canCreateInProject(projectObj, user)) {
            return false;
        }

        // The custom key gates access only when the scheme grants it to someone. Without such a
        // grant, role membership decides, so adding any grant for this key switches the project
        // from role-based to permission-based checks. Example: no grant, allowed roles contain
        // only Developers, and the user is a Developer, so the result is true.
        if (hasSchemeGrant(projectObj, CREATE_FOLDERS_PERMISSION_KEY)) {
            return hasProjectPermission(projectObj, CREATE_FOLDERS_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    @Override
    public boolean canMoveIssue(final Issue issue) {
        return permissionService.canViewIssue(issue)
                && permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canMoveEditAllFolders(@Nullable final Project project) {
        // Unlike create and move-issues, this check has no variant taking an explicit user and
        // always uses the logged-in user.
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        final Project projectObj = resolveProject(project, user);
        if (null == projectObj) {
            return false;
        }
        if (!permissionService.canModifyInProject(projectObj, user)) {
            return false;
        }
        if (hasSchemeGrant(projectObj, MOVE_EDIT_ALL_FOLDERS_PERMISSION_KEY)) {
            return hasProjectPermission(projectObj, MOVE_EDIT_ALL_FOLDERS_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    @Override
    public boolean canEditIssue(@Nonnull final Issue issue) {
        // Editing an issue needs only modify permission plus the role test, with no separate view
        // check, unlike canManageIssue.
        return permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canMoveEditOwnFolders(@Nullable final Project project) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        final Project projectObj = resolveProject(project, user);
        if (null == projectObj) {
            return false;
        }
        if (!permissionService.canModifyInProject(projectObj, user)) {
            return false;
        }
        if (hasSchemeGrant(projectObj, MOVE_EDIT_OWN_FOLDERS_PERMISSION_KEY)) {
            return hasProjectPermission(projectObj, MOVE_EDIT_OWN_FOLDERS_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    @Override
    public boolean canEditOwnIssue(@Nonnull final Issue issue) {
        return permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canDeleteAllFolders(@Nullable final Project project) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        final Project projectObj = resolveProject(project, user);
        if (null == projectObj) {
            return false;
        }
        if (!permissionService.canModifyInProject(projectObj, user)) {
            return false;
        }
        if (hasSchemeGrant(projectObj, DELETE_ALL_FOLDERS_PERMISSION_KEY)) {
            return hasProjectPermission(projectObj, DELETE_ALL_FOLDERS_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    @Override
    public boolean canDeleteIssue(@Nonnull final Issue issue) {
        return permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canDeleteOwnFolders(@Nullable final Project project) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        final Project projectObj = resolveProject(project, user);
        if (null == projectObj) {
            return false;
        }
        if (!permissionService.canModifyInProject(projectObj, user)) {
            return false;
        }
        if (hasSchemeGrant(projectObj, DELETE_OWN_FOLDERS_PERMISSION_KEY)) {
            return hasProjectPermission(projectObj, DELETE_OWN_FOLDERS_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    @Override
    public boolean canDeleteOwnIssue(@Nonnull final Issue issue) {
        return permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canMoveIssues(@Nullable final Project project) {
        // Delegates with the logged-in user; canMoveIssuesAs holds the logic.
        return canMoveIssuesAs(project, authenticationContext.getLoggedInUser());
    }

    @Override
    public boolean canMoveIssuesAs(@Nullable final Project project, @Nullable final ApplicationUser user) {
        // Moving issues needs the base modify permission rather than create, and otherwise repeats
        // the folder pattern with the move-issues key.
        final Project projectObj = resolveProject(project, user);
        if (null == projectObj) {
            return false;
        }
        if (!permissionService.canModifyInProject(projectObj, user)) {
            return false;
        }
        if (hasSchemeGrant(projectObj, MOVE_ISSUES_PERMISSION_KEY)) {
            return hasProjectPermission(projectObj, MOVE_ISSUES_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    @Override
    public boolean canTransitionIssue(@Nonnull final Issue issue) {
        return permissionService.canModifyIssue(issue)
                && isInProjectRole(issue);
    }

    @Override
    public boolean canBrowseProject(@Nonnull final Project project) {
        // Browsing applies only the base Jira view check, with no custom key or role test.
        return permissionService.canViewProject(project, authenticationContext.getLoggedInUser());
    }

    @Override
    public boolean canMoveIssueForUser(final Issue issue) {
        // Checks the logged-in user against the issue itself rather than only its project.
        return canMoveIssueAs(issue, authenticationContext.getLoggedInUser());
    }

    @Override
    public boolean hasIssueAccess(@Nonnull final Issue issue) {
        return permissionService.canAccessIssue(issue);
    }

    /**
     * Same as canMoveIssuesAs except that, once the scheme grants the key, the permission is
     * tested against the issue. Issue-level restrictions can therefore refuse a move that the
     * project-level check would allow.
     */
    private boolean canMoveIssueAs(final Issue issue, @Nullable final ApplicationUser user) {
        final Project projectObj = resolveProject(issue.getProjectObject(), user);
        if (null == projectObj) {
            return false;
        }
        if (!permissionService.canModifyInProject(projectObj, user)) {
            return false;
        }
        if (hasSchemeGrant(projectObj, MOVE_ISSUES_PERMISSION_KEY)) {
            return hasIssuePermission(issue, MOVE_ISSUES_PERMISSION_KEY, user);
        }
        return hasProjectRole(projectObj, user);
    }

    private boolean hasProjectPermission(final Project project,
                                         final String permissionKey,
                                         @Nullable final ApplicationUser user) {
        // Finds the first registered project permission whose key string equals permissionKey. If
        // no such permission is registered, the Optional is empty and the result is false without
        // asking PermissionManager.
        return permissionManager.getAllProjectPermissions().stream()
                .filter(e -> permissionKey.equals(e.getKey()))
                .findFirst()
                .filter(permission -> permissionManager.hasPermission(
                        permission.getProjectPermissionKey(), project, user))
                .isPresent();
    }

    private boolean hasIssuePermission(final Issue issue,
                                         @SuppressWarnings("SameParameterValue") final String permissionKey,
                                         @Nullable final ApplicationUser user) {
        // Mirrors hasProjectPermission but passes the issue to hasPermission, so the check is made
        // per issue rather than per project.
        return permissionManager.getAllProjectPermissions().stream()
                .filter(e -> permissionKey.equals(e.getKey()))
                .findFirst()
                .filter(permission -> permissionManager.hasPermission(
                        permission.getProjectPermissionKey(), issue, user))
                .isPresent();
    }

    private boolean hasSchemeGrant(final Project project, final String permissionKey) {
        // A converter is created on each call and turns the scheme into a representation whose
        // grants can be read.
        final PermissionSchemeRepresentationConverter schemeRepresentationConverter =
                new PermissionSchemeRepresentationConverter();
        // A project with no scheme yields an empty grant list, so the method returns false and the
        // role fallback applies.
        final Collection<PermissionGrant> schemePermissions =
                Optional.ofNullable(permissionSchemeManager.getSchemeFor(project))
                        .map(schemeRepresentationConverter::permissionScheme)
                        .map(PermissionScheme::getPermissions)
                        .orElse(Collections.emptyList());
        // True if any grant in the scheme names the key, whoever holds it; it does not check
        // whether this user holds the grant.
        return schemePermissions.stream().anyMatch(e -> permissionKey.equals(e.getPermission().permissionKey()));
    }

    private boolean isInProjectRole(@Nonnull final Issue issue) {
        // Uses the issue's project rather than resolveProject, so there is no current-project
        // fallback for issues.
        return hasProjectRole(issue.getProjectObject(), UserUtil.getLoggedInUser());
    }

    private boolean hasProjectRole(final Project project, @Nullable final ApplicationUser user) {
        // A null project, possible through isInProjectRole, refuses rather than failing on the
        // role lookup.
        if (null == project) {
            return false;
        }
        final Collection<ProjectRole> baseRoles = projectRoleManager.getProjectRoles(user, project);
        final List<ProjectRoleBean> definedRoles = configurationService.getAllowedProjectRoles();
        // An empty configured list means no restriction and returns true. Otherwise roles are
        // compared by id. Example: configured ids {10002} and user roles {10001, 10002} give true,
        // while user roles {10001} alone give false.
        return definedRoles.isEmpty() || baseRoles.stream().anyMatch(r -> definedRoles.stream()
                .anyMatch(br -> br.getId().equals(r.getId())));
    }

    private Project resolveProject(@Nullable final Project project, @Nullable final ApplicationUser user) {
        // orElseGet calls ProjectUtil only when the project argument is null.
        return Optional.ofNullable(project)
                .orElseGet(() -> ProjectUtil.getCurrentProjectForCurrentUser(user));
    }

}
