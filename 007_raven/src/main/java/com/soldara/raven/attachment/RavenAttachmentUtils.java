/*
 * Locates attachment and thumbnail files on disk for Jira issues, and turns uploaded base64
 * content into stored attachments. Stored files are named with the prefix constant plus the
 * attachment id inside an issue directory. Lookups try that name in the issue's current directory,
 * then in a legacy directory built from the project's original key, then fall back to Jira's own
 * naming. Uploads are decoded and created as temporary attachments. They are registered in the
 * session monitor obtained from the locator, then converted by the attachment service. The upload
 * size limit comes from application properties, with a 10 MB default.
 */
package com.soldara.raven.attachment;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.attachment.FileAttachments;
import com.atlassian.jira.issue.attachment.FileSystemAttachmentDirectoryAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.PathTraversalException;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.jira.web.util.AttachmentException;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.PlatformUtils;
import com.soldara.raven.util.RavenOptional;
import com.soldara.raven.util.UserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.java.ao.Entity;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to be used by Raven transparently
 *
 */

public final class RavenAttachmentUtils {
    private static final Logger logger = LoggerFactory.getLogger(RavenAttachmentUtils.class);
    /**
     * Marks thumbnail names: new-style names put it before the id, legacy names put it between the
     * id and the file name.
     */
    private static final String THUMBNAIL_DESIGNATION = "_thumb_";
    /**
     * Stored file names are this prefix followed by the attachment id, e.g. id 42 gives the prefix
     * plus "42". The same name is used in both the current and the legacy directories.
     */
    public static final String XRAY_ATTACHMENT_PREFIX_DESIGNATION = "xray_";
    /**
     * Attachment root relative to the Jira home; only the newer-version branch of
     * getAttachmentRootPath uses it.
     */
    private static String ATTACHMENTS_DIR = PathUtils.joinPaths("data", "attachments");
    /**
     * Fallback upload limit, 1024*1024*10 = 10485760 bytes, used when the size property is blank
     * or not a number.
     */
    private static long TEN_MB_IN_BYTES = 1024 * 1024 * 10;


    private RavenAttachmentUtils() {

    }

    /**
     * Tries three locations in order: the prefixed name in the issue's current attachment
     * directory, then the prefixed name in the legacy directory, then Jira's own file naming for
     * the id and file name. The first two are returned only when the file exists.
     */
    public static File getAttachmentFile(Attachment attachment, Issue issue) {

        File destinationDir = AttachmentUtils.getAttachmentDirectory(issue);
        File file = getNewAttachmentFile(attachment, destinationDir);

        if (file.exists()) {
            return file;
        }

        File legacyFile = getNewAttachmentFile(attachment, getLegacyAttachmentDirectory(issue));

        if (legacyFile.exists()) {
            return legacyFile;
        }

        return AttachmentUtils.getAttachmentFile(
                new AttachmentUtils.AttachmentAdapter((long) attachment.getID(), attachment.getFileName()), destinationDir);
    }

    /**
     * Same three-step lookup keyed by a bare id; fileName matters only for the final Jira
     * fallback.
     */
    public static File getAttachmentFile(int attachmentId, String fileName, Issue issue) {

        File destinationDir = AttachmentUtils.getAttachmentDirectory(issue);
        File file = getNewAttachmentFile(attachmentId, destinationDir);

        if (file.exists()) return file;

        File legacyFile = getNewAttachmentFile(attachmentId, getLegacyAttachmentDirectory(issue));

        if (legacyFile.exists()) return legacyFile;

        return AttachmentUtils.getAttachmentFile(
                new AttachmentUtils.AttachmentAdapter((long) attachmentId, fileName), destinationDir);
    }

