package com.soldara.raven.csvimport.attachment;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.plugins.importer.external.beans.ExternalAttachment;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.csvimport.CSVTestStepValueBean;
import com.soldara.raven.csvimport.IssueFieldValues;
import com.soldara.raven.service.PermissionService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the files that the attachment cells of a file import name, for the issues and for their
 * steps. Names are separated by commas; a relative name is read from the import attachments
 * folder of the home directory, and only an administrator may name files outside that folder.
 */
public class AttachmentImportHelper {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentImportHelper.class);
    private static final String SEPARATOR = ",";
    private static final String FILE_SCHEME = "file:";

    private final AttachmentPathManager attachmentPathManager;
    private final JiraHome jiraHome;
    private final PermissionService permissionService;
    private File importDirectory;

    public AttachmentImportHelper(final AttachmentPathManager attachmentPathManager, final JiraHome jiraHome,
                                  final PermissionService permissionService) {
        this.attachmentPathManager = attachmentPathManager;
        this.jiraHome = jiraHome;
        this.permissionService = permissionService;
    }

    /**
     * Makes sure the import attachments folder exists before an import reads from it.
     */
    public void prepare() {
        importDirectory = jiraHome.getImportAttachmentsDirectory();
        // A folder that cannot be created only logs a warning; relative names then end as "not
        // found".
        if (importDirectory != null && !importDirectory.isDirectory() && !importDirectory.mkdirs()) {
            logger.warn("Unable to create the import attachments directory {}", importDirectory);
        }
    }

    /**
     * The attachments of an issue cell; names that give no readable file are left out.
     */
    public List<ExternalAttachment> parseAttachments(final String value) {
        // All attachments of one cell share this creation time.
        final Date created = new Date();
        return splitNames(value).stream()
                .map(name -> resolveFile(name, null))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(file -> new ExternalAttachment(file.getName(), file, created))
                .collect(Collectors.toList());
    }

    /**
     * Gives each step of the issue the files its "Step Attachments" value names.
     */
    public void importAttachments(final ExternalIssue externalIssue, final IssueFieldValues fieldValues,
                                  final ImportLogger importLogger) {
        for (final CSVTestStepValueBean step : fieldValues.getCsvStepValues()) {
            step.getAttachmentPaths().ifPresent(paths -> splitNames(paths).forEach(name -> resolveFile(name, importLogger)
                    .map(file -> AttachmentBean.builder()
                            .fileName(file.getName())
                            .filePath(file.getPath())
                            .fileSize(file.length())
                            .createdDate(new Date())
                            .build())
                    .ifPresent(step::addAttachment)));
        }
    }

    /**
     * The attachments of the issue whose files are still there to be read.
     */
    public Collection<ExternalAttachment> getAttachments(final ExternalIssue issue, final ImportLogger importLogger) {
        final List<ExternalAttachment> attachments = issue.getAttachments();
        if (attachments == null) {
            return Collections.emptyList();
        }
        final List<ExternalAttachment> readable = new ArrayList<>();
        for (final ExternalAttachment attachment : attachments) {
            // A file may have gone or become unreadable since its cell was parsed.
            if (attachment.getAttachment() != null && attachment.getAttachment().canRead()) {
                readable.add(attachment);
            } else {
                importLogger.warn("Attachment %s cannot be read", attachment.getName());
            }
        }
        return readable;
    }

    private List<String> splitNames(final String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        // StringUtils.split drops empty tokens; with the trim and filter, "a.png, ,b.png" gives
        // ["a.png", "b.png"].
        return Arrays.stream(StringUtils.split(value, SEPARATOR))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * Every failure becomes a warning and an empty result, so one bad name never stops the rest of
     * the import.
     */
    private Optional<File> resolveFile(final String name, final ImportLogger importLogger) {
        try {
            // A "file:" name must be an absolute URI; a malformed one throws
            // IllegalArgumentException, which is caught below.
            File file = StringUtils.startsWithIgnoreCase(name, FILE_SCHEME) ? new File(URI.create(name)) : new File(name);
            if (!file.isAbsolute()) {
                file = new File(getImportDirectory(), name);
            }
            // Checks run on the canonical path, so ".." parts and symbolic links cannot carry a
            // relative name out of the import folder.
            file = file.getCanonicalFile();
            if (!file.isFile() || !file.canRead()) {
                warn(importLogger, "Attachment %s not found", name);
                return Optional.empty();
            }
            // An administrator may name any readable file outside the import folder; others get
            // nothing there.
            if (!isInImportDirectory(file) && !permissionService.isAdmin()) {
                warn(importLogger, "Attachment %s is outside the import attachments directory", name);
                return Optional.empty();
            }
            // This applies to administrators too: a file already in the attachment store is never
            // taken again.
            if (isInAttachmentStore(file)) {
                warn(importLogger, "Attachment %s is a stored attachment of another issue", name);
                return Optional.empty();
            }
            return Optional.of(file);
        } catch (IOException | IllegalArgumentException e) {
            warn(importLogger, "Attachment %s cannot be read: %s", name, e.getMessage());
            return Optional.empty();
        }
    }

    private File getImportDirectory() {
        // Covers callers that skip prepare(); the folder may still stay null.
        if (importDirectory == null) {
            prepare();
        }
        return importDirectory;
    }

    private boolean isInImportDirectory(final File file) throws IOException {
        final File directory = getImportDirectory();
        // When no import folder is known, this is false, so only an administrator gets any file.
        return directory != null && isUnder(file, directory.getCanonicalFile());
    }

    private boolean isInAttachmentStore(final File file) throws IOException {
        final String attachmentPath = attachmentPathManager.getAttachmentPath();
        return StringUtils.isNotBlank(attachmentPath) && isUnder(file, new File(attachmentPath).getCanonicalFile());
    }

    private static boolean isUnder(final File file, final File directory) {
        // Path.startsWith compares whole name elements, so "/home/import2/a.png" is not under
        // "/home/import", though the plain strings share a prefix.
        return file.toPath().startsWith(directory.toPath());
    }

    private static void warn(final ImportLogger importLogger, final String message, final Object... args) {
        if (importLogger != null) {
            importLogger.warn(message, args);
        } else {
            // Without an import logger, the warning goes to the class log, formatted here.
            logger.warn(String.format(message, args));
        }
    }
}
