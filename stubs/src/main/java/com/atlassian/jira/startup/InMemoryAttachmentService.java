// Stand-in for the Jira host: who may attach files, from the in-memory project permissions.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;

/**
 * The context's user may attach files, also temporary ones, to an issue when granted the create attachments
 * permission in the issue's project.
 */
public class InMemoryAttachmentService implements AttachmentService {

    private final PermissionManager permissionManager;

    public InMemoryAttachmentService(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public boolean canCreateAttachments(JiraServiceContext jiraServiceContext, Issue issue) {
        return permissionManager.hasPermission(ProjectPermissions.CREATE_ATTACHMENTS, issue,
                jiraServiceContext.getLoggedInApplicationUser());
    }

    @Override
    public boolean canCreateTemporaryAttachments(JiraServiceContext jiraServiceContext, Issue issue) {
        return canCreateAttachments(jiraServiceContext, issue);
    }
}