    /**
     * Strips the attachment root from the start of the new-style file's absolute path. E.g. root
     * /h/data/attachments and file /h/data/attachments/P/.../<prefix>42 give /P/.../<prefix>42. If
     * the file is not under the root, the absolute path is returned unchanged.
     */
    public static String getObfuscatedAttachmentPath(final Attachment attachment, final Issue issue) {
        String attachmentPath = RavenAttachmentUtils.getAttachmentRootPath();

        final File file = RavenAttachmentUtils.getNewAttachmentFile(attachment, AttachmentUtils.getAttachmentDirectory(issue));
        attachmentPath = StringUtils.removeStart(file.getAbsolutePath(), attachmentPath);

        return attachmentPath;
    }

    /**
     * Builds <attachmentPath>/<projectKey>/<bucket>/<issueKey> joined with '/', where the bucket
     * comes from Jira's FileAttachments for the issue key. E.g. ("/att", "ABC", "ABC-12") gives
     * /att/ABC/<bucket>/ABC-12.
     */
    public static String getIssueAttachmentPath(final String attachmentPath, final String projectKey, final String issueKey) {
        final StringBuilder path = new StringBuilder();

        path.append(attachmentPath).append("/")
                .append(projectKey).append("/")
                .append(FileAttachments.computeIssueBucketDir(issueKey)).append("/")
                .append(issueKey);

        return path.toString();
    }

    /**
     * Appends the platform separator and the prefixed id to the issue path, e.g. id 7 adds
     * <prefix>7 after .../ABC-12.
     */
    public static String getAttachmentPath(final String attachmentPath, final String projectKey, final String issueKey, final int attachmentId) {
        final StringBuilder path = new StringBuilder();

        path.append(getIssueAttachmentPath(attachmentPath, projectKey, issueKey)).append(File.separator)
                .append(XRAY_ATTACHMENT_PREFIX_DESIGNATION).append(attachmentId);

        return path.toString();
    }

    @NotNull
    private static String getAttachmentRootPath() {
        String attachmentPath;
        if (PlatformUtils.isJiraVersionBiggerOrEqualThan(9, 7)) {
            JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
            attachmentPath = jiraHome.getHomePath() + "/" + ATTACHMENTS_DIR;
        } else {
            FileSystemAttachmentDirectoryAccessor fileSystemAttachmentDirectoryAccessor =
                    new FileSystemAttachmentDirectoryAccessor(ComponentAccessor.getProjectManager(), ComponentAccessor.getAttachmentPathManager());
            attachmentPath = fileSystemAttachmentDirectoryAccessor.getAttachmentRootPath().getAbsolutePath();
        }
        return attachmentPath;
    }

    /**
     * Builds the issue directory under the attachment path manager's root, named by project key
     * and issue number. Returns null when no path is configured or that root directory does not
     * exist.
     */
    public static File getLegacyAttachmentDirectory(final Issue issue) {
        String attachmentPath = ComponentAccessor.getAttachmentPathManager().getAttachmentPath();

        if (attachmentPath == null) {
            return null;
        }

        File attachDir = new File(attachmentPath);
        if (attachDir == null || !attachDir.exists())
            return null;

        Project p = issue.getProjectObject();
        String projectKey;
        if (p == null) {
            projectKey = issue.getProjectObject().getKey();
        } else {
            projectKey = p.getOriginalKey();
        }

        return getAttachmentDirectoryForIssue(attachDir, projectKey, issue.getKey());
    }

    /**
     * Rebuilds the issue directory name from the given project key and the issue's number. E.g.
     * issueKey NEW-12 with projectKey OLD gives <attachDir>/OLD/OLD-12.
     */
    public static File getAttachmentDirectoryForIssue(
            final File attachDir, final String projectKey, final String issueKey) {
        File projectDir = new File(attachDir, projectKey);
        String issueDirName = IssueKey.format(projectKey, IssueKey.from(issueKey).getIssueNumber());
        return new File(projectDir, issueDirName);
    }

    /**
     * Only builds the File path for the new-style name; nothing is created on disk.
     */
    public static File createAttachmentFile(Attachment attachment, Issue issue) {
        return getNewAttachmentFile(attachment, AttachmentUtils.getAttachmentDirectory(issue));
    }

