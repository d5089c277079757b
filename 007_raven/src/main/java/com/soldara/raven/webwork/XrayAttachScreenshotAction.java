/*
 * Runs the dialog that turns screenshots already uploaded as temporary files into permanent
 * attachments of a test run or of one of its test step results, then logs the run activity and
 * sends the user back to the execution page. doDefault checks the parameters, clears leftover
 * temporary entries for the entity, issues a form token and checks attach permission before
 * showing the form. On submit, doValidation checks permissions, the attachment directory, the
 * posted temporary ids, the parameters and the entity, and validateEntity sets entityType and
 * stepIndex, which doExecute then relies on. Temporary files live in a per-session monitor from
 * the locator, keyed by the ids posted in filetoconvert. The remaining getters feed the form: next
 * screenshot name, user token, platform, size limit, step indexes and iteration ids.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.SecureUserTokenManager;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.security.random.DefaultSecureTokenGenerator;
import com.atlassian.security.random.SecureTokenGenerator;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunActivityHelper;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitor;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.config.Configuration;

/**
 * Accepts GET, POST and DELETE; of the action methods, only doExecute carries the XSRF check.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayAttachScreenshotAction extends AbstractIssueSelectAction {

    private static final Logger LOG = LoggerFactory.getLogger(XrayAttachScreenshotAction.class);
    // Anchored only at the start, but String.matches needs the whole string to match, so "12"
    // passes while "12a", "-1" and "" fail.
    private static final String IS_NUMBER = "^[0-9]+";

    // ******************************************************************************************************************
    // CONSTANTS
    // ******************************************************************************************************************

    private static final String SCREENSHOT_PREFIX = "screenshot-";
    // Used with find(), so the prefix may appear anywhere in a file name: "my-screenshot-7.png"
    // yields group 1 = "7".
    private static final Pattern SHOT_NUMBER_REGEX;
    private static final String HEADER_USER_AGENT = "user-agent";
    private static final String MAC_OS_IDENTIFIER = "Mac";

    private static final String PLATFORM_MAC = "mac";
    private static final String PLATFORM_PC = "pc";

    /**
     * Input and output form field name. This is the file or attachment to convert
     */
    private static final String FILETOCONVERT = "filetoconvert";

    static {
        SHOT_NUMBER_REGEX = Pattern.compile(SCREENSHOT_PREFIX + "(\\d+)");
    }

    // Long.MIN_VALUE means the limit has not been read yet; getMaxSize replaces it with the
    // configured value or -1.
    private long maxSize = Long.MIN_VALUE;

    // ******************************************************************************************************************
    // SERVICES
    // ******************************************************************************************************************

    private final AttachmentService attachmentService;
    private final RavenAttachmentService ravenAttachmentService;
    private final RavenTemporaryAttachmentsMonitorLocator ravenTemporaryAttachmentsMonitorLocator;

    private final SecureUserTokenManager secureUserTokenManager;
    // Generates the form token that doDefault sets when the request carries none.
    private final SecureTokenGenerator secureTokenGenerator = DefaultSecureTokenGenerator.getInstance();

    private final TestRunManager testRunManager;
    private final TestRunActivityManager activityManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestStepService testStepService;
    private final TestStepResultService testStepResultService;
    private final DatasetMementoService datasetMementoService;
    private final MementoManager mementoManager;
    private final TestRunActivityHelper testRunActivityHelper;

    // ******************************************************************************************************************
    // INPUTS AND OUTPUTS
    // ******************************************************************************************************************

    private String[] filetoconvert;
    // Bound through the attachscreenshotname property; used as-is for the activity entry and with
    // ".png" added for the stored file.
    private String attachScreenshotFilename;
    private String secureToken;
    private String formToken;
    private String entityTypeName;
    // Derived in validateEntity from entityTypeName, and switched to TEST_STEP_RESULT when the
    // posted step (and location, if any) are numeric.
    private AttachmentEntityType entityType;
    private Integer entityId;
    // Set only when validateEntity switches to TEST_STEP_RESULT; doExecute unboxes it in that
    // branch.
    private Integer stepIndex;
    // Either digits holding an iteration id or absent; any other value makes validateEntity keep
    // the posted entity type.
    private String attachLocation;
    private String attachStep;

    public XrayAttachScreenshotAction(final AttachmentService attachmentService,
                                      final RavenAttachmentService ravenAttachmentService,
                                      final RavenTemporaryAttachmentsMonitorLocator ravenTemporaryAttachmentsMonitorLocator,
                                      final SecureUserTokenManager secureUserTokenManager,
                                      final TestRunManager testRunManager,
                                      final TestRunActivityManager activityManager,
                                      final IssueManager issueManager,
                                      final RavenIssueTypeService issueTypeService,
                                      final TestStepService testStepService,
                                      final TestStepResultService testStepResultService,
                                      final DatasetMementoService datasetMementoService,
                                      final MementoManager mementoManager,
                                      final TestRunActivityHelper testRunActivityHelper) {

        this.attachmentService = attachmentService;
        this.ravenAttachmentService = ravenAttachmentService;
        this.ravenTemporaryAttachmentsMonitorLocator = ravenTemporaryAttachmentsMonitorLocator;
        this.secureUserTokenManager = secureUserTokenManager;

        this.testRunManager = testRunManager;
        this.activityManager = activityManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.testStepService = testStepService;
        this.testStepResultService = testStepResultService;
        this.datasetMementoService = datasetMementoService;
        this.mementoManager = mementoManager;
        this.testRunActivityHelper = testRunActivityHelper;
    }

    @RuntimeMethodFlag
    public String doDefault() throws Exception {
        // Adds action-level error messages (not field errors), which the check below turns into
        // ERROR.
        validateParameters();

        if (!getErrorMessages().isEmpty()) {
            return ERROR;
        } else {
            // Gets or creates the session monitor and drops its temporary entries for this entity
            // before the form is shown.
            clearTemporaryAttachmentsForEntity();

            // Keeps a token that came with the request; a new one is generated only when none was
            // posted.
            if (getFormToken() == null) {
                setFormToken(this.secureTokenGenerator.generateToken());
            }

            try {
                // Permission failures arrive as exceptions, and both kinds give ERROR; passing the
                // check renders the form.
                attachmentService.canCreateAttachments(getJiraServiceContext(), getIssueObject());
                return INPUT;
            } catch (IssueNotFoundException e) {
                return ERROR;
            } catch (IssuePermissionException e) {
                return ERROR;
            }
        }

    }

    /**
     * Validate this form.
     */
    @Override
    @RuntimeMethodFlag
    protected void doValidation() {
        Issue issueObject = getIssueObject();

        try {
            // If the issue is missing or temporary attachments are not allowed, validation ends
            // here without adding an error of its own and without running the base validation.
            attachmentService.canCreateTemporaryAttachments(getJiraServiceContext(), issueObject);

            super.doValidation();
        } catch (IssueNotFoundException e) {
            return;
        } catch (IssuePermissionException e) {
            return;
        }

        try {
            AttachmentUtils.checkValidAttachmentDirectory(issueObject);
        } catch (AttachmentException e) {
            addErrorMessage(e.getMessage());
        }

        // Each posted value goes through Long.parseLong, so a non-numeric id throws here instead
        // of producing a field error.
        List<Long> temporaryFileIdsToConvert = getTemporaryFileIdsToConvert();

        if (temporaryFileIdsToConvert.isEmpty()) {
            addError("tempFilename", getText("attachfile.error.filerequired"));
        } else {
            // Stops at the first id with no monitor entry or no file on disk, so at most one
            // time-out error is added.
            for (Long id : temporaryFileIdsToConvert) {
                RavenTemporaryAttachment temporaryAttachment = getTemporaryAttachment(id);
                if (temporaryAttachment == null || !temporaryAttachment.getFile().exists()) {
                    addError("tempFilename", getText("attachment.temporary.id.session.time.out"));
                    break;
                }
            }
        }

        // Runs after the file checks; validateEntity is what fills entityType and stepIndex for
        // doExecute.
        validateParameters();
        validateEntity();
    }

    /**
     * Conversion of the requested temporary attachments. {@inheritDoc}
     */
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {

        List<Long> temporaryFileIdsToConvert = getTemporaryFileIdsToConvert();

        try {
            // false means no monitor is created; a missing monitor is reported as a session
            // time-out.
            RavenTemporaryAttachmentsMonitor monitor = ravenTemporaryAttachmentsMonitorLocator.getMonitor(false);
            if (monitor == null) {
                addError(FILETOCONVERT, getText("attachment.temporary.session.time.out"));
                return ERROR;
            }

            List<TestRunActivityItemBean> list = new ArrayList<>();
            // One activity item carrying the filename as typed, before ".png" is added.
            list.add(new TestRunActivityItemBean("Attachment added", null, attachScreenshotFilename));

            // Only TEST_RUN and TEST_STEP_RESULT convert files; for any other type both branches
            // are skipped and the flow continues to clearing and redirect.
            if (entityType == AttachmentEntityType.TEST_RUN) {
                TestRun testRun = testRunManager.getTestRunById(entityId);

                // Files are attached to the test run itself, using entityId as its id.
                ravenAttachmentService.convertTemporaryAttachments(getLoggedInUser(), getIssueObject(), entityId,
                        entityType, temporaryFileIdsToConvert, getWithExtenstion(attachScreenshotFilename), monitor);

                activityManager.logActivity(testRun, TestRunActivityType.ADD_ATTACHMENT, null, list);
            } else if (entityType == AttachmentEntityType.TEST_STEP_RESULT) {
                Optional<TestStepResult> stepResult;
                // When the run has iterations, the user must say which one the attachment belongs
                // to.
                if (attachLocation == null && getIterations().size() > 0) {
                    addError("attachLocation", getText("attach-file-action.error.location-missing"));
                    return ERROR;
                }

                List<TestStepResult> results;
                // A numeric location is an iteration id: results are taken from that iteration and
                // its status; otherwise all results of the run are used.
                if (attachLocation != null && attachLocation.matches(IS_NUMBER)) {
                    results = datasetMementoService.findIterationById(Integer.valueOf(attachLocation)).map(iteration ->
                        testStepResultService.findByRunAndStatusId(testRunManager.getTestRunById(entityId), iteration.getID(), iteration.getStatus())
                    ).get();
                } else {
                    results = testStepResultService.findResultsForRun(testRunManager.getTestRunById(entityId));
                }

                // Results without a step memento are skipped; the first whose memento index equals
                // stepIndex wins, e.g. stepIndex 3 picks the result for step 3.
                stepResult = results.stream().filter(testStepResult -> testStepResult.getTestStepMemento() != null)
                        .filter(testStepResult -> testStepResult.getTestStepMemento().getIndex() == stepIndex.intValue()).findFirst();

                if (!stepResult.isPresent()) {
                    addError(FILETOCONVERT, getText("attachments.test-step-result-invalid-step-result"));
                    return ERROR;
                }

                // Files go to the step result's own id, not to entityId, which names the test run.
                ravenAttachmentService.convertTemporaryAttachments(getLoggedInUser(), getIssueObject(), stepResult.get()
                        .getID(), entityType, temporaryFileIdsToConvert, getWithExtenstion(attachScreenshotFilename),
                        monitor);

                // The activity is logged on the result's run, with step details from the helper.
                activityManager.logActivity(stepResult.get().getTestRun(), TestRunActivityType.ADD_STEP_ATTACHMENT,
                        testRunActivityHelper.getActivityInfo(stepResult.get()), list);
            }

        } catch (AttachmentException e) {
            // Conversion failures become a field error on filetoconvert, and the temporary entries
            // are left in place.
            addError(FILETOCONVERT, e.getMessage());
            return ERROR;
        }

        // Reached only after a successful branch, so entries are cleared only once conversion did
        // not fail.
        clearTemporaryAttachmentsForEntity();

        // An inline dialog just completes; a full page is redirected to the execution view.
        if (isInlineDialogMode()) {
            return returnComplete();
        }

        return getRedirect(redirectToExecution());
    }

    private void validateParameters() {
        // entityId is checked first, and only the first missing parameter is reported.
        if (entityId == null) {
            addErrorMessage(getText("attach-file-action.error.entity-id-missing"));
            return;
        }

        if (entityTypeName == null) {
            addErrorMessage(getText("attach-file-action.error.entity-type-missing"));
            return;
        }
    }

    // Null-safe numeric check: "007" is true, "-1" and null are false.
    private boolean isNumber(String str){
        return str != null && str.matches(IS_NUMBER);
    }

    private void validateEntity() {
        Issue issueObject = getIssueObject();

        try {
            // valueOf throws for a null or unknown name, which the catch reports as an invalid
            // type.
            entityType = AttachmentEntityType.valueOf(entityTypeName);
            // Example: type "TEST_RUN", attachStep "3" and attachLocation null or "12" give
            // TEST_STEP_RESULT with stepIndex 3; attachLocation "abc" keeps TEST_RUN.
            if ((isNumber(attachLocation) || attachLocation == null) && isNumber(attachStep)) {
                entityType = AttachmentEntityType.TEST_STEP_RESULT;
                // A digit string too long for an int throws NumberFormatException, caught below as
                // an invalid type.
                stepIndex = Integer.parseInt(attachStep);
            }
        } catch (Exception e) {
            addErrorMessage(getText("attach-file-action.error.entity-type-invalid"));
            return;
        }

        // A run can only be attached on a Test Execution or sub-task Test Execution issue, and the
        // run must exist.
        if (entityType == AttachmentEntityType.TEST_RUN) {
            if (issueTypeService.getIssueTypeDef(issueObject.getIssueType()) != RavenIssueType.TESTEXECUTION
                    && issueTypeService.getIssueTypeDef(issueObject.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION) {
                addErrorMessage(getText("attach-file-action.error.test-execution-type", issueObject.getKey()));
                return;
            }

            if (testRunManager.getTestRunById(entityId) == null) {
                addErrorMessage(getText("attach-file-action.error.testrun-not-found", Integer.toString(entityId),
                        issueObject.getKey()));
                return;
            }

        } else if (entityType == AttachmentEntityType.TEST_STEP_RESULT) {
            // Only the issue type is checked here; the matching step result is looked up in
            // doExecute.
            if (issueTypeService.getIssueTypeDef(issueObject.getIssueType()) != RavenIssueType.TESTEXECUTION
                    && issueTypeService.getIssueTypeDef(issueObject.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION) {
                addErrorMessage(getText("attach-file-action.error.test-execution-type", issueObject.getKey()));
                return;
            }
        } else if (entityType == AttachmentEntityType.TEST_STEP) {
            // Test steps belong to Test issues, and the step with entityId must exist.
            if (issueTypeService.getIssueTypeDef(issueObject.getIssueType()) != RavenIssueType.TEST) {
                addErrorMessage(getText("attach-file-action.error.test-type", issueObject.getKey()));
                return;
            }

            if (testStepService.getTestStep(entityId) == null) {
                addErrorMessage(getText("attach-file-action.error.teststep-not-found", Integer.toString(entityId)));
                return;
            }
        }
    }

    public String getNextScreenshotName() {
        // Example: if the highest existing number is 4, this gives "screenshot-5".
        return SCREENSHOT_PREFIX + getNextScreenshotNumber();
    }

    public String getNewUserToken() {
        // Asks for a new SCREENSHOT token for the logged-in user on every call.
        return secureUserTokenManager.generateToken(getLoggedInUser(), SecureUserTokenManager.TokenType.SCREENSHOT);
    }

    public String getUserPlatform() {
        // Case-sensitive match on "Mac"; a missing user-agent header fails the check and gives
        // "pc".
        if (StringUtils.contains(ActionContext.getRequest().getHeader(HEADER_USER_AGENT), MAC_OS_IDENTIFIER)) {
            return PLATFORM_MAC;
        } else {
            return PLATFORM_PC;
        }
    }

    // Scans the run's own attachments and those of every step result of the run for "screenshot-N"
    // and returns the highest N plus one. Example: "screenshot-2.png" on the run and
    // "screenshot-7.png" on a step give 8; no matches give 1.
    public int getNextScreenshotNumber() {
        int greatestShot = 0;

        // entityId is treated as a test run id here.
        List<Attachment> attachmentsForTestRun = ravenAttachmentService.getAttachments(entityId, AttachmentEntityType.TEST_RUN);
        for (Attachment attachment : attachmentsForTestRun) {
            Matcher matcher = SHOT_NUMBER_REGEX.matcher(attachment.getFileName());
            if (matcher.find()) {
                try {
                    // Digits too large for an int throw NumberFormatException, which is logged and
                    // the name skipped.
                    int shotNumber = Integer.parseInt(matcher.group(1));
                    greatestShot = Math.max(greatestShot, shotNumber);
                } catch (RuntimeException e) {
                    // Number is not a number for some reason, skip it
                    LOG.info("problem parsing screenshot number in {}", attachment.getFileName(), e);
                }
            }
        }

        List<TestStepResult> stepResults = testStepResultService.findResultsForRun(testRunManager.getTestRunById(entityId));
        for (TestStepResult stepResult : stepResults) {
            List<Attachment> attachmentsForTestStep = ravenAttachmentService.getAttachments(stepResult.getID(),
                    AttachmentEntityType.TEST_STEP_RESULT);
            for (Attachment attachment : attachmentsForTestStep) {
                Matcher matcher = SHOT_NUMBER_REGEX.matcher(attachment.getFileName());
                if (matcher.find()) {
                    try {
                        int shotNumber = Integer.parseInt(matcher.group(1));
                        // Same maximum as in the loop above, written as a compare-and-assign.
                        int greatestCurrentShot = Math.max(greatestShot, shotNumber);
                        if (greatestShot < greatestCurrentShot) {
                            greatestShot = greatestCurrentShot;
                        }
                    } catch (RuntimeException e) {
                        // Number is not a number for some reason, skip it
                        LOG.info("problem parsing screenshot number in {}", attachment.getFileName(), e);
                    }
                }
            }
        }

        return greatestShot + 1;
    }

    public long getMaxSize() {
        // Returns the cached value; the configuration is read at most once per action instance.
        if (maxSize != Long.MIN_VALUE) {
            return maxSize;
        }

        try {
            maxSize = Long.parseLong(Configuration.getString("webwork.multipart.maxSize"));
        } catch (NumberFormatException e) {
            // An unparseable setting is cached as -1, so it is not reread.
            maxSize = -1;
        }

        return maxSize;
    }

    public String[] getFiletoconvert() {
        return filetoconvert;
    }

    public void setFiletoconvert(String[] filetoconvert) {
        this.filetoconvert = filetoconvert;
    }

    // Bound as the attachscreenshotname property although the field has a different name.
    public String getAttachscreenshotname() {
        return attachScreenshotFilename;
    }

    public void setAttachscreenshotname(String attachScreenshotFilename) {
        this.attachScreenshotFilename = attachScreenshotFilename;
    }

    public String getSecureToken() {
        return secureToken;
    }

    public void setSecureToken(String secureToken) {
        this.secureToken = secureToken;
    }

    public String getFormToken() {
        return formToken;
    }

    public void setFormToken(String formToken) {
        this.formToken = formToken;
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

    public String getAttachStep() {
        return attachStep;
    }

    public void setAttachStep(String attachStep) {
        this.attachStep = attachStep;
    }

    public String getAttachLocation() {
        return attachLocation;
    }

    public void setAttachLocation(String attachLocation) {
        this.attachLocation = attachLocation;
    }

    // Sorted memento indexes of the run's steps, e.g. [1, 2, 3].
    public List<Integer> getTestSteps() {
        return mementoManager.getStepMementos(testRunManager.getTestRunById(entityId)).stream()
                .map(TestStepMemento::getIndex).sorted().collect(Collectors.toList());
    }

    // Iteration ids of the run as ints; an empty list on service errors or when there are no
    // iterations, which doExecute reads as "no location needed".
    public List<Integer> getIterations() {
        ServiceResultBean<List<TestRunIteration>> iterationsResult = datasetMementoService.getIterationsResult(testRunManager.getTestRunById(entityId));
        if (iterationsResult.hasErrors() || CollectionUtils.isEmpty(iterationsResult.getResult())) {
            return Collections.emptyList();
        } else {
            return iterationsResult.getResult().stream().map(testRunIteration -> (int)testRunIteration.getID()).collect(Collectors.toList());
        }
    }

    private RavenTemporaryAttachment getTemporaryAttachment(Long id) {
        // Uses the existing monitor only; returns null when the session has none.
        RavenTemporaryAttachmentsMonitor monitor = ravenTemporaryAttachmentsMonitorLocator.getMonitor(false);
        if (monitor != null) {
            return monitor.getById(id);
        }
        return null;
    }

    // Example: ["10", "11"] becomes [10, 11]; no parameter gives an empty list.
    private List<Long> getTemporaryFileIdsToConvert() {
        String[] filetoconvert = getFiletoconvert();
        if (filetoconvert == null) {
            return Collections.emptyList();
        }

        return Arrays.asList(filetoconvert).stream().map(Long::parseLong).collect(Collectors.toList());
    }

    private void clearTemporaryAttachmentsForEntity() {
        // true creates the monitor if missing, so clearing works even on the first visit.
        RavenTemporaryAttachmentsMonitor monitor = ravenTemporaryAttachmentsMonitorLocator.getMonitor(true);
        if (monitor != null) {
            monitor.clearEntriesForEntity(entityId, entityType);
        }
    }

    public String getTargetUrl() {
        return redirectToExecution();
    }

    private String redirectToExecution() {
        // Example: the issue key always, plus "&testIssueKey=" with the test's key when the run
        // and its test issue are found.
        String target = "XrayExecuteTest!default.jspa?testExecIssueKey=" + getIssueObject().getKey();

        TestRun testRun = testRunManager.getTestRunById(entityId);
        Issue testIssue = testRun != null ? issueManager.getIssueObject(testRun.getTestIssueId()) : null;

        if (testIssue != null) {
            target += ("&testIssueKey=" + testIssue.getKey());
        }

        return target;
    }

    private String getWithExtenstion(String attachName) {
        // Case-insensitive: "shot.PNG" stays as is, "shot" becomes "shot.png".
        if (StringUtils.endsWithIgnoreCase(attachName, ".png")) {
            return attachName;
        }
        return attachName + ".png";
    }
}
