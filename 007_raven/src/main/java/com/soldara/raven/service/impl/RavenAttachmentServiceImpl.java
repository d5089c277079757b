/*
 * Stores and manages attachments for entities linked to Jira issues, identified by an entity id
 * and an AttachmentEntityType. Uploads, whether from a stream, a multipart request or Base64
 * evidence, are first checked for permission, size and file name, then written to a uniquely named
 * temporary file and registered as a RavenTemporaryAttachment in the monitor returned by the
 * locator. Conversion later looks those temporary attachments up by id, creates an attachment
 * record in the repository and moves or copies the file into the issue's attachment location.
 * Deletion removes files before records, so a record is only dropped once its file is gone or
 * cannot be located. Cloning copies files, either into a new Raven attachment or into a native
 * Jira issue attachment.
 */
package com.soldara.raven.service.impl;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.LimitedOutputStream;
import com.atlassian.jira.util.PathTraversalException;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.jira.web.util.FileNameCharacterCheckerUtil;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitor;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.bean.TestRunStepAttachmentBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.repository.AttachmentRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.ofbiz.core.util.UtilDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import webwork.config.Configuration;
import webwork.multipart.MultiPartRequestWrapper;

public class RavenAttachmentServiceImpl implements RavenAttachmentService {

    private static final Logger log = LoggerFactory.getLogger(RavenAttachmentServiceImpl.class);

    /**
     * Built in the constructor rather than injected; validateFileName uses it to report any
     * disallowed characters in a file name.
     */
    private final FileNameCharacterCheckerUtil fileNameChecker;
    private final JiraAuthenticationContext authContext;
    private final RavenTemporaryAttachmentsMonitorLocator monitorLocator;
    private final MimeManager mimeManager;
    private final I18nHelper.BeanFactory i18nBeanFactory;

    private final AttachmentService attachmentService;
    private final AttachmentRepository attachmentRepository;
    private final IssueManager issueManager;
    private final TestRunDAO testRunDao;

    /**
     * I18n helper pointing to the current user's locale.
     */
    private final I18nHelper i18nHelper;

    /**
     * Collaborators are injected, except the MimeManager, which is looked up through
     * ComponentAccessor, and the file name checker, which is created here.
     */
    public RavenAttachmentServiceImpl(AttachmentService attachmentService,
    		AttachmentRepository attachmentRepository,
                                          RavenTemporaryAttachmentsMonitorLocator monitorLocator,
                                          IssueManager issueManager,
                                          I18nHelper.BeanFactory i18nBeanFactory,
                                          TestRunDAO testRunDAO,
                                          JiraAuthenticationContext authContext) {
        this.mimeManager = ComponentAccessor.getComponent(MimeManager.class);
        this.attachmentService = attachmentService;
        this.attachmentRepository = attachmentRepository;
        this.monitorLocator = monitorLocator;
        this.issueManager = issueManager;
        this.testRunDao = testRunDAO;
        // The helper is taken once, at construction, so messages built from i18nHelper use the
        // locale of whichever user was current then; the storeAttachment* methods instead ask
        // i18nBeanFactory for a helper per call.
        this.i18nHelper = authContext.getI18nHelper();
        this.i18nBeanFactory = i18nBeanFactory;
        this.authContext = authContext;
        this.fileNameChecker = new FileNameCharacterCheckerUtil();
    }

    /**
     * Checks the arguments first, so blank names, blank content types or a null stream fail before
     * any permission lookup or file I/O happens. Then it checks that the issue allows temporary
     * attachments and that its directory is usable, and only then writes the file with the issue
     * id recorded.
     */
    @Override
    public RavenTemporaryAttachment createTemporaryAttachment(InputStream inputStream, String filename, String contentType, long filesize, Issue issue, int entityId, AttachmentEntityType entityType) throws AttachmentException {
        Assertions.notBlank("fileName", filename);
        Assertions.notBlank("contentType", contentType);
        Assertions.notNull("stream", inputStream);
        if (issue == null) throw new IllegalArgumentException("'issue' cannot be null.");

        // Throws AttachmentException carrying the first permission error, or fails when the
        // attachment directory for the issue cannot be used.
        validateIssueForAttachment(issue);
        return storeTemporaryAttachment(inputStream, filename, contentType, filesize, issue.getId(), entityId, entityType);
    }

    /**
     * Issue-less variant. It performs no permission or directory check and stores the attachment
     * with a null issue id and a null entity id.
     */
    @Override
    public RavenTemporaryAttachment createTemporaryAttachment(final InputStream inputStream, final String filename, final String contentType, final long filesize, AttachmentEntityType entityType)
            throws AttachmentException {
        return storeTemporaryAttachment(inputStream, filename, contentType, filesize, null, null, entityType);
    }

