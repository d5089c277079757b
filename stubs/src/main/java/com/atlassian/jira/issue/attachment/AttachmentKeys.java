// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;

/**
 * Makes attachment keys.
 */
public final class AttachmentKeys {

    private AttachmentKeys() {
    }

    public static AttachmentKey from(Attachment attachment) {
        Issue issue = attachment.getIssue();
        return new AttachmentKey(issue.getProjectObject().getOriginalKey(), issue.getKey(), attachment.getId(),
                attachment.getFilename());
    }
}
