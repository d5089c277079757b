// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.ProjectManager;
import java.io.File;

/**
 * Gives the attachment directories on the file system: root/project key/bucket/issue key.
 */
public class FileSystemAttachmentDirectoryAccessor {

    private final ProjectManager projectManager;
    private final AttachmentPathManager attachmentPathManager;

    public FileSystemAttachmentDirectoryAccessor(ProjectManager projectManager, AttachmentPathManager attachmentPathManager) {
        this.projectManager = projectManager;
        this.attachmentPathManager = attachmentPathManager;
    }

    public File getAttachmentRootPath() {
        return new File(attachmentPathManager.getAttachmentPath());
    }

    public File getAttachmentDirectory(Issue issue) {
        String issueKey = issue.getKey();
        return new File(new File(new File(getAttachmentRootPath(), issue.getProjectObject().getOriginalKey()),
                FileAttachments.computeIssueBucketDir(issueKey)), issueKey);
    }
}