    /**
     * New-style thumbnail path <thumbsDir>/_thumb_<id>.png, e.g. id 42 gives _thumb_42.png.
     */
    public static File getThumbnailFile(Attachment attachment, Issue issue) {
        return getThumbnailFile(new AttachmentUtils.AttachmentAdapter((long) attachment.getID(), attachment.getFileName()),
                AttachmentUtils.getThumbnailDirectory(issue));
    }

    /**
     * Older thumbnail naming <id>_thumb_<filename>, e.g. id 42 and shot.jpg give
     * 42_thumb_shot.jpg.
     */
    public static File getLegacyThumbnailFile(Attachment attachment, Issue issue) {
        return getLegacyThumbnailFile(
                new AttachmentUtils.AttachmentAdapter((long) attachment.getID(), attachment.getFileName()),
                AttachmentUtils.getThumbnailDirectory(issue));
    }

    private static File getThumbnailFile(AttachmentUtils.AttachmentAdapter attachment, File thumbsDirectory) {
        return new File(thumbsDirectory, THUMBNAIL_DESIGNATION + attachment.getId() + ".png");
    }

    private static File getLegacyThumbnailFile(AttachmentUtils.AttachmentAdapter attachment, File thumbsDirectory) {
        return new File(thumbsDirectory, attachment.getId() + THUMBNAIL_DESIGNATION + attachment.getFilename());
    }

    private static File getNewAttachmentFile(Attachment attachment, File attachDir) {
        return new File(attachDir, XRAY_ATTACHMENT_PREFIX_DESIGNATION + attachment.getID());
    }

    private static File getNewAttachmentFile(int attachmentId, File attachDir) {
        return new File(attachDir, XRAY_ATTACHMENT_PREFIX_DESIGNATION + attachmentId);
    }

    /**
     * Moves the file at the path built from the old projectKey and issueKey under the path
     * manager's root to the new-style name in the issue's current directory. Returns empty when
     * the source is missing, including when a null issueKey yields an empty path.
     * FileUtils.moveFile throws IOException when the move fails, e.g. when the destination already
     * exists.
     */
    public static RavenOptional<File> moveAttachmentToNewIssue(final Attachment attachment,
                                                               final Issue issue, final String projectKey,
                                                               final String issueKey, final AttachmentPathManager attachmentPathManager)
            throws IOException {

        final File newFile = createAttachmentFile(attachment, issue);
        final String oldFilePath = RavenAttachmentUtils.getXrayAttachmentPath(attachment, issueKey, projectKey, attachmentPathManager);

        File oldFile = new File(oldFilePath);

        if (!oldFile.exists()) {
            logger.debug("oldFile not found {}", oldFilePath);
            return RavenOptional.empty();
        }

        FileUtils.moveFile(oldFile, newFile);

        return RavenOptional.of(newFile);
    }

    /**
     * Returns the prefixed file path under the path manager's root. Returns an empty string, after
     * logging an error, when issueKey or attachment is null; projectKey is not checked.
     */
    public static String getXrayAttachmentPath(final Attachment attachment, final String issueKey,
                                               final String projectKey, final AttachmentPathManager attachmentPathManager) {

        String xrayAttachmentPath = "";

        if (null != issueKey && null != attachment) {

            logger.debug("Raven attachment path variables({}, {}, {}, {} )", attachmentPathManager.getAttachmentPath(), projectKey, issueKey, attachment.getID());
            xrayAttachmentPath = RavenAttachmentUtils.getAttachmentPath(
                    attachmentPathManager.getAttachmentPath(),
                    projectKey,
                    issueKey,
                    attachment.getID());
            logger.debug("Raven attachment path {}", xrayAttachmentPath);
        } else
            logger.error("Either attachment or issue are null.");
        return xrayAttachmentPath;
    }

    /**
     * Copies the file URL, file name and MIME type into the evidence bean.
     */
    public static EvidenceBean mapAttachmentToEvidenceBean(final AttachmentBean attachment) {
        return new EvidenceBean(attachment.getFileURL(), attachment.getFileName(), attachment.getMimeType());
    }

