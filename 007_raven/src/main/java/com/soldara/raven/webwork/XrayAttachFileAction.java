/*
 * Lets a user attach previously uploaded temporary files to a test run, a test step result or a
 * test step of the selected Jira issue. The default command checks the entity parameters, drops
 * any temporary uploads left for that entity and returns the input form. On submit, doValidation
 * checks permission, the attachment directory, the selected temporary files and that the entity
 * belongs to the issue. doExecute then converts the chosen files into attachments, records test
 * run activity and redirects. The request fills filetoconvert, entityType and entityId through the
 * setters, and the parsed entityType enum is only set inside validateEntity, so doExecute depends
 * on validation having run first.
 */
package com.soldara.raven.webwork;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunActivityHelper;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitor;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.ofbiz.core.entity.GenericEntityException;

/**
 * The action accepts GET, POST and DELETE requests, so the form display and the submit share this
 * one class.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayAttachFileAction extends AbstractIssueSelectAction
{
    private static final long serialVersionUID = -1929807407938250578L;

    // Field key used when reporting conversion errors against the selected file list.
    private static final String FILETOCONVERT = "filetoconvert";
    private final TestRunManager testRunManager;
    private final TestStepService testStepService;
    private final IssueManager issueManager;
    private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;
    private RavenAttachmentService ravenAttachmentService;
    private AttachmentService attachmentService;
    private final TestRunActivityManager activityManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestStepResultService testStepResultService;
    private final TestRunActivityHelper testRunActivityHelper;

    // Raw ids of the temporary attachments the user ticked, as strings from the request; they are
    // parsed to longs on each use.
    private String[] filetoconvert;
    // The entity type name exactly as bound from the request; it is turned into the enum only by
    // validateEntity.
    private String entityTypeName;
    private AttachmentEntityType entityType;
    private Integer entityId;
    // Long.MIN_VALUE is the "not yet loaded" marker for the cached upload limit, so a real limit
    // can never take that value.
    private long maxSize = Long.MIN_VALUE;

    // Every collaborator is passed in through the constructor, and none is created here.
    public XrayAttachFileAction(TestRunManager testRunManager, TestStepService testStepService,
            IssueManager issueManager, AttachmentService attachmentService,
            RavenAttachmentService ravenAttachmentService,
            RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
            TestRunActivityManager activityManager, RavenIssueTypeService issueTypeService,
            TestStepResultService testStepResultService, TestRunActivityHelper testRunActivityHelper)
    {
        this.testRunManager = testRunManager;
        this.testStepService = testStepService;
        this.issueManager = issueManager;
        this.attachmentService = attachmentService;
        this.ravenAttachmentService = ravenAttachmentService;
        this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
        this.activityManager = activityManager;
        this.issueTypeService = issueTypeService;
        this.testStepResultService = testStepResultService;
        this.testRunActivityHelper = testRunActivityHelper;
    }

    @RuntimeMethodFlag
    public String doDefault()
    {
        // Missing parameters stop the form before any temporary uploads are cleared or permissions
        // are checked.
        validateParameters();
        if (!getErrorMessages().isEmpty()) {
            return ERROR;
        }
        // Starting the form drops temporary uploads already held for this entity, so earlier
        // abandoned uploads are not offered again.
        clearTemporaryAttachmentsForEntity();
        try {
            // Throws when the issue can't be found or the user may not create temporary
            // attachments; both cases show the error view instead of the form.
            attachmentService.canCreateTemporaryAttachments(getJiraServiceContext(), getIssueObject());
            return INPUT;
        }
        catch (IssueNotFoundException e1) {
            return ERROR;
        }
        catch (IssuePermissionException e) {
            return ERROR;
        }
    }

    @Override
    @RuntimeMethodFlag
    protected void doValidation()
    {
        try {
            // The permission check runs before the base issue validation; when either exception is
            // thrown, none of the later checks run.
            attachmentService.canCreateTemporaryAttachments(getJiraServiceContext(), getIssueObject());
            super.doValidation();
        }
        catch (IssueNotFoundException e1) {
            return;
        }
        catch (IssuePermissionException e) {
            return;
        }

        try {
            // A missing or unusable attachment directory is reported but does not stop the
            // remaining checks, so several errors can show together.
            AttachmentUtils.checkValidAttachmentDirectory(getIssueObject());
        }
        catch (AttachmentException e1) {
            addErrorMessage(e1.getMessage());
        }

        List<Long> temporaryFileIdsToConvert = getTemporaryFileIdsToConvert();
        if (!temporaryFileIdsToConvert.isEmpty()) {
            // The loop stops at the first id that has no temporary attachment or whose file is
            // gone, so at most one timeout error is added. For ids [12, 40], when 12 is unknown,
            // 40 is never looked up.
            for (Long id : temporaryFileIdsToConvert) {
                RavenTemporaryAttachment temporaryAttachment = getTemporaryAttachment(id);
                if ((temporaryAttachment == null) || !temporaryAttachment.getFile().exists()) {
                    addError("tempFilename", getText("attachment.temporary.id.session.time.out"));
                    break;
                }
            }
        }
        else {
            // An empty selection, including a request with no filetoconvert at all, is reported as
            // "file required".
            addError("tempFilename", getText("attachfile.error.filerequired"));
        }

        validateParameters();
        validateEntity();
    }

    private void validateEntity()
    {
        try {
            // valueOf throws for a null or unknown name; the broad catch turns both into one
            // validation message and skips the ownership checks.
            entityType = AttachmentEntityType.valueOf(entityTypeName);
        }
        catch (Exception e) {
            addErrorMessage(getText("attach-file-action.error.entity-type-invalid"));
            return;
        }

        if (entityType == AttachmentEntityType.TEST_RUN) {
            // Test run attachments are only allowed on test execution issues or their sub-task
            // variant.
            if ((issueTypeService.getIssueTypeDef(getIssueObject().getIssueType()) != RavenIssueType.TESTEXECUTION) &&
                    (issueTypeService.getIssueTypeDef(getIssueObject().getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION)) {
                addErrorMessage(getText("attach-file-action.error.test-execution-type", getIssueObject().getKey()));
                return;
            }
            TestRun run = this.testRunManager.getTestRunById(entityId);
            // The run must exist and belong to this issue, so an id from another execution is
            // rejected even if the run exists.
            if (run == null || !getIssueObject().getId().equals(run.getTestExecIssue())) {
                addErrorMessage(getText("attach-file-action.error.testrun-not-found", Integer.toString(entityId),
                                getIssueObject().getKey()));
                return;
            }
        }
        else if (entityType == AttachmentEntityType.TEST_STEP_RESULT) {
            if ((issueTypeService.getIssueTypeDef(getIssueObject().getIssueType()) != RavenIssueType.TESTEXECUTION) &&
                    (issueTypeService.getIssueTypeDef(getIssueObject().getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION)) {
                addErrorMessage(getText("attach-file-action.error.test-execution-type", getIssueObject().getKey()));
                return;
            }
            // The step result is accepted only if it exists and its test run belongs to this
            // issue; an empty Optional and a foreign result give the same message.
            if (!testStepResultService.findById(entityId)
                    .filter(result -> getIssueObject().getId().equals(result.getTestRun().getTestExecIssue())).isPresent()) {
                addErrorMessage(getText("attach-file-action.error.teststepresult-not-found",
                                Integer.toString(entityId), getIssueObject().getKey()));
                return;
            }
        }
        else if (entityType == AttachmentEntityType.TEST_STEP) {
            // Test step attachments need a plain test issue, and the step's issue id must match
            // the current issue.
            if (issueTypeService.getIssueTypeDef(getIssueObject().getIssueType()) != RavenIssueType.TEST) {
                addErrorMessage(getText("attach-file-action.error.test-type", getIssueObject().getKey()));
                return;
            }
            TestStep step = testStepService.getTestStep(entityId);
            if (step == null || !getIssueObject().getId().equals(step.getIssue())) {
                addErrorMessage(getText("attach-file-action.error.teststep-not-found", Integer.toString(entityId)));
                return;
            }
        }
    }

    private void validateParameters()
    {
        // Only the first missing parameter is reported, because the method returns after adding
        // one message.
        if (entityId == null) {
            addErrorMessage(getText("attach-file-action.error.entity-id-missing"));
            return;
        }

        if (entityTypeName == null) {
            addErrorMessage(getText("attach-file-action.error.entity-type-missing"));
            return;
        }
    }

    // The submit must carry a valid XSRF token before the files are converted.
    @RequiresXsrfCheck
    @Override
    protected String doExecute()
    {
        List<Long> temporaryFileIdsToConvert = getTemporaryFileIdsToConvert();

        try {
            // A null monitor here is treated as an expired session, and nothing is converted.
            RavenTemporaryAttachmentsMonitor monitor = temporaryAttachmentsMonitorLocator.getMonitor(false);
            if (monitor == null) {
                addError("filetoconvert", getText("attachment.temporary.session.time.out"));
                return "error";
            }

            // The entity's temporary attachments are collected before conversion; their file names
            // become the activity items.
            Collection<RavenTemporaryAttachment> temporaryAttachments = monitor.getByEntityId(entityId, entityType);

            ravenAttachmentService.convertTemporaryAttachments(getLoggedInUser(), getIssueObject(), entityId, entityType,
                            temporaryFileIdsToConvert, monitor);

            // One "Attachment added" item is made for every temporary attachment of the entity,
            // not only for the ids that were ticked.
            List<TestRunActivityItemBean> items = new ArrayList<>();
            for (RavenTemporaryAttachment tempAttachment : temporaryAttachments) {
                items.add(new TestRunActivityItemBean("Attachment added", null, tempAttachment.getFilename()));
            }

            // Activity is written only for test runs and step results; test step attachments are
            // converted without an activity entry.
            if (entityType == AttachmentEntityType.TEST_RUN) {
                TestRun run = testRunManager.getTestRunById(entityId);
                activityManager.addActivity(run, TestRunActivityType.ADD_ATTACHMENT, null, items);
            }
            else if (entityType == AttachmentEntityType.TEST_STEP_RESULT) {
                Optional<TestStepResult> stepResult = testStepResultService.findById(entityId);
                if (!stepResult.isPresent()) {
                    addError(FILETOCONVERT, getText("attachments.test-step-result-invalid-step-result"));
                    return "error";
                }

                // Step attachments are logged on the step result's parent run, with a reference to
                // the step produced by the helper.
                activityManager.addActivity(stepResult.get().getTestRun(), TestRunActivityType.ADD_STEP_ATTACHMENT,
                                testRunActivityHelper.getStepReference(stepResult.get()), items);
            }
        }
        catch (AttachmentException e1) {
            addError("filetoconvert", e1.getMessage());
            return "error";
        }

        // Remaining temporary uploads for the entity are dropped only after a successful
        // conversion; error returns keep them for a retry.
        clearTemporaryAttachmentsForEntity();

        if (isInlineDialogMode()) {
            return returnComplete();
        }
        else {
            // Test step attachments return to the issue view, and run or step result attachments
            // return to the execution page.
            return getRedirect(entityType == AttachmentEntityType.TEST_STEP ? redirectToIssue() : redirectToExecution());
        }
    }

    private void clearTemporaryAttachmentsForEntity()
    {
        // Passing true asks the locator for the monitor; the null check still guards the clear
        // call.
        RavenTemporaryAttachmentsMonitor monitor = this.temporaryAttachmentsMonitorLocator.getMonitor(true);
        if (monitor != null) {
            monitor.clearEntriesForEntity(entityId, entityType);
        }
    }

    public String getTargetUrl()
    {
        // Inline dialog mode targets the issue view, and otherwise the execution page.
        if (isInlineDialogMode()) {
            return redirectToIssue();
        }
        else {
            return redirectToExecution();
        }
    }

    private String redirectToExecution()
    {
        // For issue key TE-5 and a run whose test issue has key T-3, the result is
        // "XrayExecuteTest!default.jspa?testExecIssueKey=TE-5&testIssueKey=T-3".
        String url = "XrayExecuteTest!default.jspa?testExecIssueKey=" + getIssueObject().getKey();

        TestRun run = null;
        if (entityType == AttachmentEntityType.TEST_RUN) {
            run = this.testRunManager.getTestRunById(entityId);
        }
        else {
            // Any entity type other than TEST_RUN is looked up as a step result id; when nothing
            // is found, the run is null and only the execution key stays in the URL.
            run = testStepResultService.findById(entityId).map(TestStepResult::getTestRun).orElse(null);
        }

        Issue issue = run != null ? issueManager.getIssueObject(run.getTestIssueId()) : null;

        if (issue != null) {
            url += "&testIssueKey=" + issue.getKey();
        }
        return url;
    }

    private String redirectToIssue()
    {
        return getViewUrl();
    }

    public String[] getFiletoconvert()
    {
        // A copy is returned so callers can't change the bound selection through the array.
        return filetoconvert != null ? filetoconvert.clone() : null;
    }

    public void setFiletoconvert(String[] filetoconvert)
    {
        // The incoming array is copied, so later changes to the caller's array do not reach this
        // action.
        this.filetoconvert = filetoconvert != null ? filetoconvert.clone() : null;
    }

    public boolean isFileToConvertChecked(Long id)
    {
        // The form uses this to keep a box ticked when it is shown again. It parses the whole
        // selection on each call.
        return getTemporaryFileIdsToConvert().contains(id);
    }

    public long getMaxSize()
    {
        // the max size is cached after first usage; Long.MIN_VALUE marks it as not loaded yet
        if (maxSize != Long.MIN_VALUE) {
            return maxSize;
        }

        try {
            // The configured multipart limit is parsed once. A missing property makes parseLong
            // throw NumberFormatException, so it falls back like a non-numeric value.
            maxSize = Long.parseLong(getApplicationProperties().getString("webwork.multipart.maxSize"));
        }
        catch (NumberFormatException e) {
            maxSize = 10485760l;
        }
        return maxSize;
    }

    public String getMaxSizePretty()
    {
        long max = getMaxSize();
        // A zero or negative configured limit is shown as the fixed "10MB" text rather than being
        // formatted.
        if (max > 0) {
            return FileSize.format(max);
        }
        else {
            return "10MB";
        }
    }

    private List<Long> getTemporaryFileIdsToConvert()
    {
        String[] filesToConvert = getFiletoconvert();
        if (filesToConvert == null) {
            return Collections.emptyList();
        }

        // Iterables.transform is lazy, so copying into a new list parses every string right away.
        // ["12","40"] gives [12, 40], duplicates are kept, and a non-numeric string throws
        // NumberFormatException to the caller.
        return Lists.newArrayList(Iterables.transform(Arrays.asList(filesToConvert), new Function<String, Long>()
        {

            @Override
            public Long apply(@Nullable String input)
            {
                return Long.parseLong(input);
            }
        }));
    }

    public List<RavenTemporaryAttachment> getTemporaryAttachments() throws GenericEntityException
    {
        RavenTemporaryAttachmentsMonitor monitor = temporaryAttachmentsMonitorLocator.getMonitor(true);
        // Returns a new list, so the form can iterate it without touching the monitor's own
        // collection.
        return new ArrayList<>(monitor.getByEntityId(entityId.intValue(), entityType));
    }

    private RavenTemporaryAttachment getTemporaryAttachment(Long id)
    {
        // A null monitor yields null, which doValidation reports as a session timeout.
        RavenTemporaryAttachmentsMonitor monitor = temporaryAttachmentsMonitorLocator.getMonitor(false);
        if (monitor != null) {
            return monitor.getById(id);
        }
        return null;
    }

    public String getEntityType()
    {
        return entityTypeName;
    }

    // The request parameter named entityType is stored as the raw name; the enum field is filled
    // later by validateEntity.
    public void setEntityType(String entityType)
    {
        this.entityTypeName = entityType;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId(int entityId)
    {
        this.entityId = entityId;
    }
}
