// Stand-in for the Jira host API (com.atlassian.jira.bc.issue.attachment).
package com.atlassian.jira.bc.issue.attachment;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;

/**
 * Tells whether the user of a context may attach files to an issue.
 */
public interface AttachmentService
{
    boolean canCreateAttachments(JiraServiceContext jiraServiceContext, Issue issue);

    boolean canCreateTemporaryAttachments(JiraServiceContext jiraServiceContext, Issue issue);
}