    /**
     * Takes the low 64 bits of a random UUID, passed through Math.abs, for use as a file-name
     * prefix.
     */
    private static long getUUID() {
        return Math.abs(UUID.randomUUID().getLeastSignificantBits());
    }

    /**
     * Picks <random>_<wantedFileName> in Jira's temporary attachment directory, drawing new
     * numbers until the name is not taken; the file itself is not created. The canonical-path
     * check throws PathTraversalException when wantedFileName resolves outside that directory,
     * e.g. a name containing ../.
     */
    public static UniqueFile createUniqueFile(String wantedFileName) throws IOException, PathTraversalException {
        File targetDirectory = AttachmentUtils.getTemporaryAttachmentDirectory();
        long uuid;
        File targetFile;
        do {
            uuid = getUUID();
            targetFile = new File(targetDirectory, uuid + "_" + wantedFileName);
        } while (targetFile.exists());
        PathUtils.ensurePathInSecureDir(targetDirectory.getCanonicalPath(), targetFile.getCanonicalPath());
        return new UniqueFile(targetFile, uuid);
    }

    /**
     * Decodes the base64 content and stores it as one temporary attachment tied to the entity. It
     * registers that attachment in the session monitor, created if missing, so its file is deleted
     * if the session ends first. The service then converts it for the logged-in user, and the new
     * attachments' entity ids are returned. Empty content yields a zero-byte attachment.
     */
    public static List<Integer> createAttachment(
            RavenTemporaryAttachmentsMonitorLocator locator,
            RavenAttachmentService attachmentService,
            String attachmentContents,
            String filename,
            String contentType,
            Issue issueToAttach,
            int entityId,
            AttachmentEntityType entityType
    ) throws AttachmentException, IOException {
        RavenTemporaryAttachmentsMonitor monitor = locator.getMonitor(true);

        List<Long> tempAttachmentIds = new ArrayList<>();

        byte[] content = new Base64().decode(attachmentContents);
        long fileSize = content.length;

        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(content);
            RavenTemporaryAttachment ffTempAttachment =
                    attachmentService.createTemporaryAttachment(
                            inputStream, filename, contentType, fileSize, issueToAttach, entityId, entityType);
            monitor.add(ffTempAttachment);
            tempAttachmentIds.add(ffTempAttachment.getId());
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // Conversion receives the list holding the single temporary id created above, together
        // with the same monitor.
        return attachmentService.convertTemporaryAttachments(
                UserUtil.getLoggedInUser(), issueToAttach, entityId, entityType, tempAttachmentIds, monitor)
                .stream()
                .map(Entity::getID)
                .collect(Collectors.toList());
    }


    /**
     * Pairs the chosen file with the random number used in its name, so callers can reuse that
     * number.
     */
    public static class UniqueFile {
        private final File file;
        private final long uuid;

        UniqueFile(File file, long uuid) {
            super();
            this.file = file;
            this.uuid = uuid;
        }

        public File getFile() {
            return file;
        }

        public long getUuid() {
            return uuid;
        }

    }

    /**
     * Formats the limit with FileSize.format; a configured value of zero or less displays the
     * literal "10 MB".
     */
    public static String getMaxSizePretty() {
        final long maxSize = getMaxSize();
        if (maxSize > 0) {
            return FileSize.format(maxSize);
        }
        return "10 MB";
    }

    /**
     * Reads webwork.multipart.maxSize from application properties. Blank or unparsable values give
     * 10485760; any parsable number, even zero or negative, is returned as is.
     */
    public static long getMaxSize() {
        final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        final String maxSize = applicationProperties.getString("webwork.multipart.maxSize");
        if (StringUtils.isBlank(maxSize)) {
            return TEN_MB_IN_BYTES;
        }
        try {
            return Long.parseLong(maxSize);
        } catch (NumberFormatException ex) {
            return TEN_MB_IN_BYTES;
        }
    }
}
