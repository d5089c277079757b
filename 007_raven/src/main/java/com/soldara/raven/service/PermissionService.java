package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.PermissionException2;

import java.util.Optional;

/**
 * Permission checks of the current user on issues, projects and the Raven administration.
 * The names kept for the callers' sake answer the same question as the method they delegate to.
 */
@RavenComponent
public interface PermissionService {

    /**
     * Outcome of a check: valid, or the error telling why not.
     */
    final class PermissionCheck {
        /**
         * Null means the check passed; isValid and getError both rest on it.
         */
        private final PermissionException2 error;

        public PermissionCheck(PermissionException2 error) {
            this.error = error;
        }

        public boolean isValid() {
            return error == null;
        }

        public Optional<PermissionException2> getError() {
            // Empty exactly when the check passed.
            return Optional.ofNullable(error);
        }

        /**
         * Throws a SecurityException when the check failed.
         */
        public void check() {
            if (error != null) {
                // The original error is kept as the cause; SecurityException is unchecked, so
                // callers need no throws clause.
                throw new SecurityException(error.getMessage(), error);
            }
        }
    }

    boolean canBrowse(Issue issue);

    boolean canEdit(Issue issue);

    boolean canCreate(Issue issue);

    boolean canDelete(Issue issue);

    boolean canAssign(Issue issue);

    /**
     * The current user may link other issues to the issue.
     */
    boolean canLink(Issue issue);

    /**
     * The current user may execute the tests of the test execution (its status allows execution).
     */
    boolean canExecute(Issue testExecution);

    /**
     * As {@link #canExecute(Issue)}, and the status of the test allows execution.
     */
    boolean canExecute(Issue testExecution, Issue test);

    boolean canUserExecute(Issue testExecution, ApplicationUser user);

    /**
     * The status of the test is not one the configuration disallows for execution.
     */
    boolean isTestStatusAllowed(Issue test);

    boolean canBrowseProject(Project project);

    boolean canEditProject(Project project);

    boolean canCreateIssues(Project project);

    boolean canAssignIssues(Project project);

    boolean canResolveIssues(Project project);

    boolean canModifyReporter(Project project);

    boolean isProjectAdmin(Project project);

    boolean hasProjectAccess(Project project, ApplicationUser user);

    boolean canCreateInProject(Project project, ApplicationUser user);

    boolean canModifyInProject(Project project, ApplicationUser user);

    boolean isAdmin();

    boolean hasAdminPermission(ApplicationUser user);

    /**
     * The current user is an administrator or in a group allowed to add Raven issue types to projects.
     */
    boolean canManageXrayIssueTypes();

    PermissionCheck checkAdminPermission();

    /**
     * Project 0 stands for the global level (administrators only).
     */
    PermissionCheck forProject(long projectId);

    /**
     * Means the administrator check, not the issue-type check that hasPermission() asks.
     */
    default PermissionCheck checkPermission() {
        return checkAdminPermission();
    }

    /**
     * Means managing Raven issue types, while hasPermission with an issue or project asks for
     * browse permission.
     */
    default boolean hasPermission() {
        return canManageXrayIssueTypes();
    }

    default boolean hasGlobalPermission() {
        // Global here means an administrator, as isAdmin decides.
        return isAdmin();
    }

    default boolean isNotProjectAdmin() {
        return !isAdmin();
    }

    default boolean canAccessIssue(Issue issue) {
        return canBrowse(issue);
    }

    default boolean canBrowseIssue(Issue issue) {
        return canBrowse(issue);
    }

    default boolean canView(Issue issue) {
        return canBrowse(issue);
    }

    default boolean canViewIssue(Issue issue) {
        return canBrowse(issue);
    }

    default boolean canViewTest(Issue test) {
        return canBrowse(test);
    }

    default boolean canViewTestExecution(Issue testExecution) {
        return canBrowse(testExecution);
    }

    default boolean hasBrowsePermission(Issue issue) {
        return canBrowse(issue);
    }

    default boolean hasViewPermission(Issue issue) {
        return canBrowse(issue);
    }

    default boolean hasIssuePermission(Issue issue) {
        return canBrowse(issue);
    }

    default boolean hasPermission(Issue issue) {
        return canBrowse(issue);
    }

    default boolean canEditIssue(Issue issue) {
        return canEdit(issue);
    }

    default boolean canModifyIssue(Issue issue) {
        return canEdit(issue);
    }

    default boolean hasEditPermission(Issue issue) {
        return canEdit(issue);
    }

    default boolean canEditTestExec(Issue testExecution) {
        return canEdit(testExecution);
    }

    default boolean canEditTestExecution(Issue testExecution) {
        return canEdit(testExecution);
    }

    /**
     * Needs both browse and edit on the test execution.
     */
    default boolean canManageTestRuns(Issue testExecution) {
        return canBrowse(testExecution) && canEdit(testExecution);
    }

