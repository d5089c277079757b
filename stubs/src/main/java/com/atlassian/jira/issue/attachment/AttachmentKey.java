// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

/**
 * What locates an attachment's file: project and issue keys, attachment id and file name.
 */
public final class AttachmentKey {

    private final String projectKey;
    private final String issueKey;
    private final Long attachmentId;
    private final String attachmentFilename;

    public AttachmentKey(String projectKey, String issueKey, Long attachmentId, String attachmentFilename) {
        this.projectKey = projectKey;
        this.issueKey = issueKey;
        this.attachmentId = attachmentId;
        this.attachmentFilename = attachmentFilename;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public String getAttachmentFilename() {
        return attachmentFilename;
    }
}
