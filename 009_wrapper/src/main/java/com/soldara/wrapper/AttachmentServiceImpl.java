/*
 * Locates Jira attachment files and directories, using the attachment configuration looked up from
 * OSGi on each call. Issue directories come from FileAttachments under the configured base path.
 * Lookups by attachment id try that location first and then a legacy layout keyed by the project's
 * original key. The hybrid attachment methods share one step that resolves the issue directory and
 * appends a file name. A missing base path throws AttachmentsDisabledException, and a key without
 * a project key throws RuntimeException.
 */
package com.soldara.wrapper;

import com.atlassian.dc.filestore.api.FileStore;
import com.atlassian.dc.filestore.api.compat.FilesystemPath;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentConfig;
import com.atlassian.jira.config.util.AttachmentConfigManager;
import com.atlassian.jira.config.util.AttachmentConfigStore;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentKey;
import com.atlassian.jira.issue.attachment.AttachmentKeys;
import com.atlassian.jira.issue.attachment.AttachmentsDisabledException;
import com.atlassian.jira.issue.attachment.FileAttachments;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

public class AttachmentServiceImpl implements AttachmentService {

    /**
     * Relative path that getLocalAttachmentBasePath joins under the Jira home, independent of the
     * configured attachment path.
     */
    private static String ATTACHMENTS_DIR = PathUtils.joinPaths("data", "attachments");

    @Override
    public File getAttachmentFile(final Attachment attachment) {
        // Delegates with the attachment's id and issue; the id becomes the file name inside the
        // issue directory.
        return getAttachmentFile(attachment.getId(), attachment.getIssue());
    }
    
    @Override
    public String getDefaultAttachmentPath() {
        // An unset attachment path yields an empty string, not null.
        return getAttachmentConfig()
                .getAttachmentPath()
                .map(FileStore.Path::getPathName)
                .orElse("");
    }

    /**
     * Checks the current layout first and the legacy one second. For attachment 42 of issue NEW-7
     * whose project's original key is OLD, the fallback is base/OLD/OLD-7/42. Throws
     * RuntimeException when neither file exists.
     */
    private File getAttachmentFile(final long attachmentId, final Issue issue) {
        final AttachmentDirectoryKey attachmentKey = new AttachmentDirectoryKey(issue);
        final FileStore.Path attachmentDirectoryForIssue = getAttachmentDirectory(attachmentKey);
        // The FileStore path is turned into a java.io.File so that existence can be checked on the
        // local file system.
        final File attachmentFile = getNewAttachmentFile(attachmentId, pathToFile(attachmentDirectoryForIssue));
        if (attachmentFile.exists()) {
            return attachmentFile;
        }
        // Only reached when the current-layout file is absent; this call itself throws
        // AttachmentsDisabledException if the base path or legacy directory can't be resolved.
        final File legacyAttachmentDirectory = getLegacyAttachmentDirectory(issue);
        final File legacyFile = getNewAttachmentFile(attachmentId, legacyAttachmentDirectory);
        if (legacyFile.exists()) {
            return legacyFile;
        }
        throw new RuntimeException("Attachment with id " + attachmentId + " not found for issue " + issue.getId());
    }

    /**
     * Wraps the static variant, turning both a missing base path and an empty result into
     * AttachmentsDisabledException.
     */
    private File getLegacyAttachmentDirectory(final Issue issue) {
        final FileStore.Path basePath = getAttachmentBasePathStore()
                .orElseThrow(() -> new AttachmentsDisabledException("Base path cannot be found because attachments are disabled"));
        return getLegacyAttachmentDirectory(issue, basePath.toString())
                    .orElseThrow(() -> new AttachmentsDisabledException("Legacy attachment directory cannot be found because attachments are disabled"));
    }

