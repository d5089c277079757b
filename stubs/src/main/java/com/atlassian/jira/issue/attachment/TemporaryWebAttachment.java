// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

/**
 * A file uploaded from the browser and not yet attached.
 */
public interface TemporaryWebAttachment {

    TemporaryAttachmentId getTemporaryAttachmentId();

    String getFilename();
}
