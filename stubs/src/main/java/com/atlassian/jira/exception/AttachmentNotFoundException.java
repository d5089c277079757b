// Stand-in for the Jira host API (com.atlassian.jira.exception).
package com.atlassian.jira.exception;

public class AttachmentNotFoundException extends NotFoundException {
    public AttachmentNotFoundException(Object attachmentId) {
        super("Attachment not found: " + attachmentId);
    }
}
