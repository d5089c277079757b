// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

import java.io.File;

/**
 * A file uploaded but not yet attached to an issue.
 */
public class TemporaryAttachment {

    private final Long id;
    private final Long issueId;
    private final File file;
    private final String filename;
    private final String contentType;

    public TemporaryAttachment(Long id, Long issueId, File file, String filename, String contentType) {
        this.id = id;
        this.issueId = issueId;
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }
}
