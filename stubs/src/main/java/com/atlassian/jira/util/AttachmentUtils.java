// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.web.util.AttachmentException;
import java.io.File;

public class AttachmentUtils {
    private static File root() {
        // Built from a system property here; Jira takes the attachment path from its settings.
        return new File(new File(System.getProperty("jira.home", System.getProperty("java.io.tmpdir")), "data"), "attachments");
    }

    public static File getAttachmentDirectory(Issue issue) {
        String key = issue.getKey();
        String projectKey = key.substring(0, key.lastIndexOf('-'));
        return new File(new File(root(), projectKey), key);
    }

    public static File getThumbnailDirectory(Issue issue) {
        return new File(getAttachmentDirectory(issue), "thumbs");
    }

    public static File getTemporaryAttachmentDirectory() {
        File dir = new File(new File(ComponentAccessor.getComponent(JiraHome.class).getHome(), "tmp"), "attachments");
        dir.mkdirs();
        return dir;
    }

    public static File getAttachmentFile(AttachmentAdapter attachment, File attachmentDir) {
        return new File(attachmentDir, String.valueOf(attachment.getId()));
    }

    public static File getAttachmentFile(Attachment attachment) {
        return getAttachmentFile(new AttachmentAdapter(attachment.getId(), attachment.getFilename()),
                getAttachmentDirectory(attachment.getIssue()));
    }

    public static void checkValidAttachmentDirectory(Issue issue) throws AttachmentException {
        File dir = getAttachmentDirectory(issue);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new AttachmentException("Cannot create attachment directory " + dir);
        }
        if (!dir.canWrite()) {
            throw new AttachmentException("Attachment directory is not writable: " + dir);
        }
    }

    public static class AttachmentAdapter {
        private final Long id;
        private final String filename;

        public AttachmentAdapter(Long id, String filename) {
            this.id = id;
            this.filename = filename;
        }

        public Long getId() {
            return id;
        }

        public String getFilename() {
            return filename;
        }
    }
}