    /**
     * For an issue this is canCreate; the project overload is a separate check.
     */
    default boolean canCreateIssues(Issue issue) {
        return canCreate(issue);
    }

    default boolean hasDeletePermission(Issue issue) {
        return canDelete(issue);
    }

    default boolean canAssignIssue(Issue issue) {
        return canAssign(issue);
    }

    /**
     * Needs both edit and assign on the test execution; canAssignIssue asks assign alone.
     */
    default boolean canAssignTestRun(Issue testExecution) {
        return canEdit(testExecution) && canAssign(testExecution);
    }

    default boolean canAssignTestRuns(Issue testExecution) {
        return canAssignTestRun(testExecution);
    }

    /**
     * Asks the assign permission of the issue's project, not of the issue; testExecution must not
     * be null, as its project is read first.
     */
    default boolean canAssignTestRunByConfig(Issue testExecution) {
        return canAssignIssues(testExecution.getProjectObject());
    }

    /**
     * Looks only at the test, browse permission and status; no test execution is checked.
     */
    default boolean canExecuteTest(Issue test) {
        return canBrowse(test) && isTestStatusAllowed(test);
    }

    /**
     * Checks the test execution only; canExecute with the test as well also asks whether the
     * test's status allows execution.
     */
    default boolean canExecuteTestRun(Issue testExecution) {
        return canExecute(testExecution);
    }

    default boolean hasTestExecutionPermission(Issue testExecution) {
        return canExecute(testExecution);
    }

    /**
     * Checks the test's status only, not any permission of the user.
     */
    default boolean canEditTestRunTestInStatus(Issue test) {
        return isTestStatusAllowed(test);
    }

    default boolean canBrowseProjectIssues(Project project) {
        return canBrowseProject(project);
    }

    default boolean canAccessTestRepository(Project project) {
        return canBrowseProject(project);
    }

    /**
     * The current user's browse permission; the overload with a user asks a separate check for
     * that user.
     */
    default boolean hasProjectAccess(Project project) {
        return canBrowseProject(project);
    }

    default boolean hasProjectViewPermission(Project project) {
        return canBrowseProject(project);
    }

    default boolean hasProjectPermission(Project project) {
        return canBrowseProject(project);
    }

    default boolean hasPermission(Project project) {
        return canBrowseProject(project);
    }

    default boolean hasDocgenProjectPermission(Project project) {
        return canBrowseProject(project);
    }

    default boolean canEditIssues(Project project) {
        return canEditProject(project);
    }

    default boolean canEditSteps(Project project) {
        return canEditProject(project);
    }

    default boolean hasEditPermission(Project project) {
        return canEditProject(project);
    }

    default boolean hasProjectEditPermission(Project project) {
        return canEditProject(project);
    }

    /**
     * Needs both browse and edit on the project.
     */
    default boolean hasFullTestRunAccess(Project project) {
        return canBrowseProject(project) && canEditProject(project);
    }

    /**
     * Editing field values needs edit permission; configuring the fields needs project admin.
     */
    default boolean canEditTestStepFields(Project project) {
        return canEditProject(project);
    }

    default boolean canEditTestRunFields(Project project) {
        return canEditProject(project);
    }

    default boolean canConfigureTestStepFields(Project project) {
        return isProjectAdmin(project);
    }

    default boolean canConfigureTestRunFields(Project project) {
        return isProjectAdmin(project);
    }

    default boolean hasProjectAdminPermission(Project project) {
        return isProjectAdmin(project);
    }

    default boolean canViewProject(Project project, ApplicationUser user) {
        return hasProjectAccess(project, user);
    }

    /**
     * The user may browse and edit issues of the project, as executing tests needs.
     */
    default boolean canExecuteInProject(Project project, ApplicationUser user) {
        return hasProjectAccess(project, user) && canModifyInProject(project, user);
    }

    default boolean canExecuteTests(Project project, ApplicationUser user) {
        return canExecuteInProject(project, user);
    }

    default boolean hasExecutePermission(Project project, ApplicationUser user) {
        return canExecuteInProject(project, user);
    }

    default boolean isTestEditable(Issue test) {
        return canEdit(test);
    }

    default boolean isTestExecutionEditable(Issue testExecution) {
        return canEdit(testExecution);
    }

    default boolean canManageProjectParameterLists(Project project) {
        return isProjectAdmin(project);
    }

    /**
     * The user may browse the issue.
     */
    boolean hasBrowsePermission(Issue issue, ApplicationUser user);

    /**
     * Asks hasProjectAccess for the given user; the one-argument form checks the current user's
     * browse permission instead.
     */
    default boolean hasProjectPermission(Project project, ApplicationUser user) {
        return hasProjectAccess(project, user);
    }
}
