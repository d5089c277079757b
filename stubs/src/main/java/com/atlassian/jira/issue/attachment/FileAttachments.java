// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

import com.atlassian.dc.filestore.api.FileStore;

/**
 * Where attachment files lie under the attachment root.
 */
public final class FileAttachments {

    private static final long ISSUES_PER_BUCKET = 10000L;

    private FileAttachments() {
    }

    public static String computeIssueBucketDir(String issueKey) {
        long number = com.atlassian.jira.issue.IssueKey.from(issueKey).getIssueNumber();
        return String.valueOf(((number - 1) / ISSUES_PER_BUCKET + 1) * ISSUES_PER_BUCKET);
    }

    public static FileStore.Path getAttachmentDirectoryForIssue(FileStore.Path rootPath, String projectKey, String issueKey) {
        return rootPath.path(projectKey, computeIssueBucketDir(issueKey), issueKey);
    }

    public static FileStore.Path getAttachmentPathFromRoot(AttachmentKey attachmentKey, FileStore.Path rootPath) {
        return getAttachmentDirectoryForIssue(rootPath, attachmentKey.getProjectKey(), attachmentKey.getIssueKey())
                .path(String.valueOf(attachmentKey.getAttachmentId()));
    }
}
