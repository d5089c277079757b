/*
 * Creates and deletes execution evidence, which is stored as an attachment on an issue step.
 * Creation first checks that data, filename and content type are all present. If any are missing,
 * it fails with their localized names joined by newlines. Otherwise it delegates to
 * RavenAttachmentUtils and wraps the created ids in an OperationResult. Deletion reports failure
 * as an optional message rather than throwing.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.collect.Lists;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.service.EvidenceManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.OperationResult;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceManagerImpl implements EvidenceManager {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceManagerImpl.class);

    private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;

    private final RavenAttachmentService attachmentService;

    private final I18nHelper i18nHelper;

    public EvidenceManagerImpl(RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
                               RavenAttachmentService attachmentService, I18nHelper i18nHelper){
        this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
        this.attachmentService = attachmentService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public OperationResult<List<Integer>> createEvidence(int stepId, Issue issue, EvidenceBean evidence,
                                                         AttachmentEntityType attachmentEntityType) {
        // Validation runs before any attachment work, so a request missing fields never touches
        // the attachment service.
        Optional<String> validationMessage = validateEvidence(evidence);
        if (validationMessage.isPresent()) {
            return OperationResult.fail(validationMessage.get());
        }
        // Only data access, attachment and IO exceptions are turned into a failed result; any
        // other exception still propagates to the caller.
        try {
            return OperationResult.success(RavenAttachmentUtils.createAttachment(temporaryAttachmentsMonitorLocator,
                    attachmentService, evidence.getData(), evidence.getFilename(), evidence.getContentType(), issue,
                    stepId, attachmentEntityType
                    )
            );
        } catch (DataAccessException | AttachmentException | IOException e) {
            LOG.error("Error creating evidence: ", e);
            // The caller gets a generic localized message, while the real cause is only in the
            // log.
            return OperationResult.fail(i18nHelper.getText("public-rest-api.error-attachment"));
        }
    }

    /**
     * An empty Optional means the deletion succeeded; a present value holds the exception message.
     */
    @Override
    public Optional<String> deleteEvidence(Integer evidenceId) {
        try {
            attachmentService.deleteAttachment(evidenceId);
        } catch (RemoveException e) {
            LOG.error("Error deleting Evidence: ", e);
            return Optional.of(ExceptionUtils.getMessage(e));
        }
        return Optional.empty();
    }

    /**
     * isBlank treats null, empty and whitespace-only values alike, so each of those counts as
     * missing.
     */
    private Optional<String> validateEvidence(EvidenceBean evidence) {
        List<String> missingFields = Lists.newArrayList();
        if(StringUtils.isBlank(evidence.getData()))
            missingFields.add(i18nHelper.getText("public-rest-api.evidence-data"));
        if(StringUtils.isBlank(evidence.getFilename()))
            missingFields.add(i18nHelper.getText("public-rest-api.evidence-filename"));
        if(StringUtils.isBlank(evidence.getContentType()))
            missingFields.add(i18nHelper.getText("public-rest-api.evidence-contenttype"));
        // An empty list is filtered out to Optional.empty(). For example, a blank data and a blank
        // filename give the data label and the filename label separated by a newline.
        return Optional.of(missingFields)
                .filter(CollectionUtils::isNotEmpty)
                .map(it -> StringUtils.join(it, '\n'));
    }

}
