/*
 * Contract for locating attachment storage: base paths, per-issue directories and individual
 * attachment files. Lookups that may find nothing return Optional, and files come back either as
 * plain File objects or as AttachmentFile wrappers. Hybrid lookups address a file by attachment id
 * plus an issue/project directory key, optionally under a caller-supplied prefix.
 */
package com.soldara.wrapper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.File;
import java.util.Optional;

public interface AttachmentService {
    @Deprecated
    File getAttachmentFile(Attachment attachment);

    String getDefaultAttachmentPath();

    boolean isAttachmentsEnabled();

    AttachmentFile getAttachmentDirectoryForIssue(Issue issue);

    Optional<String> getAttachmentBasePath();

    /**
     * Resolves a file inside a given attachment directory from a version number and a file name.
     */
    File getOldAttachmentFile(AttachmentFile attachmentDirectory, int version, String fileName);

    /**
     * Signals an unusable directory for the issue by throwing AttachmentException rather than
     * returning a flag.
     */
    void checkValidAttachmentDirectory(Issue issue) throws AttachmentException;

    File getTemporaryAttachmentDirectory();

    void enableAttachmentSupport();

    Optional<AttachmentFile> getJiraHybridAttachmentFile(long attachmentId, AttachmentDirectoryKey attachmentDirectoryKey);

    /**
     * Takes the attachment and its issue, whereas the hybrid variant takes a bare id and a
     * directory key.
     */
    Optional<AttachmentFile> getJiraAttachmentFile(Attachment attachment, Issue issue);

    Optional<AttachmentFile> getPrefixedHybridAttachmentFile(String prefix, long attachmentId, AttachmentDirectoryKey directoryKey);

    /**
     * Paired with the get variant above, taking the same prefix, id and key arguments.
     */
    Optional<AttachmentFile> createPrefixedHybridAttachmentFile(String prefix, long attachmentId, AttachmentDirectoryKey directoryKey);

    Optional<String> getLocalAttachmentBasePath();
}
