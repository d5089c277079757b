package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.util.OperationResult;
import java.util.Collection;
import java.util.List;

/**
 * Attachments handled by the test step edit dialog.
 */
@RavenComponent
public interface StepEditDialogAttachmentHelper {
    /**
     * Deletes the attachments named in the field values; the outcome comes back as a String
     * result.
     */
    OperationResult<String> deleteAttachments(FieldValuesBean fieldsValues);

    /**
     * entityId is the step the attachments are saved against; any Collection of beans is accepted.
     */
    OperationResult<String> saveStepAttachments(Issue issue, int entityId, Collection<TestStepAttachmentBean> attachmentBeans);

    /**
     * Unlike saveStepAttachments, this takes a List of the new attachments to copy onto the step.
     */
    OperationResult<String> cloneStepAttachments(Issue issue, int entityId, List<TestStepAttachmentBean> newAttachments);
}