    /**
     * Empty when the root name is null, the root does not exist on disk, or the issue has no
     * project; otherwise the directory is built without checking that it exists.
     */
    private static Optional<File> getLegacyAttachmentDirectory(
            final Issue issue,
            final String rootDirName) {
        if (Objects.nonNull(rootDirName)) {
            File rootPath = new File(rootDirName);
            if (rootPath.exists()) {
                Project project = issue.getProjectObject();
                if (Objects.nonNull(project)) {
                    final String projectOriginalKey = project.getOriginalKey();
                    return Optional.of(getAttachmentDirectory(rootPath, projectOriginalKey, issue.getKey()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves the current-layout issue directory; a null project key fails with RuntimeException
     * before the configuration is read.
     */
    private FileStore.Path getAttachmentDirectory(final AttachmentDirectoryKey attachmentDirectoryKey) {
        final String projectKey = attachmentDirectoryKey.getProjectKey();
        if (projectKey == null) {
            throw new RuntimeException("Project not found when getting attachments from issue");
        }

        // An absent configured path is reported as AttachmentsDisabledException.
        return getAttachmentBasePathStore()
                .map(rootPath -> getAttachmentDirectory(rootPath, attachmentDirectoryKey))
                .orElseThrow(() -> new AttachmentsDisabledException("Path cannot be found because attachments are disabled"));
    }

    private static File getAttachmentDirectory(
            final File rootDir,
            final String originalProjectKey,
            final String issueKey
    ) {
        File project = new File(rootDir, originalProjectKey);
        // Only the numeric part of the issue key is kept and re-prefixed with the original project
        // key, so NEW-7 under original key OLD maps to OLD/OLD-7.
        final long issueNumber = IssueKey.from(issueKey).getIssueNumber();
        final String key = IssueKey.format(originalProjectKey, issueNumber);
        return new File(project, key);
    }

    /**
     * Attachment files are named by the decimal id alone, so id 42 gives directory/42.
     */
    private static File getNewAttachmentFile(long attachmentId, File attachmentDirectory) {
        return new File(attachmentDirectory, String.valueOf(attachmentId));
    }

    private static File pathToFile(final FileStore.Path path) {
        return new File(path.toString());
    }
    
    /**
     * FilesystemPath values are rendered with toString and any other FileStore path with
     * getPathName; empty when no attachment path is configured.
     */
    @Override
    public Optional<String> getAttachmentBasePath() {
        return getAttachmentBasePathStore()
                .map(path -> {
                    if (path instanceof FilesystemPath) {
                        return path.toString();
                    }
                    return path.getPathName();
                });
    }

    /**
     * Each of these accessors fetches its component from OSGi on every call; nothing is held in
     * fields.
     */
    @SuppressWarnings("deprecation")
	private AttachmentConfig getAttachmentConfig() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(AttachmentConfigStore.class).getConfig();
    }

    @SuppressWarnings("deprecation")
	private AttachmentManager getAttachmentManager(){
        return ComponentAccessor.getOSGiComponentInstanceOfType(AttachmentManager.class);
    }

    @SuppressWarnings("deprecation")
	private AttachmentConfigManager getAttachmentConfigManager() { return ComponentAccessor.getOSGiComponentInstanceOfType(AttachmentConfigManager.class); }

    /**
     * Shared by the directory, legacy and base-path lookups; empty when the configuration has no
     * attachment path.
     */
    private Optional<FileStore.Path> getAttachmentBasePathStore() {
        return getAttachmentConfig().getAttachmentPath();
    }

    /**
     * Delegates the layout under the root to FileAttachments, passing the key's project and issue
     * keys.
     */
    private static FileStore.Path getAttachmentDirectory(
            final FileStore.Path rootPath,
            final AttachmentDirectoryKey attachmentDirectoryKey
    ) {
        return FileAttachments.getAttachmentDirectoryForIssue(rootPath, attachmentDirectoryKey.getProjectKey(),
                attachmentDirectoryKey.getIssueKey());
    }

    @Override
    public boolean isAttachmentsEnabled() {
        return getAttachmentConfig().isAttachmentsEnabled();
    }

    /**
     * Wraps the resolved issue directory itself, not a file within it, in a HybridFileAttachment.
     */
    @Override
    public AttachmentFile getAttachmentDirectoryForIssue(final Issue issue) {
        final AttachmentDirectoryKey attachmentDirectoryKey = new AttachmentDirectoryKey(issue);
        final FileStore.Path attachmentDirectory = getAttachmentDirectory(attachmentDirectoryKey);
        return new HybridFileAttachment(attachmentDirectory);
    }

    /**
     * Looks the attachment up by id through AttachmentManager, derives its AttachmentKey and
     * resolves its full path from the configured root; the int id is widened to long for the
     * lookup.
     */
    @Override
    public File getOldAttachmentFile(final AttachmentFile attachmentDir, final int id, final String filename) {
        final FileStore.Path attachmentRootDirectory = getAttachmentBasePathStore().orElseThrow(
                () -> new AttachmentsDisabledException("Path cannot be found because attachments are disabled"));
        final AttachmentKey attachmentKey = AttachmentKeys.from(getAttachmentManager().getAttachment((long) id));
        return new File(FileAttachments.getAttachmentPathFromRoot(attachmentKey, attachmentRootDirectory).toString());
    }

    @Override
    public void checkValidAttachmentDirectory(final Issue issue) throws AttachmentException {
    }

    @Override
    public File getTemporaryAttachmentDirectory() {
        return getAttachmentConfigManager().getTemporaryAttachmentDirectory();
    }

    @Override
    public void enableAttachmentSupport() {
    }

    /**
     * Resolves the issue directory, which may throw, and appends the file name; the returned
     * Optional is never empty.
     */
    private Optional<AttachmentFile> getHybridAttachmentFile(
        final AttachmentDirectoryKey attachmentDirectoryKey,
        final String filename
    ) {
        FileStore.Path attachmentDirectory = getAttachmentDirectory(attachmentDirectoryKey);
        return Optional.of(new HybridFileAttachment(attachmentDirectory.path(filename)));
    }

    @Override
    public Optional<AttachmentFile> getJiraHybridAttachmentFile(
        final long attachmentId,
        final AttachmentDirectoryKey attachmentDirectoryKey
    ) {
        // The file name is the id alone, matching the naming used by getNewAttachmentFile.
        return getHybridAttachmentFile(attachmentDirectoryKey, String.valueOf(attachmentId));
    }

    @Override
    public Optional<AttachmentFile> getJiraAttachmentFile(final Attachment attachment, final Issue issue) {
        final AttachmentDirectoryKey attachmentDirectoryKey = new AttachmentDirectoryKey(issue);
        // The key is built from the issue argument, not from the attachment's own issue.
        return getHybridAttachmentFile(attachmentDirectoryKey, String.valueOf(attachment.getId()));
    }

    @Override
    public Optional<AttachmentFile> getPrefixedHybridAttachmentFile(
            final String prefix,
            final long attachmentId,
            final AttachmentDirectoryKey attachmentDirectoryKey
    ) {
        // The prefix is joined directly to the id, so prefix p_ and id 42 give the file name p_42.
        return getHybridAttachmentFile(attachmentDirectoryKey, prefix + attachmentId);
    }

    @Override
    public Optional<AttachmentFile> createPrefixedHybridAttachmentFile
            (
        final String prefix,
            final long attachmentId,
            final AttachmentDirectoryKey attachmentDirectoryKey
    ) {
        // Resolves the same path as getPrefixedHybridAttachmentFile, building it inline instead of
        // through the shared step.
        FileStore.Path attachmentPath =getAttachmentDirectory(attachmentDirectoryKey);
        attachmentPath = attachmentPath.path(prefix + attachmentId);
        return Optional.of(new HybridFileAttachment(attachmentPath));
    }

    @Override
    public Optional<String> getLocalAttachmentBasePath() {
        // Built from the Jira home path, not the configured attachment path, so it can differ from
        // getAttachmentBasePath; always present.
        return Optional.of(ComponentAccessor.getComponent(JiraHome.class).getHomePath() + "/" + ATTACHMENTS_DIR);
    }
}