    /**
     * Writes the data from the given input stream to a temporary file and returns it as a temporary attachment object.
     * The issueId and entityId parameters are optional.
     *
     * @param inputStream the data to read
     * @param filename    name of the attachment
     * @param contentType the content type of the file
     * @param filesize    the size of the file in bytes
     * @param issueId     an optional issue id or <tt>null</tt>
     * @return a new temporary attachment with the data from the input stream and the given properties
     * @throws AttachmentException if any error occured while writing to the temporary file
     */
    @NotNull
    private RavenTemporaryAttachment storeTemporaryAttachment(final InputStream inputStream, final String filename, final String contentType, final long filesize, @Nullable final Long issueId, @Nullable final Integer entityId, final AttachmentEntityType entityType) throws AttachmentException {
        // The size checks run in this order: a negative size is a programming error and raises
        // IllegalArgumentException, while a zero or oversized file is a user error and raises
        // AttachmentException. All of them run before any file is created.
        if (filesize < 0) {
            throw new IllegalArgumentException("size must be >= 0.");
        }

        if (filesize == 0) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.file.zero", filename));
        }

        final long maxSize = getMaxUploadSize();
        // For example, with a configured maximum of 10485760 bytes, a declared size of 10485761 is
        // rejected here and the message shows the formatted limit.
        if (filesize > maxSize) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.file.large", filename, FileSize.format(maxSize)));
        }

        // The name is validated before createUniqueFile, so a bad name never leaves a temporary
        // file behind.
        validateFileName(filename);

		// Both variables are declared outside the try so the catch block can close the stream and
		// delete a partly written file.
		RavenAttachmentUtils.UniqueFile uniqueFile = null;
		LimitedOutputStream os = null;
        try {
            // createUniqueFile may throw PathTraversalException, which is handled by the last
            // catch block.
            uniqueFile = RavenAttachmentUtils.createUniqueFile(filename);
            
            // The limit is the declared size. A stream that delivers more bytes than declared
            // fails during the copy with TooBigIOException instead of growing the file without
            // bound.
            os = limitedStream(new FileOutputStream(uniqueFile.getFile()), filesize);

            IOUtils.copy(inputStream, os);
            // Closing flushes the buffered bytes into the file before the size comparison and
            // before the file is handed out.
            os.close();

			// validate the file size
			if (os.getCurrentLength() != filesize) {
				deleteFileIfExists(uniqueFile.getFile());

				final String msg = os.getCurrentLength() == 0 ? i18nHelper.getText("attachfile.error.io.bad.size.zero", filename)
						: i18nHelper.getText("attachfile.error.io.bad.size", filename, String.valueOf(os.getCurrentLength()), String.valueOf(filesize));
				throw new AttachmentException(msg);
			}

			// The attachment is registered only after the size check passes. addToSessionMonitor
			// deletes the file and throws if no monitor is available.
			RavenTemporaryAttachment rta = new RavenTemporaryAttachment(uniqueFile.getUuid(), issueId, entityId, entityType, uniqueFile.getFile(), filename, contentType);
			addToSessionMonitor(rta);
			return rta;
        }

        // in case anything goes wrong, if the temp file exists,
        // delete it.
        catch (final IOException e) {
            // The exception may occur before the close() above, so the stream is closed here
            // quietly to release the file handle before the delete.
            IOUtils.closeQuietly(os);

            if (uniqueFile != null) {
                deleteFileIfExists(uniqueFile.getFile());
            }

            // This is the overflow raised by the limited stream. The message reports
            // getNextSize(), the size the file would have reached with the rejected write.
            if (e instanceof LimitedOutputStream.TooBigIOException) {
                final LimitedOutputStream.TooBigIOException rte = (LimitedOutputStream.TooBigIOException) e;
                throw new AttachmentException(i18nHelper.getText("attachfile.error.file.large",
                        filename,
                        FileSize.format(rte.getNextSize())));
            }

            log.debug("I/O error occured while attaching file.", e);
            throw new AttachmentException(i18nHelper.getText("attachfile.error.io.error", filename, e.getMessage()), e);
		} catch (PathTraversalException e) {
			throw new AttachmentException(i18nHelper.getText("attachfile.error.io.error", filename, e.getMessage()), e);
        }

    }

    /**
     * Takes an upload already parsed by the multipart wrapper and moves its temporary file into a
     * new unique file instead of copying the bytes.
     */
    @Override
    public RavenTemporaryAttachment createTemporaryAttachment(MultiPartRequestWrapper multipartRequestWrapper, String fileParamName, Issue issue, int entityId, AttachmentEntityType entityType) throws AttachmentException {
        if (issue == null) throw new IllegalArgumentException("'issue' cannot be null.");

        // Only the exceptions matter here: too large, empty or an invalid name. With filesRequired
        // false, a missing file returns false instead of throwing and is caught by the null check
        // below.
        hasValidUpload(multipartRequestWrapper, fileParamName, false); //ensure file exists and is OK.

        File tempFile = multipartRequestWrapper.getFile(fileParamName);
        if (tempFile == null) {
            log.warn(String.format("Could not create attachment. No file found in MultiPartRequestWrapper. File param name: %s. Request wrapper filenames: %s.",
                    fileParamName,
                    CollectionBuilder.list(multipartRequestWrapper.getFileNames())));
            // Returns null rather than throwing when the parameter holds no file, so callers must
            // handle a null result.
            return null;
        }

        // The permission and directory check runs after the file is known to exist but before it
        // is moved, so a denied request leaves the upload where the wrapper put it.
        validateIssueForAttachment(issue);

        // The display name and content type come from the multipart metadata. The unique file name
        // on disk is derived from the temporary file's own name.
        String filename = multipartRequestWrapper.getFilesystemName(fileParamName);
        String contentType = multipartRequestWrapper.getContentType(fileParamName);

        try {
            RavenAttachmentUtils.UniqueFile file = RavenAttachmentUtils.createUniqueFile(tempFile.getName());
            // After this call the wrapper's temporary file no longer exists at its old path.
            moveAttachmentFile(tempFile, file.getFile());
            final Long issueId = issue == null ? null : issue.getId();
            RavenTemporaryAttachment temporaryAttachment = new RavenTemporaryAttachment(file.getUuid(), issueId, entityId, entityType, file.getFile(), filename, contentType);
            addToSessionMonitor(temporaryAttachment);
            return temporaryAttachment;

        } catch (IOException e) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.io.error", fileParamName, e.getMessage()), e);
		} catch (PathTraversalException e) {
			throw new AttachmentException(i18nHelper.getText("attachfile.error.io.error", fileParamName, e.getMessage()), e);
		}

    }

    /**
     * Moves the given file to the target file.
     */
    private void moveAttachmentFile(File tempFile, File targetFile) throws AttachmentException {
        try {
            FileUtils.moveFile(tempFile, targetFile);
        } catch (IOException ioe) {
            // The IOException is logged here with its stack trace because the thrown
            // AttachmentException carries only the message, not the cause.
            final String msg = i18nHelper.getText("attachfile.error.move",
                    tempFile.getAbsolutePath(),
                    targetFile.getAbsolutePath(), ioe);
            log.error(msg, ioe);
            throw new AttachmentException(msg);
        }
    }

    /**
     * A blank content type short-circuits to false without checking size or name. The result is
     * true only when a content type is present and the file passes validateUploadedFile.
     */
    private boolean hasValidUpload(MultiPartRequestWrapper multipartRequestWrapper, String fileParamName, boolean filesRequired) throws AttachmentException {
        File file = multipartRequestWrapper.getFile(fileParamName);
        final String filename = multipartRequestWrapper.getFilesystemName(fileParamName);
        return StringUtils.isNotBlank(multipartRequestWrapper.getContentType(fileParamName))
                && validateUploadedFile(file, filename, filesRequired, multipartRequestWrapper.getContentLength());
    }


    /**
     * When the size check reports no usable file, this throws only if files are required and
     * otherwise returns false. The file name is validated only once the size is acceptable.
     */
    private boolean validateUploadedFile(final File file, String filename, boolean filesRequired, final int uploadSize) throws AttachmentException {
        boolean isValid = checkFileSize(file, filename, uploadSize);
        if (!isValid) {
            if (filesRequired) {
                throw new AttachmentException(i18nHelper.getText("attachfile.error.filerequired"));
            }
        } else {
            //ok filesize is valid, verify the filename doesn't have any invalid characters!
            validateFileName(filename);
        }

        return isValid;
    }

    /**
     * Handles three cases. No file and no name means nothing was uploaded and returns false. A
     * name without a stored file means the upload was dropped, so the whole request length is
     * compared with the maximum (for example 12 MB against a 10 MB limit gives the too-large
     * error; anything smaller gives the zero-size error). An existing but empty file also gives
     * the zero-size error.
     */
    private boolean checkFileSize(final File file, final String filename, final int uploadSize) throws AttachmentException {
        if (file == null) {
            if (filename != null) {
                final long maxSize = getMaxUploadSize();
                if (uploadSize > maxSize) {
                    throw new AttachmentException(i18nHelper.getText("attachfile.error.file.large", filename, FileSize.format(maxSize)));
                } else {
                    throw new AttachmentException(i18nHelper.getText("attachfile.error.file.zero", filename));
                }
            }
            return false;
        }
        if (file.length() == 0) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.file.zero", filename));
        }

        return true;
    }

    /**
     * Passes a null filter, so each attachment keeps its temporary file name.
     */
    @Override
    public List<Attachment> convertTemporaryAttachments(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor) throws AttachmentException {
        return convertTemporaryAttachments(user,issueObject,entityId, entityType,selectedAttachments,null, temporaryAttachmentsMonitor);
    }

    /**
     * Retaining the original copies each temporary file instead of moving it, and leaves the
     * monitor's entries in place.
     */
    @Override
    public List<Attachment> convertTemporaryAttachmentsRetainOriginal(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor) throws AttachmentException {
        return convertAttachments(user,issueObject,entityId, entityType,selectedAttachments,null, temporaryAttachmentsMonitor, true);
    }

    /**
     * A non-null filter replaces the file name of every converted attachment with that same value.
     */
    @Override
    public List<Attachment> convertTemporaryAttachments(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, String filter, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor) throws AttachmentException {
        return convertAttachments(user,issueObject,entityId, entityType,selectedAttachments,filter, temporaryAttachmentsMonitor, false);
    }

    /**
     * Ids missing from the monitor are skipped silently. The result holds only attachments
     * actually created, in the order their ids were given.
     */
    private List<Attachment> convertAttachments(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, String filter, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor, boolean retainOriginal) throws AttachmentException {
        Assertions.notNull("issueObject", issueObject);
        Assertions.notNull("selectedAttachments", selectedAttachments);
        Assertions.notNull("temporaryAttachmentsMonitor", temporaryAttachmentsMonitor);

        final List<Attachment> attachments = new ArrayList<>();

        for (Long attachmentId : selectedAttachments) {
            final TemporaryAttachment temporaryAttachment = temporaryAttachmentsMonitor.getById(attachmentId);
            if (temporaryAttachment != null) {
                // Each attachment receives its own timestamp taken at the moment it is converted,
                // not one shared time for the batch.
                final Attachment attachment = createAttachment(temporaryAttachment.getFile(),
                        filter != null? filter : temporaryAttachment.getFilename(),
                        temporaryAttachment.getContentType(),
                        user, issueObject,
                        entityId,
                        entityType,
                        UtilDateTime.nowTimestamp(),retainOriginal);

                // createAttachment returns null when the file or name is missing, and such entries
                // are left out of the result.
                if (attachment != null) {
                    attachments.add(attachment);
                }
            }
        }

        //clear the monitor..
        if (!retainOriginal) {
            // Clears every entry for this entity, not just the selected ids, so unselected
            // temporary attachments of the same entity are dropped from the monitor too.
            temporaryAttachmentsMonitor.clearEntriesForEntity(entityId, entityType);
        }

        return attachments;
    }

    /**
     * Reports permission problems as an ErrorCollection instead of throwing; an empty collection
     * means the issue accepts attachments.
     */
    @Override
    public ErrorCollection canAttachFiles(final Issue issue) {
        JiraServiceContext ctx = createServiceContext();
        attachmentService.canCreateAttachments(ctx, issue);
        return ctx.getErrorCollection();
    }

    /**
     * The buffer sits inside the limited stream, so bytes are counted against the limit as they
     * are written, before buffering.
     */
    private LimitedOutputStream limitedStream(final OutputStream os, final long limit) {
        return new LimitedOutputStream(new BufferedOutputStream(os), limit);
    }

    /**
     * Permission errors are reported before directory problems because the permission check runs
     * first.
     */
    private void validateIssueForAttachment(final Issue issue) throws AttachmentException {
        //validate the permissions..
        JiraServiceContext ctx = createServiceContext();
        attachmentService.canCreateTemporaryAttachments(ctx, issue);
        throwIfErrors(ctx.getErrorCollection());

        //ensure we can store the file!
        checkValidAttachmentDirectory(issue);
    }


    /**
     * Each call gets a fresh SimpleErrorCollection, so errors from one check never leak into
     * another.
     */
    private JiraServiceContext createServiceContext() {
        return new JiraServiceContextImpl(authContext.getLoggedInUser(),
                new SimpleErrorCollection(),
                authContext.getI18nHelper());
    }

    private void checkValidAttachmentDirectory(final Issue issue) throws AttachmentException {
        AttachmentUtils.checkValidAttachmentDirectory(issue);
    }

    /**
     * When the locator returns no monitor, the file is deleted so it is not left orphaned, and the
     * upload fails with an error.
     */
    private void addToSessionMonitor(RavenTemporaryAttachment temporaryAttachment) throws AttachmentException {
        final RavenTemporaryAttachmentsMonitor monitor = monitorLocator.getMonitor(true);
        if (monitor != null) {
            monitor.add(temporaryAttachment);
        } else //no monitor available: discard the temporary file
        {
            deleteFileIfExists(temporaryAttachment.getFile());
            throw new AttachmentException(i18nHelper.getText("attachfile.error.session.error", temporaryAttachment.getFilename()));
        }
    }

    /**
     * Deletes the given file but issues a warning if the deletion failed.
     *
     * @param file the file that eventually should be deleted
     */
    private void deleteFileIfExists(File file) {
        // A failed delete is only logged, so cleanup never replaces the exception the caller is
        // already handling.
        if (file.exists() && !file.delete()) {
            log.warn("Unable to delete file '{}'.", file);
        }
    }

    /**
     * The blank check comes first. The checker returns the offending characters, or null when the
     * name is acceptable.
     */
    private void validateFileName(final String filename) throws AttachmentException {
        if (StringUtils.isBlank(filename)) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.no.name"));
        }

        final String invalidChars = fileNameChecker.assertFileNameDoesNotContainInvalidChars(filename);
        if (invalidChars != null) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.invalidcharacter",
                    filename,
                    invalidChars));
        }
    }

    /**
     * Gets the max upload size configured as standard for the application.
     *
     * @return the max size in bytes
     */
    private long getMaxUploadSize() {
        // Read from the WebWork configuration on every call. A non-numeric value makes parseLong
        // throw NumberFormatException.
        return Long.parseLong(Configuration.getString("webwork.multipart.maxSize"));
    }

    /**
     * Prefers a general error message and falls back to the first field error. For example, no
     * messages and the field error "No permission" gives an AttachmentException with "No
     * permission".
     */
    private void throwIfErrors(ErrorCollection errors) throws AttachmentException {
        if (errors.hasAnyErrors()) {
            String first = (String) Iterables.getFirst(errors.getErrorMessages(), null);
            if (first == null)
                first = (String) Iterables.getFirst(errors.getErrors().values(), null);
            throw new AttachmentException(first);
        }
    }


    /**
     * Guesses the MIME type from the file name, stamps the current time and moves the source file,
     * because the chained overload passes retainOriginal as false. A null name or path returns
     * null with a warning.
     */
    @Override
    public Attachment createAttachment(final String filepath, final String filename, final ApplicationUser currentUser,
                                       final Issue issueObject, final int entityId, final AttachmentEntityType entityType) throws AttachmentException {
        if (filename == null) {
            log.warn("Cannot create attachment without a filename - inline content.");
            return null;
        }
        if (filepath == null) {
            log.warn("Cannot create attachment without a filepath (filename={}).", filename);
            return null;
        }

        final String mimetype = mimeManager.getSuggestedMimeType(filename);

        return createAttachment(new File(filepath),
                filename,
                mimetype,
                currentUser,
                issueObject,
                entityId,
                entityType,
                new Date());
    }

    /**
     * Always moves the file: retainOriginal is false.
     */
    @Override
    public Attachment createAttachment(File file,
                                       String filename,
                                       String mimetype,
                                       ApplicationUser currentUser,
                                       Issue issueObject,
                                       int entityId,
                                       AttachmentEntityType entityType,
                                       Date created) throws AttachmentException {
        return createAttachment(file, filename, mimetype, currentUser, issueObject, entityId, entityType, created, false);
    }

    /**
     * Same as the path-based overload above, but the caller decides whether the source file is
     * copied (true) or moved (false).
     */
    @Override
    public Attachment createAttachment(final String filepath, final String filename, final ApplicationUser currentUser,
                                       final Issue issueObject, final int entityId, final AttachmentEntityType entityType, boolean retainOriginal) throws AttachmentException {
        if (filename == null) {
            log.warn("Cannot create attachment without a filename - inline content.");
            return null;
        }
        if (filepath == null) {
            log.warn("Cannot create attachment without a filepath (filename={}).", filename);
            return null;
        }

        final String mimetype = mimeManager.getSuggestedMimeType(filename);

        return createAttachment(new File(filepath),
                filename,
                mimetype,
                currentUser,
                issueObject,
                entityId,
                entityType,
                new Date(), retainOriginal);
    }

    /**
     * Main creation path: the directory check, then MIME sanitising, then the repository record,
     * then storing the file. The record is created first because the destination path is derived
     * from the new attachment by createAttachmentFile.
     */
    @Override
    public Attachment createAttachment(File file,
                                       String filename,
                                       String mimetype,
                                       ApplicationUser currentUser,
                                       final Issue issueObject,
                                       final int entityId,
                                       final AttachmentEntityType entityType,
                                       final Date created, boolean retainOriginal) throws AttachmentException {
        if (file == null) {
            log.warn("Cannot create attachment without a file (filename={}).", filename);
            return null;
        }
        if (filename == null) {
            log.warn("Cannot create attachment without a filename - inline content.");
            return null;
        }

        // Checking the directory before creating the record keeps an unusable directory from
        // producing a record.
        checkValidAttachmentDirectory(issueObject);

        mimetype = mimeManager.getSanitisedMimeType(mimetype, filename);

        // The entity type is stored as its enum ordinal, so reordering the AttachmentEntityType
        // constants would change how stored rows are read. The size is taken from the file before
        // it is moved, and the author is the user name, or null when there is no user.
        final Attachment attachment = attachmentRepository.create(entityId,
                entityType.ordinal(),
                issueObject.getId(),
                filename,
                file.length(),
                mimetype,
                currentUser != null ? currentUser.getName() : null,
                created);

        // move file
        storeAttachmentFile(attachment, file, issueObject, currentUser, retainOriginal);

        return attachment;
    }

    /**
     * Stream variant: the bytes are written straight to the destination file, so no temporary file
     * or monitor is involved.
     */
    @Override
    public Attachment createAttachment(final InputStream is, final String filename, final String mimetype, final ApplicationUser currentUser,
                                       final Issue issueObject, final int entityId, final AttachmentEntityType entityType, final Date created) throws AttachmentException {
        if (is == null) {
            log.warn("Cannot create attachment without a file (filename={}).", filename);
            return null;
        }
        if (filename == null) {
            log.warn("Cannot create attachment without a filename - inline content.");
            return null;
        }

        checkValidAttachmentDirectory(issueObject);

        final String mimetypeClean = mimeManager.getSanitisedMimeType(mimetype, filename);

        Attachment attachment;
        try {
            // The recorded size is is.available(). That equals the remaining length for in-memory
            // streams such as ByteArrayInputStream, but other streams may report less than the
            // full content.
            attachment = attachmentRepository.create(entityId,
                    entityType.ordinal(),
                    issueObject.getId(),
                    filename,
                    is.available(),
                    mimetypeClean,
                    currentUser != null ? currentUser.getName() : null,
                    created);

            // move file
            storeAttachmentStream(attachment, is, issueObject, currentUser);
        }  catch (IOException e) {
            throw new AttachmentException(i18nHelper.getText("attachfile.error.io.error", filename, e.getMessage()), e);
        }

        return attachment;
    }

    /**
     * Creates a new record that copies the original's name, size, MIME type and author but has a
     * new date, then copies the original file into the clone's location. The original file is left
     * untouched because cloned is true. Returns null when the original attachment or its issue
     * cannot be found.
     */
    @Override
    public Attachment cloneAttachment(final int originalMediaId, final Issue cloneIssue, final int entityId,
                                      final AttachmentEntityType entityType, final ApplicationUser currentUser) throws AttachmentException {
        checkValidAttachmentDirectory(cloneIssue);

        final Attachment originalAttachment = attachmentRepository.findById(originalMediaId);
        if (originalAttachment == null) {
            log.warn("Cannot find attachment to clone with ID: {}", originalMediaId);
            return null;
        }

        final Attachment attachment = attachmentRepository.create(entityId,
                entityType.ordinal(),
                cloneIssue.getId(),
                originalAttachment.getFileName(),
                originalAttachment.getFileSize(),
                originalAttachment.getMimeType(),
                originalAttachment.getAuthor(),
                new Date());

        MutableIssue originalIssue = issueManager.getIssueObject(originalAttachment.getIssueId());
        if (originalIssue == null) {
            log.warn("Cannot find cloned issue with ID: {}", originalAttachment.getIssueId());
            return null;
        }

        // The original issue is needed because the file's location is derived from both the
        // attachment and its issue.
        final File oldAttachmentFile = RavenAttachmentUtils.getAttachmentFile(originalAttachment, originalIssue);

        // clone file
        storeAttachmentFile(attachment, oldAttachmentFile, cloneIssue, currentUser, true);

        return attachment;
    }

    /**
     * Both a null clone result and an AttachmentException become Optional.empty(); only the
     * exception is logged here.
     */
    @Override
    public Optional<Attachment> cloneAttachmentOptional(final int originalMediaId, final Issue cloneIssue, final int entityId, final AttachmentEntityType entityType, final ApplicationUser currentUser) {
        try {
            return Optional.ofNullable(cloneAttachment(originalMediaId, cloneIssue, entityId, entityType, currentUser));
        } catch (AttachmentException e) {
            log.error("Error cloning attachment", e);
            return Optional.empty();
        }
    }

    /**
     * This overload always moves the file rather than copying it.
     */
    protected void storeAttachmentFile(final Attachment attachment, final File file, final Issue issueObject,
                                       final ApplicationUser currentUser) throws AttachmentException {
        storeAttachmentFile(attachment, file, issueObject, currentUser, false);
    }

    /**
     * Each pair holds a file name on the left and a source file on the right, and each is cloned
     * independently into native Jira attachments. The overall result fails only when the list is
     * non-empty and every clone failed; an empty list succeeds with an empty message. Partial
     * failure still succeeds, with a message listing the failed names, for example "b.log" when
     * "a.png" worked and "b.log" did not.
     */
    @Override
    public OperationResult<List<String>> cloneAttachmentsToIssue(List<Pair<String, File>> origin, Issue destinationIssue, ApplicationUser currentUser) {

        List<OperationResult<String>> result = origin.stream()
                .map(originPath -> cloneAttachmentToIssue(originPath.getLeft(), originPath.getRight(), destinationIssue, currentUser))
                .collect(Collectors.toList());

        //fails only when every attachment failed to be copied
        boolean hasError = !result.isEmpty() && result.stream().allMatch(OperationResult::failed);

        List<String> errors = result.stream().filter(OperationResult::failed)
                .map(OperationResult::getMessage)
                .collect(Collectors.toList());

        String message = errors.size() > 0
                ? i18nHelper.getText("attachments.clone.error",StringUtils.join(errors.toArray(), ", "))
                : "";
        if (hasError) {
            return OperationResult.fail(i18nHelper.getText("attachments.clone.error",StringUtils.join(errors.toArray(), ", ")));
        }

        return OperationResult.success(result.stream().map(OperationResult::get).collect(Collectors.toList()), message);
    }

    /**
     * Copies the source into a new unique file and passes that copy to Jira's AttachmentManager,
     * so the source file is never moved. The MIME type is always application/octet-stream, and the
     * user is the logged-in one from UserUtil. A failure result carries the file name so the
     * caller can list it.
     */
    private OperationResult<String> cloneAttachmentToIssue(String origin, File originFile, Issue destinationIssue, ApplicationUser currentUser) {
        String mimetype = "application/octet-stream";

        try {
            RavenAttachmentUtils.UniqueFile file = RavenAttachmentUtils.createUniqueFile(origin);
            FileUtils.copyFile(originFile, file.getFile());
            ComponentAccessor.getAttachmentManager().createAttachment(new CreateAttachmentParamsBean.Builder(
                    file.getFile(),
                    origin,
                    mimetype,
                    UserUtil.getLoggedInUser(),
                    destinationIssue).build());
        } catch (IOException | PathTraversalException | AttachmentException e) {
            log.error("Error cloning attachment", e);
            return OperationResult.fail(origin);
        }

        return OperationResult.success(origin);
    }

    /**
     * When cloned is false, a rename is tried first. If that fails, the file is copied and the
     * source deleted, and a source that cannot be deleted is reported as an error even though the
     * copy exists. When cloned is true, the file is only copied. Any exception, including the
     * delete error, is rethrown as a move error in the locale of currentUser.
     */
    protected void storeAttachmentFile(final Attachment attachment, final File file, final Issue issueObject,
                                       final ApplicationUser currentUser, boolean cloned) throws AttachmentException {
        File destinationFile = RavenAttachmentUtils.createAttachmentFile(attachment,issueObject);
        try {
            if (!cloned) {
                if (!file.renameTo(destinationFile)) {
                    // rename failed, try copying it directly
                    FileUtils.copyFile(file, destinationFile);

                    // file copied ok, delete old one
                    if (!file.delete()) {
                        throw new AttachmentException(i18nBeanFactory.getInstance(currentUser).getText("attachfile.error.delete", file.getAbsolutePath()));
                    }
                }
            }
            else {
                FileUtils.copyFile(file, destinationFile);
            }
        } catch (Exception e) {
            final String msg = i18nBeanFactory.getInstance(currentUser).getText("attachfile.error.move", file.getAbsolutePath(), destinationFile.getAbsolutePath(), e);

            log.error(msg, e);
            throw new AttachmentException(msg);
        }
    }

    /**
     * Writes the stream's remaining bytes to the attachment's destination file; any failure is
     * logged and rethrown as an AttachmentException.
     */
    protected void storeAttachmentStream(final Attachment attachment, final InputStream is, final Issue issueObject, final ApplicationUser currentUser) throws AttachmentException {
        File destinationFile = RavenAttachmentUtils.createAttachmentFile(attachment,issueObject);
        try {
            FileUtils.copyInputStreamToFile(is, destinationFile);
        } catch (Exception e) {
            final String msg = i18nBeanFactory.getInstance(currentUser).getText("attachfile.error.move", destinationFile.getAbsolutePath(), destinationFile.getAbsolutePath(), e);

            log.error(msg, e);
            throw new AttachmentException(msg);
        }
    }


    @Override
    public List<Attachment> getAttachments(final int entityId, final AttachmentEntityType entityType) {
    	// The entity type is matched by ordinal, the same encoding used when records are created.
    	return attachmentRepository.findByEntity(entityId, entityType.ordinal());
    }

    @Override
    public List<Integer> getAttachmentIds(int entityId, AttachmentEntityType entityType) {
        return attachmentRepository.findIdsByEntity(entityId, entityType.ordinal());
    }

    @Override
    public Attachment getAttachment(int attachmentId) {
        return attachmentRepository.findById(attachmentId);
    }

    @Override
    public Optional<Attachment> getAttachmentById(int id) {
        return Optional.ofNullable(getAttachment(id));
    }

    /**
     * Files are removed before the record, so an unknown id or a file that cannot be deleted
     * throws RemoveException and leaves the record in place.
     */
    @Override
    public void deleteAttachment(final int attachmentId) throws RemoveException {
        final Attachment attachment = attachmentRepository.findById(attachmentId);
        if (attachment == null) {
            throw new RemoveException("Could not find attachment with id " + attachmentId);
        }

        final boolean deleted = deleteAttachmentFiles(attachment);

        if (deleted) {
            attachmentRepository.delete(attachment);
        } else {
            throw new RemoveException("Could not delete attachment file");
        }
    }

    @Override
    public OperationResult<String> deleteAttachment(Attachment attachment) {
        final boolean deleted = deleteAttachmentFiles(attachment);
        return deleted? deleteAttachmentRecord(attachment) : OperationResult.fail("Error deleting attachment ");
    }

    private OperationResult<String> deleteAttachmentRecord(Attachment attachment) {
        attachmentRepository.delete(attachment);
        return OperationResult.success("");
    }

    /**
     * This method deletes the files associated with the given Raven Attachment, but does not remove the Attachment from
     * the database. This should only be used in conjunction with other operations that do remove attachments from the
     * database.
     *
     * @param attachment the attachment to remove the file for
     * @return true if it was either successfully deleted or the file was not found, false otherwise
     */
    private boolean deleteAttachmentFiles(final Attachment attachment) {
        // Without the issue the file cannot be located, so this returns true and the caller goes
        // on to delete the record.
        MutableIssue issueObject = issueManager.getIssueObject(attachment.getIssueId());
        if (issueObject == null) {
            log.warn("Trying to delete files of non-existant issue: ID [{}] ..ignoring", attachment.getIssueId());
            return true;
        }

        File attachmentFile = RavenAttachmentUtils.getAttachmentFile(attachment, issueObject);
        File thumbnailFile = RavenAttachmentUtils.getThumbnailFile(attachment, issueObject);
        File legacyThumbnailFile = RavenAttachmentUtils.getLegacyThumbnailFile(attachment, issueObject);
        // The legacy thumbnail is removed quietly, and whether that works never affects the
        // result.
        FileUtils.deleteQuietly(legacyThumbnailFile);
        // With both files present, both must be deleted. Because && short-circuits, a failed
        // attachment delete means the thumbnail is not attempted. When only the thumbnail exists,
        // the final branch runs and returns true without deleting it.
        if (attachmentFile.exists() && thumbnailFile.exists()) {
            return attachmentFile.delete() && thumbnailFile.delete();
        } else if (attachmentFile.exists()) {
            return attachmentFile.delete();
        } else {
            log.warn("Trying to delete non-existent attachment: [{}] ..ignoring", attachmentFile.getAbsolutePath());
            return true;
        }
    }

    /**
     * Uses strict mode: the first failure stops the loop, and attachments already deleted stay
     * deleted.
     */
    @Override
    public void deleteAttachments(final int entityId, final AttachmentEntityType entityType) throws RemoveException {
        deleteAttachments(entityId, entityType, false);
    }
    
    @Override
    public void deleteAttachments(final int entityId, final AttachmentEntityType entityType, final boolean ignoreErrors) throws RemoveException {
        // In strict mode, the RemoveException thrown inside the try is caught by the catch below
        // and rethrown wrapped. With ignoreErrors, a failing attachment keeps its record and the
        // loop moves on.
        final List<Attachment> atts = attachmentRepository.findByEntity(entityId, entityType.ordinal());
        for (final Attachment attachment : atts) {
            try {
                final boolean deleted = deleteAttachmentFiles(attachment);

                if (deleted) {
                    attachmentRepository.delete(attachment);
                } else {
                	log.warn("Could not delete attachment file: {}", attachment.getFileName());
                	if (!ignoreErrors) {
						throw new RemoveException("Could not delete attachment file: " + attachment.getFileName());
					}
                }
            } catch (Exception e)
            {
            	log.warn("Could not delete attachment file: {}", attachment.getFileName());
                if (!ignoreErrors) {
					throw new RemoveException("Could not delete attachment file: " + attachment.getFileName(), e);
				}
            }
        }
    }

    /**
     * Creates and returns a list of attachments for the given issue, for a given entity type and entity id, based on a list of evidence beans.
     * Used for the import of execution results.
     */
    @Override
    public List<Attachment> createAttachments(List<EvidenceBean> evidenceBeans, final int entityId, final AttachmentEntityType entityType, Issue jiraIssue) {
        List<Long> attachmentIds = new ArrayList<>();
        try {
            RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor = monitorLocator.getMonitor(true);
            for (EvidenceBean evidence : evidenceBeans) {
                    String data = evidence.getData();
                    if (StringUtils.isBlank(data)) {
                        log.error("There is no file to attach or file is empty");
                        continue;
                    }

                    String fileName = evidence.getFilename();
                    if (StringUtils.isBlank(fileName)) {
                        log.error("File name cannot be null, nor empty");
                        continue;
                    }

                    String contentType = evidence.getContentType();
                    if (StringUtils.isBlank(contentType)) {
                        // A missing content type falls back to the generic binary type instead of
                        // skipping the item.
                        contentType = "application/octet-stream";
                    }

                    Base64 base64 = new Base64();
                    byte[] fileBytes = base64.decode(data);
                    // The size is that of the decoded bytes, not of the Base64 text. For example,
                    // 400 Base64 characters without padding decode to 300 bytes.
                    long fileSize = fileBytes.length;
                    // try-with-resources closes the in-memory stream even when creating the
                    // temporary attachment throws.
                    try (InputStream inputStream = new ByteArrayInputStream(fileBytes)) {
                        RavenTemporaryAttachment temporaryAttachment =
                                createTemporaryAttachment(inputStream, fileName, contentType, fileSize, jiraIssue, entityId, entityType);
                        temporaryAttachmentsMonitor.add(temporaryAttachment);
                        attachmentIds.add(temporaryAttachment.getId());
                    } catch (Exception exc) {
                        log.error("Could not create attachment for file: {}", fileName, exc);
                    }
                }
            // Conversion moves the files and then clears the monitor's entries for this entity.
            return convertTemporaryAttachments(UserUtil.getLoggedInUser(), jiraIssue, entityId, entityType, attachmentIds, temporaryAttachmentsMonitor);
        }
        catch (Exception exc) {
            log.error("Could not create attachment when importing execution results");
        }
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public Collection<Attachment> getAttachments(@Nonnull Collection<Integer> entityIds, @Nonnull AttachmentEntityType entityType) {
        // CollectionUtils.isEmpty also accepts null, so a null or empty input returns an empty
        // list without querying. Duplicate ids collapse when copied into the HashSet.
        if (CollectionUtils.isEmpty(entityIds)) {
            log.debug("entityIds is empty list.");
            return Collections.emptyList();
        }
        return attachmentRepository.findByEntities(Sets.newHashSet(entityIds), entityType);
    }

    @Override
    public List<TestRunStepAttachmentBean> getTestRunStepResultAttachments(long stepResultId) {
        // Step result attachments are read through the test run DAO rather than the attachment
        // repository.
        return testRunDao.findStepResultAttachments(stepResultId);
    }

	@Override
	public Set<Attachment> getAttachments(Set<Integer> testRunStepResultsIds) {
		// The argument is a set of test run step result ids.
		return attachmentRepository.findByEntityIds(testRunStepResultsIds);
	}

}
