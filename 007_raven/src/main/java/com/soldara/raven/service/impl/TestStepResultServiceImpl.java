/*
 * Service layer over TestStepResultManager that adds lookup fallbacks and guarded attachment
 * handling for test step results. When a run has no stored results under a parent, the lookups
 * create one result per step memento, using the step status mapped from a test run status. Each
 * evidence or attachment change first checks that the run is not archived (FORBIDDEN) and then
 * that the current user can edit the run's test execution issue (VALIDATION_FAILED), in that
 * order, before touching attachments. Outcomes are returned as Jira ErrorCollections, empty on
 * success, rather than thrown.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.parameterizedtest.status.StepStatusMapper;
import com.soldara.raven.service.EvidenceManager;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class TestStepResultServiceImpl implements TestStepResultService {
    private final TestStepResultManager testStepResultManager;
    private final MementoManager mementoManager;
    private final TestStatusManager testStatusManager;
    private final EvidenceManager evidenceManager;
    private final IssueManager issueManager;
    private final PermissionService permissionService;
    private final I18nHelper i18nHelper;
    private final RavenAttachmentService attachmentService;
    private final ArchivableEntityFilter archivableEntityFilter;

    public TestStepResultServiceImpl(TestStepResultManager testStepResultManager, MementoManager mementoManager,
                                     TestStatusManager testStatusManager, EvidenceManager evidenceManager,
                                     IssueManager issueManager, PermissionService permissionService,
                                     I18nHelper i18nHelper, RavenAttachmentService attachmentService, ArchivableEntityFilter archivableEntityFilter) {
        this.testStepResultManager = testStepResultManager;
        this.mementoManager = mementoManager;
        this.testStatusManager = testStatusManager;
        this.evidenceManager = evidenceManager;
        this.issueManager = issueManager;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
        this.attachmentService = attachmentService;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    @Override
    public Optional<TestStepResult> findById(int id) {
        return testStepResultManager.findById(id);
    }

    /**
     * statusId is used as the parent id of the lookup. runStatusId only matters for the fallback,
     * where its run status is mapped to the step status given to newly created results.
     */
    @Override
    public List<TestStepResult> findByRunAndStatusId(TestRun testRun, long statusId, int runStatusId) {
        TestRunStatus testRunStatus = testStatusManager.getTestRunStatus(runStatusId);
        return findOrDefaultByStatus(testRun, statusId, testRunStatus);
    }

    /**
     * Uses no parent id and takes the fallback status from the run's own status.
     */
    @Override
    public List<TestStepResult> findByRunStatus(TestRun testRun) {
        return findOrDefaultByStatus(testRun, null, testStatusManager.getTestRunStatus(testRun.getStatus()));
    }

    /**
     * Stored results under the parent are returned as they are; only when there are none are new
     * results created from the run's mementos.
     */
    private List<TestStepResult> findOrDefaultByStatus(TestRun testRun, @Nullable Long statusId, TestRunStatus testRunStatus) {
        List<TestStepResult> byRunAndStatusId = findByRunAndLatest(testRun, statusId);

        if (byRunAndStatusId.isEmpty()) {
            return findResultsByMementos(testRun, statusId, StepStatusMapper.toStepStatus(testRunStatus).getId());
        } else {
            return byRunAndStatusId;
        }
    }

    @Override
    public List<TestStepResult> findByRunAndLatest(TestRun testRun, @Nullable Long parentId) {
        return testStepResultManager.findByRunAndStatus(testRun, parentId);
    }

    @Override
    public List<TestStepResult> findResultsForRun(TestRun testRun) {
        return testStepResultManager.findByRun(testRun);
    }

    /**
     * Results follow the order of getStepMementos; parentId may be null and is passed through to
     * createResult.
     */
    @Override
    public List<TestStepResult> findResultsByMementos(TestRun testRun, Long parentId, int statusId) {
        return mementoManager.getStepMementos(testRun).stream()
                .map(memento -> testStepResultManager.createResult(memento, statusId, null, parentId))
                .collect(Collectors.toList());
    }

    /**
     * The archive check runs before the issue lookup and permission check, so archived runs are
     * refused with FORBIDDEN whatever the user's rights.
     */
    @Override
    public ErrorCollection addEvidence(TestRun testRun, TestStepResult testStepResult, EvidenceBean evidenceBean) {
        if(archivableEntityFilter.isArchived(testRun)) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("execute-test-action.error.archived"),
                    ErrorCollection.Reason.FORBIDDEN);
        }
        // The permission check is made on the run's test execution issue, not on the step or the
        // test.
        MutableIssue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (!permissionService.hasEditPermission(testExec)) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("admin.errors.issues.no.permission.to.edit"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // Evidence is attached to the step result's id with the TEST_STEP_RESULT entity type; a
        // failed creation returns its message as VALIDATION_FAILED.
        OperationResult result = this.evidenceManager.createEvidence(testStepResult.getID(), testExec, evidenceBean,AttachmentEntityType.TEST_STEP_RESULT);
        if (result.failed()) {
            return new SimpleErrorCollection(
                    result.getMessage(),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return ErrorCollections.empty();
    }

    /**
     * After the archive and permission guards, the attachment must exist (NOT_FOUND) and belong to
     * this step result (VALIDATION_FAILED) before the manager deletes it; a failed deletion
     * becomes SERVER_ERROR.
     */
    @Override
    public ErrorCollection removeAttachment(TestRun testRun, TestStepResult testStepResult, int attachmentId) {
        if(this.archivableEntityFilter.isArchived(testRun)) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("execute-test-action.error.archived"),
                    ErrorCollection.Reason.FORBIDDEN);
        }
        final MutableIssue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (!permissionService.hasEditPermission(testExec)) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("admin.errors.issues.no.permission.to.edit"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        final Attachment attachment = attachmentService.getAttachment(attachmentId);
        if(attachment == null) {
            final String errorMessage = i18nHelper
                    .getText("public-rest-api.attachment-id-notfound", Integer.toString(attachmentId));
            return new SimpleErrorCollection(errorMessage,
                    ErrorCollection.Reason.NOT_FOUND);
        }

        // Ownership needs both a matching entity id and a stored type equal to TEST_STEP_RESULT's
        // ordinal. Because the type is compared by ordinal, this check depends on the declaration
        // order of AttachmentEntityType.
        if(testStepResult.getID() != attachment.getEntityId()
                || attachment.getType() != AttachmentEntityType.TEST_STEP_RESULT.ordinal()) {
            final String errorMessage = i18nHelper
                    .getText("public-rest-api.attachment-id-error", Integer.toString(attachmentId),
                            Integer.toString(testRun.getID()));
            return new SimpleErrorCollection(errorMessage,
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        final OperationResult<String> result = testStepResultManager
                .removeAttachment(testRun, attachment, testStepResult);
        if (result.failed()) {
            return new SimpleErrorCollection(result.getMessage(),
                    ErrorCollection.Reason.SERVER_ERROR);
        }

        return ErrorCollections.empty();
    }

    /**
     * File names are matched exactly and case-sensitively through StringUtils.equals; a null
     * fileName matches only attachments whose name is null. No match gives VALIDATION_FAILED
     * naming the file and run.
     */
    @Override
    public ErrorCollection removeAttachmentsByName(TestRun testRun, TestStepResult testStepResult, String fileName) {
        if(archivableEntityFilter.isArchived(testRun)) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("execute-test-action.error.archived"),
                    ErrorCollection.Reason.FORBIDDEN);
        }
        final MutableIssue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (!permissionService.hasEditPermission(testExec)) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("admin.errors.issues.no.permission.to.edit"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        List<Attachment> attachmentsToDelete = attachmentService
                .getAttachments(testStepResult.getID(), AttachmentEntityType.TEST_STEP_RESULT).stream()
                .filter(attachment -> StringUtils.equals(attachment.getFileName(), fileName))
                .collect(Collectors.toList());

        if(CollectionUtils.isEmpty(attachmentsToDelete)) {
            final String errorMessage = i18nHelper.getText("public-rest-api.attachment-filename-error", fileName, Integer.toString(testRun.getID()));
            return new SimpleErrorCollection(errorMessage, ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // As the filename can be repeated we must iterate through all the results
        for(Attachment attachment : attachmentsToDelete) {
            // Deletion stops at the first failure and returns SERVER_ERROR; attachments removed
            // before it stay removed.
            final OperationResult result = testStepResultManager.removeAttachment(testRun, attachment, testStepResult);
            if (result.failed()) {
                return new SimpleErrorCollection(result.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
            }
        }
        return ErrorCollections.empty();
    }
}
