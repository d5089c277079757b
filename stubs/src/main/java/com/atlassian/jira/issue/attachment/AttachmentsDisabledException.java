// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

/**
 * Thrown when attachments are turned off.
 */
public class AttachmentsDisabledException extends RuntimeException {

    public AttachmentsDisabledException(String message) {
        super(message);
    }
}
