package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.util.AttachmentException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.zephyrimport.model.ZephyrAttachment;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.service.ZephyrAttachmentFileLocator;
import com.soldara.raven.zephyrimport.storage.AttachmentPathBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the files of Zephyr attachments under the host's attachment folder (see
 * {@link AttachmentPathBuilder}), their names read from Zephyr's attachment table, and copies the
 * attachments of Zephyr test steps to the Raven test steps made from them.
 */
@RavenComponent
public class ZephyrAttachmentFileLocatorImpl implements ZephyrAttachmentFileLocator {

    private static final Logger logger = LoggerFactory.getLogger(ZephyrAttachmentFileLocatorImpl.class);
    /**
     * Used when Zephyr recorded no content type.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final ActiveObjects activeObjects;
    private final RavenAttachmentService ravenAttachmentService;
    private final UserManager userManager;

    public ZephyrAttachmentFileLocatorImpl(final ActiveObjects activeObjects,
                                           final RavenAttachmentService ravenAttachmentService,
                                           final UserManager userManager) {
        this.activeObjects = activeObjects;
        this.ravenAttachmentService = ravenAttachmentService;
        this.userManager = userManager;
    }

    /**
     * Empty when the ids are missing, when Zephyr has no record or only a blank file name, or when
     * the built path is not a regular file. The pair holds the name from Zephyr's table and the
     * file found for it.
     */
    @Override
    public Optional<Pair<String, File>> findAttachmentFile(final Long entityId, final long attachmentId,
                                                           final ZephyrAttachment.AttachmentKind kind, final Issue issue,
                                                           final boolean staged) {
        if (entityId == null || kind == null) {
            return Optional.empty();
        }
        final Optional<String> fileName = findAttachment(attachmentId)
                .map(ZephyrAttachment::getFileName)
                .filter(StringUtils::isNotBlank);
        if (!fileName.isPresent()) {
            logger.warn("Zephyr attachment {} of {} {} not found", attachmentId, kind.getLabel(), entityId);
            return Optional.empty();
        }
        // The path depends on entity id, attachment id, file name, kind and the staged flag. Any
        // change to one of these looks in a different place.
        final File file = new File(AttachmentPathBuilder.buildPath(entityId, attachmentId, fileName.get(), kind, staged));
        if (!file.isFile()) {
            logger.warn("The file of Zephyr attachment {} of {} {} (issue {}) is not at {}", attachmentId, kind.getLabel(), entityId,
                        issue == null ? null : issue.getKey(), file.getAbsolutePath());
            return Optional.empty();
        }
        return Optional.of(Pair.of(fileName.get(), file));
    }

    /**
     * The Zephyr files are copied (kept in place); an attachment whose file is missing or that
     * cannot be created makes the result false, the others are still copied.
     */
    @Override
    public boolean migrateAttachments(final Issue issue, final Integer zephyrStepId, final Integer ravenStepId) {
        if (issue == null || zephyrStepId == null || ravenStepId == null) {
            return false;
        }
        // Selects the attachments whose entity is the Zephyr step and whose type is the test step
        // kind, so attachments of other kinds with the same entity id are not picked up.
        final Query query = Query.select()
                .from(ZephyrKeyType.ATTACHMENT.getKey())
                .where(ZephyrAttachment.ENTITY_ID + " = ? AND " + ZephyrAttachment.TYPE + " = ?",
                       zephyrStepId.longValue(), ZephyrAttachment.AttachmentKind.TEST_STEP.getKeyName());
        // Boolean::logicalAnd is a method call, so both sides are always evaluated and every
        // attachment is attempted even after one has failed. A step with no attachments gives
        // true.
        return Arrays.stream(activeObjects.find(ZephyrAttachment.class, query))
                .filter(Objects::nonNull)
                .map(attachment -> migrateAttachment(issue, attachment, zephyrStepId, ravenStepId))
                .reduce(Boolean::logicalAnd)
                .orElse(true);
    }

    private boolean migrateAttachment(@Nonnull final Issue issue, @Nonnull final ZephyrAttachment attachment,
                                      final int zephyrStepId, final int ravenStepId) {
        // Step attachments are always looked up outside the staged area.
        final Optional<Pair<String, File>> file = findAttachmentFile((long) zephyrStepId, attachment.getID(),
                ZephyrAttachment.AttachmentKind.TEST_STEP, issue, false);
        if (!file.isPresent()) {
            logger.error("Attachment {} of Zephyr step {} of test {} not migrated: file not found", attachment.getID(), zephyrStepId,
                         issue.getKey());
            return false;
        }
        // A blank content type becomes application/octet-stream, and a missing creation date
        // becomes the time of the copy.
        final String mimeType = StringUtils.defaultIfBlank(attachment.getMimetype(), DEFAULT_MIME_TYPE);
        final Date created = attachment.getDateCreated() == null ? new Date() : attachment.getDateCreated();
        try {
            ravenAttachmentService.createAttachment(file.get().getRight(), file.get().getLeft(), mimeType, author(attachment.getAuthor()),
                    issue, ravenStepId, ZephyrAttachment.AttachmentKind.TEST_STEP.getAttachmentType(), created, true);
            return true;
        } catch (AttachmentException e) {
            logger.error("Attachment {} of Zephyr step {} of test {} not migrated", attachment.getID(), zephyrStepId, issue.getKey(), e);
            return false;
        }
    }

    /**
     * Looks up one attachment by its id. The first non-null record is used if the query returns
     * more than one.
     */
    private Optional<ZephyrAttachment> findAttachment(final long attachmentId) {
        final Query query = Query.select()
                .from(ZephyrKeyType.ATTACHMENT.getKey())
                .where("ID = ?", attachmentId);
        return Arrays.stream(activeObjects.find(ZephyrAttachment.class, query)).filter(Objects::nonNull).findFirst();
    }

    /**
     * The author of the Zephyr attachment when that user is known, the importing user otherwise.
     */
    @Nullable
    private ApplicationUser author(@Nullable final String authorKey) {
        // A blank author, or one not found either as a user key or as a user name, falls back to
        // the logged-in user. The result is null only when nobody is logged in.
        return Optional.ofNullable(StringUtils.trimToNull(authorKey))
                .map(key -> Optional.ofNullable(userManager.getUserByKey(key)).orElseGet(() -> userManager.getUserByName(key)))
                .orElseGet(UserUtil::getLoggedInUser);
    }
}
