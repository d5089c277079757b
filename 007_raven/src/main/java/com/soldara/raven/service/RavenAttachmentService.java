package com.soldara.raven.service;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.util.AttachmentException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitor;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.dao.bean.TestRunStepAttachmentBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.util.OperationResult;
import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Attachments of Raven entities (test steps, runs, step results).
 */
@RavenComponent
public interface RavenAttachmentService {
    /**
     * The overloads differ in what they need: this one takes the issue and entity id as well, the
     * next takes only the entity type, and all of them throw AttachmentException.
     */
    RavenTemporaryAttachment createTemporaryAttachment(InputStream inputStream, String filename, String contentType, long filesize, Issue issue, int entityId, AttachmentEntityType entityType) throws AttachmentException;

    RavenTemporaryAttachment createTemporaryAttachment(InputStream inputStream, String filename, String contentType, long filesize, AttachmentEntityType entityType) throws AttachmentException;

    /**
     * Takes the file from the multipart request by its parameter name, not from a stream with a
     * given name, type and size.
     */
    RavenTemporaryAttachment createTemporaryAttachment(MultiPartRequestWrapper multipartRequestWrapper, String fileParamName, Issue issue, int entityId, AttachmentEntityType entityType) throws AttachmentException;

    /**
     * The selected attachments are given as Long ids, while stored attachment ids elsewhere in
     * this interface are int.
     */
    List<Attachment> convertTemporaryAttachments(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor) throws AttachmentException;

    List<Attachment> convertTemporaryAttachmentsRetainOriginal(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor) throws AttachmentException;

    List<Attachment> convertTemporaryAttachments(ApplicationUser user, Issue issueObject, int entityId, AttachmentEntityType entityType, List<Long> selectedAttachments, String filter, RavenTemporaryAttachmentsMonitor temporaryAttachmentsMonitor) throws AttachmentException;

    /**
     * Reports problems in the returned ErrorCollection instead of throwing, so callers have to
     * check it.
     */
    ErrorCollection canAttachFiles(Issue issue);

    Attachment createAttachment(String filepath, String filename, ApplicationUser currentUser, Issue issueObject, int entityId, AttachmentEntityType entityType) throws AttachmentException;

    Attachment createAttachment(File file, String filename, String mimetype, ApplicationUser currentUser, Issue issueObject, int entityId, AttachmentEntityType entityType, Date created) throws AttachmentException;

    Attachment createAttachment(String filepath, String filename, ApplicationUser currentUser, Issue issueObject, int entityId, AttachmentEntityType entityType, boolean retainOriginal) throws AttachmentException;

    Attachment createAttachment(File file, String filename, String mimetype, ApplicationUser currentUser, Issue issueObject, int entityId, AttachmentEntityType entityType, Date created, boolean retainOriginal) throws AttachmentException;

    Attachment createAttachment(InputStream is, String filename, String mimetype, ApplicationUser currentUser, Issue issueObject, int entityId, AttachmentEntityType entityType, Date created) throws AttachmentException;

    /**
     * Throws AttachmentException; cloneAttachmentOptional takes the same arguments but declares no
     * checked exception and returns an Optional.
     */
    Attachment cloneAttachment(int originalMediaId, Issue cloneIssue, int entityId, AttachmentEntityType entityType, ApplicationUser currentUser) throws AttachmentException;

    Optional<Attachment> cloneAttachmentOptional(int originalMediaId, Issue cloneIssue, int entityId, AttachmentEntityType entityType, ApplicationUser currentUser);

    OperationResult<List<String>> cloneAttachmentsToIssue(List<Pair<String, File>> origin, Issue destinationIssue, ApplicationUser currentUser);

    List<Attachment> getAttachments(int entityId, AttachmentEntityType entityType);

    List<Integer> getAttachmentIds(int entityId, AttachmentEntityType entityType);

    /**
     * Returns the attachment directly, while getAttachmentById wraps it in an Optional, so the two
     * need different handling of a missing id.
     */
    Attachment getAttachment(int attachmentId);

    Optional<Attachment> getAttachmentById(int id);

    /**
     * The id overload throws RemoveException; the Attachment overload reports through an
     * OperationResult and declares no checked exception.
     */
    void deleteAttachment(int attachmentId) throws RemoveException;

    OperationResult<String> deleteAttachment(Attachment attachment);

    void deleteAttachments(int entityId, AttachmentEntityType entityType) throws RemoveException;

    /**
     * Only this overload takes ignoreErrors, and it still declares RemoveException.
     */
    void deleteAttachments(int entityId, AttachmentEntityType entityType, boolean ignoreErrors) throws RemoveException;

    List<Attachment> createAttachments(List<EvidenceBean> evidenceBeans, int entityId, AttachmentEntityType entityType, Issue jiraIssue);

    /**
     * The getAttachments overloads return a List for one entity id, a Collection for many entity
     * ids, and a Set for test run step result ids with no entity type.
     */
    Collection<Attachment> getAttachments(Collection<Integer> entityIds, AttachmentEntityType entityType);

    List<TestRunStepAttachmentBean> getTestRunStepResultAttachments(long stepResultId);

    Set<Attachment> getAttachments(Set<Integer> testRunStepResultsIds);
}
