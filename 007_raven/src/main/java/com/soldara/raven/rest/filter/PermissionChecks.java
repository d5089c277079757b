/*
 * Holds the static permission rules shared by the request filters. Each rule is chosen by HTTP
 * method: GET needs browse permission, while POST, PUT and DELETE need both browse and edit, and
 * any other method passes unchecked. A failed check throws ResponseException2 carrying a 403
 * response with a localised message, which ExceptionResponseFilter returns unchanged. Every call
 * looks up PermissionService and related components through ComponentAccessor, so no state is kept
 * between calls.
 */
package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.ResponseException2;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public final class PermissionChecks {
    
    /**
     * Throws so that the class, which only holds static methods, cannot be instantiated.
     */
    public PermissionChecks() {
        throw new UnsupportedOperationException();
    }

    public static void checkProjectPermission(String method, Project project) {
        PermissionService permissionService = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionService.class);
        // The switch has no default branch, so a method such as HEAD or OPTIONS leaves the method
        // without throwing.
        switch (method) {
            case "GET":
                if (!permissionService.canBrowseProject(project)) {
                    throw new ResponseException2(keyForbiddenResponse(project.getKey()));
                }
                break;
            case "POST":
            case "PUT":
            case "DELETE":
                // A write needs browse permission as well as edit permission; failing either one
                // gives the same 403 naming the project key.
                if (!permissionService.canBrowseProject(project) || !permissionService.canEditProject(project)) {
                    throw new ResponseException2(keyForbiddenResponse(project.getKey()));
                }
                break;
        }
    }
    
    public static void checkIssuePermission(String method, Issue issue) {
        PermissionService permissionService = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionService.class);
        switch (method) {
            case "GET":
                if (!permissionService.canBrowseIssue(issue)) {
                    throw new ResponseException2(keyForbiddenResponse(issue.getKey()));
                }
                break;
            case "POST":
            case "PUT":
            case "DELETE":
                if (!permissionService.canBrowseIssue(issue) || !permissionService.canEditIssue(issue)) {
                    throw new ResponseException2(keyForbiddenResponse(issue.getKey()));
                }
                break;
        }
    }

    public static void checkTestRunPermission(String method, TestRun testRun) {
        IssueManager issueManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
        PermissionService permissionService = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionService.class);
        // A test run is judged by the permissions on its test execution issue, not on the run
        // itself.
        MutableIssue issue = issueManager.getIssueObject(testRun.getTestExecIssue());
        switch (method) {
            case "GET":
                if (!permissionService.canBrowseIssue(issue)) {
                    throw new ResponseException2(testRunForbiddenResponse(testRun));
                }
                break;
            case "POST":
            case "PUT":
            case "DELETE":
                if (!permissionService.canBrowseIssue(issue)
                        || !permissionService.canEditIssue(issue)) {
                    throw new ResponseException2(testRunForbiddenResponse(testRun));
                }
                break;
        }
    }

    /**
     * Checks every issue in the list and reports all failing keys in one response rather than
     * stopping at the first. For writes, archived issues are reported apart from issues that lack
     * permission.
     */
    public static void checkIssuesPermission(String method, List<Issue> issues) {
        switch (method) {
            case "GET":
                List<String> keysNotVisible = keysNotVisible(issues);
                if (!keysNotVisible.isEmpty()) {
                    throw new ResponseException2(forbiddenResponse(keysNotVisible));
                }
                break;
            case "POST":
            case "PUT":
            case "DELETE":
                List<String> keysNotEditable = keysNotEditable(issues);
                List<String> keysArchived = keysArchived(issues);
                if (!keysNotEditable.isEmpty() || !keysArchived.isEmpty()) {
                    throw new ResponseException2(combinedForbiddenResponse(keysNotEditable, keysArchived));
                }
                break;
        }
    }

    private static List<String> keysNotVisible(List<Issue> issues) {
        PermissionService permissionService = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionService.class);

        return issues.stream()
                .filter(issue -> !permissionService.canBrowseIssue(issue))
                .map(Issue::getKey)
                .collect(Collectors.toList());
    }
    
    /**
     * An issue that both lacks permission and is archived is counted only by keysArchived. For
     * example, with issues A-1 not editable and A-2 archived and not editable, this returns [A-1]
     * and keysArchived returns [A-2].
     */
    private static List<String> keysNotEditable(List<Issue> issues) {
        PermissionService permissionService = ComponentAccessor.getOSGiComponentInstanceOfType(PermissionService.class);
        ArchivableEntityFilter archivableEntityFilter = ComponentAccessor.getOSGiComponentInstanceOfType(ArchivableEntityFilter.class);

        return issues.stream()
                .filter(issue -> !permissionService.canBrowseIssue(issue) || !permissionService.canEditIssue(issue))
                .filter(archivableEntityFilter::isNotArchived) // archived issues are reported separately by keysArchived
                .map(Issue::getKey)
                .collect(Collectors.toList());
    }
    
    private static List<String> keysArchived(List<Issue> issues) {
        ArchivableEntityFilter archivableEntityFilter = ComponentAccessor.getOSGiComponentInstanceOfType(ArchivableEntityFilter.class);

        return issues.stream()
                .filter(archivableEntityFilter::isArchived)
                .map(Issue::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Uses the I18nHelper component from OSGi, not the current user's I18nHelper that
     * ExceptionResponseFilter uses.
     */
    private static Response keyForbiddenResponse(String key) {
        I18nHelper i18n = ComponentAccessor.getOSGiComponentInstanceOfType(I18nHelper.class);
        return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18n.getText("raven.rest-api.filter.permission-error", key));
    }

    private static Response forbiddenResponse(List<String> keysNotVisible) {
        return combinedForbiddenResponse(keysNotVisible, Collections.emptyList());
    }

    private static Response combinedForbiddenResponse(List<String> keysNotEditable, List<String> keysArchived) {
        I18nHelper i18n = ComponentAccessor.getOSGiComponentInstanceOfType(I18nHelper.class);

        String editableMessage = keysNotEditable.isEmpty() ? "" :
                i18n.getText("raven.rest-api.filter.permission-error", keysNotEditable);

        // Appends the archived-issues text after the permission text, separated by one space. When
        // keysNotEditable is empty, editableMessage is "", so the message begins with that space.
        String message = keysArchived.isEmpty() ? editableMessage :
                editableMessage + " " + i18n.getText("raven.rest-api.filter.issue-is-archived", keysArchived);

        return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, message);
    }

    private static Response testRunForbiddenResponse(TestRun testRun) {
        I18nHelper i18n = ComponentAccessor.getOSGiComponentInstanceOfType(I18nHelper.class);
        // The run is named by its numeric ID, turned into a string before it is formatted.
        return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18n.getText("raven.rest-api.filter.test-run-permission-error",
                String.valueOf(testRun.getID())));
    }

}
