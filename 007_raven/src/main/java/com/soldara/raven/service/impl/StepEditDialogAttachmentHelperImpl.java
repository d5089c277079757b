/*
 * Applies attachment changes from a test step edit dialog, where each bean carries an action.
 * DELETE beans are removed by id. CREATE beans not yet attached to the step are converted from
 * temporary uploads when they carry a positive numeric uuid, and are otherwise created from a file
 * path. GET beans with a real id are cloned onto the step. Failures are logged and returned as
 * failed OperationResults with the exception message, and created or cloned attachments use
 * TEST_STEP and the logged-in user.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.collect.Sets;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitor;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.StepEditDialogAttachmentHelper;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepEditDialogAttachmentHelperImpl implements StepEditDialogAttachmentHelper {
    private final static Logger logger = LoggerFactory.getLogger(StepEditDialogAttachmentHelperImpl.class);


    private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;
    private final RavenAttachmentService attachmentService;


    public StepEditDialogAttachmentHelperImpl(RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
                                              RavenAttachmentService attachmentService) {
        this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
        this.attachmentService = attachmentService;
    }

    @Override
    public OperationResult<String> deleteAttachments(FieldValuesBean fieldsValues) {

        // Only beans whose action is DELETE are considered here.
        List<TestStepAttachmentBean> attachmentsToBeDeleted = fieldsValues.getAttachments().stream()
                .filter(bean -> TestStepAttachmentBean.AttachmentAction.DELETE.equals(bean.getAction()))
                .collect(Collectors.toList());

        for (TestStepAttachmentBean attachmentBean : attachmentsToBeDeleted) {
            // Ids with no matching attachment are skipped; the result of each deletion is not
            // inspected, so this method returns success even when a removal fails, and that
            // failure is only logged.
            attachmentService.getAttachmentById(attachmentBean.getAttachment().getId()).map(this::deleteAttachment);
        }
        return OperationResult.success("");
    }


    /**
     * Turns a RemoveException into a failed result carrying the exception's message.
     */
    private OperationResult<String> deleteAttachment(Attachment attachment) {
        try {
            attachmentService.deleteAttachment(attachment.getID());
            return OperationResult.success("");
        } catch (RemoveException e) {
            logger.error("Error deleting attachment", e);
            return OperationResult.fail(e.getMessage());
        }
    }

    @Override
    public OperationResult<String> saveStepAttachments(Issue issue, int entityId, Collection<TestStepAttachmentBean> attachmentBeans) {

        // Ids already attached to this step, used to skip beans that are already saved.
        HashSet<Integer> currentAttachments = Sets.newHashSet(attachmentService.getAttachmentIds(entityId, AttachmentEntityType.TEST_STEP));

        // Example: with attachments 5 and 7 on the step, a CREATE bean for id 9 passes, while a
        // CREATE bean for 7 and a GET bean for 9 are dropped.
        List<TestStepAttachmentBean> newAttachmentBeans = attachmentBeans.stream()
                .filter(bean -> !currentAttachments.contains(bean.getAttachment().getId()))
                .filter(bean -> bean.getAction() == TestStepAttachmentBean.AttachmentAction.CREATE)
                .collect(Collectors.toList());

        // Temporary uploads are converted first, then the remaining beans are created through
        // flatMap on that result.
        return convertNewAttachments(issue, entityId, newAttachmentBeans)
                .flatMap(v -> createNewAttachments(issue, entityId, newAttachmentBeans));
    }

    private OperationResult<String> convertNewAttachments(Issue issue, int entityId, List<TestStepAttachmentBean> newAttachmentBeans) {
        // Only beans with a positive numeric uuid reach the conversion, and their uuids are parsed
        // into Long ids.
        return convertTemporaryAttachments(
                issue,
                entityId,
                newAttachmentBeans.stream()
                        .filter(bean -> isValidUuid(bean))
                        .map(TestStepAttachmentBean::getUuid)
                        .map(Long::parseLong)
                        .collect(Collectors.toList())
        );
    }

    private boolean isValidUuid(TestStepAttachmentBean bean) {
        // Example: "42" is valid, "0" and "-3" are not, and a non-numeric string makes
        // Long.parseLong throw NumberFormatException; this test splits new beans between
        // conversion and direct creation.
        return bean.getUuid() != null && Long.parseLong(bean.getUuid()) > 0;
    }

    private OperationResult<String> createNewAttachments(Issue issue, int entityId,
                                                         final List<TestStepAttachmentBean> newAttachmentBeans) {
        // Takes the complement of the conversion set: CREATE beans without a valid uuid are
        // created from their file path.
        for (final AttachmentBean attachmentBean : newAttachmentBeans.stream()
                .filter(x -> x.getAction() == TestStepAttachmentBean.AttachmentAction.CREATE && !isValidUuid(x))
                .map(TestStepAttachmentBean::getAttachment)
                .collect(Collectors.toList())) {
            try {
                // Optional.get() on the logged-in user throws NoSuchElementException when nobody
                // is logged in.
                attachmentService.createAttachment(
                        attachmentBean.getFilePath(),
                        attachmentBean.getFileName(),
                        UserUtil.getLoggedInUserOpt().get(),
                        issue,
                        entityId,
                        AttachmentEntityType.TEST_STEP,
                        true
                );
            } catch (AttachmentException e) {
                logger.error("Problem creating attachments", e);
                // Returns on the first failure; attachments created earlier in this loop stay in
                // place.
                return OperationResult.fail(e.getMessage());
            }
        }
        return OperationResult.success("");
    }

    @Override
    public OperationResult<String> cloneStepAttachments(Issue issue, int entityId, List<TestStepAttachmentBean> newAttachments) {
        return cloneAttachments(issue, entityId, collectGetIds(newAttachments));
    }

    private List<Integer> collectGetIds(List<TestStepAttachmentBean> newAttachments) {
        // An id of -1 marks a bean without a stored attachment, so such GET beans are skipped.
        return newAttachments.stream()
                .filter(x -> TestStepAttachmentBean.AttachmentAction.GET == x.getAction())
                .filter(x -> x.getAttachment().getId() != -1)
                .map(x -> x.getAttachment().getId())
                .collect(Collectors.toList());
    }

    private OperationResult<String> cloneAttachments(Issue issue, int entityId, List<Integer> attachmentsToClone) {
        try {
            // A failure stops the loop; attachments cloned before it remain, and the rest are not
            // attempted.
            for (Integer attachmentId : attachmentsToClone) {
                attachmentService.cloneAttachment(attachmentId, issue, entityId, AttachmentEntityType.TEST_STEP, UserUtil.getLoggedInUser());
            }
        } catch (Exception e) {
            logger.error("Error occurred cloning attachment of entity({}) {}", AttachmentEntityType.TEST_STEP.name(), entityId, e);
            return OperationResult.fail(e.getMessage());
        }
        return OperationResult.success("");
    }

    private OperationResult<String> convertTemporaryAttachments(Issue issue, int entityId, List<Long> attachmentIdsToKeep) {
        // Null or empty input returns success without looking up the temporary attachments
        // monitor.
        if (CollectionUtils.isEmpty(attachmentIdsToKeep)) {
            return OperationResult.success("");
        }

        // The monitor is fetched only once there is something to convert.
        RavenTemporaryAttachmentsMonitor monitor = temporaryAttachmentsMonitorLocator.getMonitor(false);

        try {
            attachmentService.convertTemporaryAttachmentsRetainOriginal(
                    UserUtil.getLoggedInUser(),
                    issue,
                    entityId,
                    AttachmentEntityType.TEST_STEP,
                    attachmentIdsToKeep,
                    monitor
            );
        } catch (AttachmentException e) {
            logger.error("Problem creating attachments", e);
            return OperationResult.fail(e.getMessage());
        }

        return OperationResult.success("");
    }


}
