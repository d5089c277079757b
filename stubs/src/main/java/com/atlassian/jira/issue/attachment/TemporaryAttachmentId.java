// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

/**
 * Id of a temporary attachment.
 */
public final class TemporaryAttachmentId {

    private final String id;

    private TemporaryAttachmentId(String id) {
        this.id = id;
    }

    public static TemporaryAttachmentId fromString(String id) {
        return new TemporaryAttachmentId(id);
    }

    public String toStringId() {
        return id;
    }
}
