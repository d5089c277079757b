/*
 * Creates the attachments for one test step's evidence. The public method delegates to
 * RavenAttachmentUtils, using the step index as the entity id under the TEST_STEP entity type. It
 * turns attachment and I/O errors into a failed OperationResult with a fixed message instead of
 * throwing.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.util.AttachmentException;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.StepAttachmentService;
import com.soldara.raven.util.OperationResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepAttachmentServiceImpl implements StepAttachmentService {
    private final Logger logger = LoggerFactory.getLogger(StepAttachmentServiceImpl.class);

    private final RavenAttachmentService attachmentService;
    private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;

    public StepAttachmentServiceImpl(RavenAttachmentService attachmentService, RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator) {
        this.attachmentService = attachmentService;
        this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
    }


    @Override
    public OperationResult<List<Integer>> createStepAttachments(int index, Issue issue, EvidenceBean evidence) {
        // Filled only on success; on failure the list is discarded and the result carries no ids.
        List<Integer> attachmentIDs = new ArrayList<>();
        try {
            attachmentIDs.addAll(createAttachment(index, issue, evidence));
        } catch (AttachmentException | IOException e) {
            logger.error("An error occurred while creating attachment", e);
            return OperationResult.fail("Error creating attachment");
        }
        return OperationResult.success(attachmentIDs);
    }

    private List<Integer> createAttachment(int stepIndex, Issue issue, EvidenceBean evidence)
            throws AttachmentException, IOException {
        // The evidence's data, file name and content type are passed through unchanged, and the
        // step index serves as the attachment's entity id.
        return RavenAttachmentUtils.createAttachment(temporaryAttachmentsMonitorLocator, attachmentService,
                evidence.getData(), evidence.getFilename(), evidence.getContentType(), issue, stepIndex, AttachmentEntityType.TEST_STEP);
    }
}
