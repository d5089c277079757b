/*
 * Takes one uploaded file from a multipart request and stores it as a temporary attachment tied to
 * a test run, test step result or test step of the current issue, answering with a JSON view.
 * doValidation checks the issue type, both parameters and that the named entity exists, and sets
 * entityType along the way. doExecute then hands the multipart request, entityId and entityType to
 * the attachment service. The view reads the stored attachment, escapes strings with encode and
 * reads errors through getErrorMessage.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.json.JSONEscaper;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.base.Joiner;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;

import java.util.EnumSet;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Accepts GET, POST and DELETE; doExecute carries the XSRF check.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayAttachTempFileAction extends AbstractIssueSelectAction {

    private static final long serialVersionUID = 7315844404385343639L;

    // ******************************************************************************************************************
    // CONSTANTS
    // ******************************************************************************************************************

    private static final String TEMP_FILE_JSON = "temp_file_json";
    // Name of the multipart field holding the upload.
    public static final String TEMP_FILENAME = "tempFilename";

    // ******************************************************************************************************************
    // SERVICES
    // ******************************************************************************************************************

    private final transient RavenAttachmentService ravenAttachmentService;
    private final transient TestRunManager testRunManager;
    private final transient TestStepService testStepService;
    private final transient RavenIssueTypeService issueTypeService;
    private final transient TestStepResultService testStepResultService;

    // ******************************************************************************************************************
    // INPUTS AND OUTPUTS
    // ******************************************************************************************************************

    private RavenTemporaryAttachment temporaryAttachment;

    private String entityTypeName;
    // Set only in doValidation from entityTypeName, and passed to the service in doExecute.
    private AttachmentEntityType entityType;
    private Integer entityId;

    public XrayAttachTempFileAction(final RavenAttachmentService ravenAttachmentService,
                                    final TestRunManager testRunManager,
                                    final TestStepService testStepService,
                                    final RavenIssueTypeService issueTypeService,
                                    final TestStepResultService testStepResultService
    ) {

        this.ravenAttachmentService = ravenAttachmentService;
        this.testRunManager = testRunManager;
        this.testStepService = testStepService;
        this.issueTypeService = issueTypeService;
        this.testStepResultService = testStepResultService;
    }

    /**
     * Validate this form.
     */
    @Override
    @RuntimeMethodFlag
    protected void doValidation() {
        RavenIssueType issueType = issueTypeService.getIssueTypeDef(getIssueObject().getIssueType());
        // Uploads are allowed only on Test Execution, sub-task Test Execution and Test issues; any
        // other type stops validation.
        if (!EnumSet.of(RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION, RavenIssueType.TEST).contains(issueType)) {
            addErrorMessage(getText("attach-file-action.error.invalid-issue-type", getIssueObject().getIssueType()));
            return;
        }

        // Checks run in order and stop at the first failure, so at most one message is added.
        if (entityId == null) {
            addErrorMessage(getText("attach-file-action.error.entity-id-missing"));
            return;
        }

        if (entityTypeName == null) {
            addErrorMessage(getText("attach-file-action.error.entity-type-missing"));
            return;
        }

        try {
            // An unknown name makes valueOf throw, reported as an invalid type.
            entityType = AttachmentEntityType.valueOf(entityTypeName);
        } catch (Exception e) {
            addErrorMessage(getText("attach-file-action.error.entity-type-invalid"));
            return;
        }

        if (entityType == AttachmentEntityType.TEST_RUN) {

            if (testRunManager.getTestRunById(entityId) == null) {
                addErrorMessage(getText("attach-file-action.error.testrun-not-found", Integer.toString(entityId), getIssueObject().getKey()));
                return;
            }

        } else if (entityType == AttachmentEntityType.TEST_STEP_RESULT) {

            // Step results are looked up by entityId directly, unlike test runs and steps, which
            // use their managers' getters.
            if (!testStepResultService.findById(entityId).isPresent()) {
                addErrorMessage(getText("attach-file-action.error.teststepresult-not-found", Integer.toString(entityId), getIssueObject().getKey()));
                return;
            }

        } else if (entityType == AttachmentEntityType.TEST_STEP) {

            if (testStepService.getTestStep(entityId) == null) {
                addErrorMessage(getText("attach-file-action.error.teststep-not-found", Integer.toString(entityId)));
                return;
            }
        }
    }

    @RequiresXsrfCheck
    protected String doExecute() {
        try {
            // Stays null when storing fails; the error message is added instead.
            temporaryAttachment = ravenAttachmentService.createTemporaryAttachment(getMultipart(), TEMP_FILENAME, getIssueObject(),
                    entityId, entityType);
        } catch (AttachmentException e) {
            addErrorMessage(e.getMessage());
        }

        // The JSON view is returned on success and on failure, so the client reads errors from the
        // same response.
        return TEMP_FILE_JSON;
    }

    public RavenTemporaryAttachment getTemporaryAttachment() {
        return temporaryAttachment;
    }

    protected MultiPartRequestWrapper getMultipart() {
        // The current request's multipart wrapper.
        return ServletActionContext.getMultiPartRequest();
    }

    public String encode(String s) {
        // Escapes a value for safe embedding in the JSON view.
        return JSONEscaper.escape(s);
    }

    public String getErrorMessage() {
        // Joins all action error messages with ", ", e.g. "A, B".
        return Joiner.on(", ").join(getErrorMessages());
    }

    public String getEntityType() {
        return entityTypeName;
    }

    public void setEntityType(String entityTypeName) {
        this.entityTypeName = entityTypeName;
    }

    public int getEntityId() {
        // Unboxes entityId, so it must have been set before this is called.
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
}
