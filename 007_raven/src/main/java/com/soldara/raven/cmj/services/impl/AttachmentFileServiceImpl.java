package com.soldara.raven.cmj.services.impl;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.cmj.services.AttachmentFileService;
import com.soldara.raven.model.Attachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the files of exported Raven attachments in one exchange folder of the host's home
 * (raven/cmj/attachments), each under the prefixed id the attachment had when exported ("xray_" and the id).
 * An export copies the stored file of the attachment there; an import copies it from there to the stored
 * file of the attachment created for it. The exchange file stays, so a snapshot can be deployed again.
 */
public class AttachmentFileServiceImpl implements AttachmentFileService {

    private static final Logger log = LoggerFactory.getLogger(AttachmentFileServiceImpl.class);

    /**
     * The folder is relative to the host's home. File.separator keeps the joined path valid on any
     * host file system.
     */
    private static final String EXCHANGE_DIR = "raven" + File.separator + "cmj" + File.separator + "attachments";

    private final JiraHome jiraHome;

    public AttachmentFileServiceImpl(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public void exportFile(int attachmentId, String fileName, Issue issue) throws IOException {
        // A missing issue is thrown as an IOException, so callers handle it like any other failed
        // file move.
        if (issue == null) {
            throw new IOException("The issue of attachment " + attachmentId + " does not exist");
        }
        File source = RavenAttachmentUtils.getAttachmentFile(attachmentId, fileName, issue);
        // Checked first for a clear message. A directory or an absent file would otherwise fail
        // later inside Files.copy.
        if (!source.isFile()) {
            throw new FileNotFoundException("The file of attachment " + attachmentId + " (" + fileName + ") of issue "
                    + issue.getKey() + " is missing: " + source.getAbsolutePath());
        }
        Path target = getExchangeFile(attachmentId);
        // Creates the exchange folder on the first export and does nothing when it already exists.
        Files.createDirectories(target.getParent());
        // Replaces an earlier export of the same id. Without this option a second export throws
        // FileAlreadyExistsException.
        Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        log.debug("Exported the file of attachment {} of issue {} to {}", attachmentId, issue.getKey(), target);
    }

    @Override
    public void importFile(int exportedAttachmentId, Attachment attachment, Issue issue) throws IOException {
        if (attachment == null) {
            throw new IOException("No attachment to import the file of exported attachment " + exportedAttachmentId + " into");
        }
        if (issue == null) {
            throw new IOException("The issue of attachment " + attachment.getID() + " does not exist");
        }
        // Looked up by the id the attachment had when exported, not by the id of the new
        // attachment.
        Path source = getExchangeFile(exportedAttachmentId);
        if (!Files.isRegularFile(source)) {
            throw new FileNotFoundException("The exported file of attachment " + exportedAttachmentId + " ("
                    + attachment.getFileName() + ") is missing: " + source);
        }
        File target = RavenAttachmentUtils.createAttachmentFile(attachment, issue);
        File targetDir = target.getParentFile();
        // getParentFile returns null for a bare name, and then there is no folder to create.
        if (targetDir != null) {
            Files.createDirectories(targetDir.toPath());
        }
        // Copies rather than moves. An existing stored file of the new attachment is overwritten.
        Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.debug("Imported the file of exported attachment {} as attachment {} of issue {}", exportedAttachmentId,
                attachment.getID(), issue.getKey());
    }

    private Path getExchangeFile(int attachmentId) {
        // For attachment 42 the path is <home>/raven/cmj/attachments/ followed by the prefix and
        // 42.
        return new File(new File(jiraHome.getHome(), EXCHANGE_DIR),
                RavenAttachmentUtils.XRAY_ATTACHMENT_PREFIX_DESIGNATION + attachmentId).toPath();
    }
}
