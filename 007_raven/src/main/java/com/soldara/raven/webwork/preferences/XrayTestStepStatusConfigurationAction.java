/*
 * A Jira admin web action that lists, creates, edits and deletes custom test step statuses.
 * doDefault loads the step and test run status lists for the overview page. doCreate and doEdit
 * fill the form fields and return INPUT, and doSave validates those fields before creating or
 * updating a status. doPromptDelete counts the step results that use a status and shows the
 * confirmation view, and doDelete moves those results to another status and deletes it. Request
 * parameters reach the mutable fields through the setters and are read back by the view through
 * the getters, and native statuses are turned away by edit, save and delete.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusService;
import com.soldara.raven.statuses.steps.AbstractTestStepStatus;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action with the configurations for the statuses of test steps
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayTestStepStatusConfigurationAction extends JiraWebActionSupport {
	
	private static final Logger LOG = LoggerFactory.getLogger(XrayTestStepStatusConfigurationAction.class);
    // Result name that doPromptDelete returns to show the delete confirmation view instead of the
    // usual SUCCESS, INPUT or ERROR.
    private static final String DELETE_VIEW = "delete";
    // Allows 2 to 18 characters taken from letters, digits, underscore, hyphen and slash:
    // "In_Review" (9 chars) matches, while "A" is too short and "Needs review" fails on its space.
    private static final String NAME_PATTERN_STR = "^[a-zA-Z0-9_\\-/]{2,18}$";
    // A hash followed by exactly 3 or 6 hex digits: "#1a2b3c" and "#abc" match, while "#abcd" and
    // "1a2b3c" do not.
    private static final String COLOR_PATTERN_STR = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
    // Compiled once and shared by all requests; a compiled Pattern is immutable, and each check
    // builds its own Matcher.
    private static final Pattern NAME_PATTERN = Pattern.compile(NAME_PATTERN_STR);
    private static final Pattern COLOR_PATTERN = Pattern.compile(COLOR_PATTERN_STR);

	private final TestStatusManager testStatusManager;
	private final TestStepStatusManager testStepStatusManager;
	private final TestStepStatusService statusService;
    private final TestRunManager testRunManager;
    private final XrayEventPublisherService publisherService;
    private final TestStepResultManager testStepResultManager;
    private final BeamerCacheService beamerCacheService;

	// Filled only by initStatusesContext, so it stays null on paths that never call it, such as
	// doCreate and doEdit.
	private List<TestStepStatus> statuses;
	// Bound from the request. In doSave a null id means create and a non-null id means update.
	private Integer statusId;
    // Target status that doDelete moves the existing step results to; it must differ from
    // statusId.
    private Integer migrateStatusId;
	private TestStepStatus status;
	private String statusName;
	private String statusDescription;
	private String statusFinalOption;
	private String statusColor;
	// Holds a test run status by name, not by id, and is resolved with findByName during
	// validation and again when saving.
	private String testRunStatus;

	private List<TestRunStatus> allTestRunStatuses;

	// Both stay null until an action sets them. Because they have setters, the saveSuccess=true or
	// deleteSuccess=true query string of the redirect after a save or delete also sets them on the
	// listing request.
	private Boolean saveSuccess = null;
	private Boolean deleteSuccess = null;
	// Set by the first failing check in validateStatusParameters; the field is one of "name",
	// "color" or "testRunStatus".
	private String validationField = null;
	private String validationMessage = null;
    private Integer affectedTestSteps;
    private final I18nHelper i18n;

	public XrayTestStepStatusConfigurationAction(final TestStatusManager testStatusManager,
                                                 final TestStepStatusManager testStepStatusManager,
                                                 final TestStepStatusService statusService,
                                                 final TestRunManager testRunManager,
                                                 final XrayEventPublisherService publisherService,
	                                             final TestStepResultManager testStepResultManager,
                                                 final I18nHelper i18n,
                                                 final BeamerCacheService beamerCacheService) {
		this.testStatusManager = testStatusManager;
		this.testStepStatusManager = testStepStatusManager;
		this.statusService = statusService;
		this.testRunManager = testRunManager;
        this.publisherService = publisherService;
		this.testStepResultManager = testStepResultManager;
		this.i18n = i18n;
        this.beamerCacheService = beamerCacheService;
	}

	/**
	 * In case the action is called with no parameters
	 */
	@Override
	@RuntimeMethodFlag
	public String doDefault() {
		// Loads both lists the listing page reads through getStatuses and getAllTestRunStatuses.
		initStatusesContext();
		initTestRunStatuses();
		return SUCCESS;
	}

	/**
	 * Get all accessible Test step statuses
	 */
	private void initStatusesContext() {
		statuses = testStepStatusManager.findAll();
	}

	/**
	 * Get all accessible Test run statuses
	 */
	private void initTestRunStatuses() {
		allTestRunStatuses = testStatusManager.findAll();
	}

	/**
	 * Opens a new page to create a new Test step status
	 * 
	 * @throws Exception
	 */
     @RequiresXsrfCheck
	public String doCreate() throws Exception {
		initTestRunStatuses();
		testRunStatus = NativeTestRunStatus.TODO.getName();
		return INPUT;
	}

	/**
	 * Opens a page to edit the Test step status with the id 'statusId'
	 * 
	 * @throws Exception
	 */
     @RequiresXsrfCheck
	public String doEdit() throws Exception {
		if (statusId == null) {
			addErrorMessage(i18n.getText("test-step-status-config.error.test-step-status-id-required"));
			return ERROR;
		} else {
			// A native status is reported as not existing, so built-in statuses can never be
			// opened for editing.
			status = testStepStatusManager.findById(statusId);
			if (status != null && !status.isNative()) {
				statusName = status.getName().trim();
				statusDescription = status.getDescription();
				statusColor = status.getColor();
				testRunStatus = status.getTestRunStatus().getName();
				initTestRunStatuses();
				return INPUT;
			} else {
				addErrorMessage(i18n.getText("test-step-status-config.error.test-step-status-id-not-exist", statusId));
				return ERROR;
			}
		}
	}

	/**
	 * Controller method used to save/update a Test step status. It will check if the
	 * action will be used to create a new status or to edit an existing
	 * one
	 * 
	 * @throws Exception
	 */
     @RequiresXsrfCheck
	public String doSave() throws Exception {

        // Published before any checks, so every save attempt is counted, including ones that fail
        // validation or throw.
        publisherService.publish(AnalyticsEventType.CONFIGURATION_MANAGE_TEST_STEP_STATUSES_SAVED);

        try {
			if (statusId != null) {
				status = testStepStatusManager.findById(statusId);
				if (status == null || status.isNative()) {
					addErrorMessage(i18n.getText("test-step-status-config.error.test-step-status-id-not-exist", statusId));
					saveSuccess = false;
					return ERROR;
				} else {
					// The assignment keeps the validation result for the branch below. Passing the
					// loaded status lets the duplicate-name check accept the status's own current
					// name.
					if ((saveSuccess = validateStatusParameters(status))) {
						// This local variable hides the status field; the field still holds the
						// edited step status.
						TestRunStatus status = testStatusManager.findByName(testRunStatus);
						statusService.update(statusId, getStatusName(), getStatusDescription(), getStatusColor(), status);
					}
				}
			} else {
				// With no existing status, any other status that already has this name is a
				// conflict.
				if ((saveSuccess = validateStatusParameters(null))) {
					TestRunStatus status = testStatusManager.findByName(testRunStatus);
					testStepStatusManager.create(getStatusName(), getStatusDescription(), getStatusColor(), status);
				}
			}
		} catch (Exception e) {
			LOG.error("Error saving Test status", e);
			addErrorMessage(i18n.getText("test-step-status-config.error.saving"));
			return ERROR;
		}

		// Every path that reaches here assigned saveSuccess, so unboxing it is null-free. A
		// successful save redirects to the listing page rather than rendering it directly.
		if (saveSuccess) {
			return getRedirect("/secure/admin/views/XrayTestStepStatusConfiguration!default.jspa?saveSuccess=true");
		} else {
			// The run status list must be reloaded for the re-shown form, which reads
			// validationField and validationMessage.
			initTestRunStatuses();
			return INPUT;
		}
	}

	/**
	 * Validates the users input parameters
	 * 
	 * @return true if the parameters are valid
	 */
	private boolean validateStatusParameters(final TestStepStatus status) {
		// The checks run in a fixed order and stop at the first failure, so only one field and
		// message are reported at a time.
		if (statusName == null || statusName.trim().isEmpty()) {
			validationField = "name";
			validationMessage = "Status name is required";
			LOG.error(validationMessage);
			return false;
		}

        final Matcher nameMatcher = NAME_PATTERN.matcher(statusName.trim());
		if (!nameMatcher.matches()) {
			validationField = "name";
			validationMessage = "Status name is invalid. Valid names must be from 2 to 18 chars, and can only contain letters from A-Z, numbers and the chars '-', '_'";
			LOG.error(validationMessage);
			return false;
		}

		if ((statusColor == null) || statusColor.trim().isEmpty()) {
			validationField = "color";
			validationMessage = "Status color is required";
			LOG.error(validationMessage);
			return false;
		}

        final Matcher colorMatcher = COLOR_PATTERN.matcher(statusColor.trim());
		if (!colorMatcher.matches()) {
			validationField = "color";
			validationMessage = "Status color code is invalid";
			LOG.error(validationMessage);
			return false;
		}

		TestStepStatus existingStatus = testStepStatusManager.getStatusByName(statusName);
		// A clash exists unless the found status is the one being edited. For example, saving
		// status 7 "Blocked" with the name "Blocked" finds status 7 itself and passes.
		if (existingStatus != null && (status == null || !status.equals(existingStatus))) {
			validationField = "name";
			validationMessage = "Status with name '" + getStatusName() + "' already exists";
			LOG.error(validationMessage);
			return false;
		}

		// Rejects any run status name that does not resolve, so the later findByName calls in
		// doSave see a status that existed at validation time.
		if (testStatusManager.findByName(testRunStatus) == null) {
			validationField = "testRunStatus";
			validationMessage = "Test Status name is required";
			LOG.error(validationMessage);
			return false;
		}

		return true;
	}

	/**
	 * Opens a new page to confirm the deletion of a Test step status
	 * 
	 * @throws Exception
	 */
     @RequiresXsrfCheck
	public String doPromptDelete() throws Exception {
		try {
			if (statusId == null) {
				addErrorMessage(i18n.getText("test-step-status-config.error.invalid-id"));
				deleteSuccess = false;
				return ERROR;
			} else {
				// Native statuses are refused here as well, so the delete view is never shown for
				// them.
				status = testStepStatusManager.getById(statusId);
				if (status == null || status.isNative()) {
					addErrorMessage(i18n.getText("test-step-status-config.error.test-step-status-id-not-exist", statusId));
					deleteSuccess = false;
					return ERROR;
				} else {
					initStatusesContext();
					// The number of step results that currently carry this status, shown on the
					// confirmation page.
					affectedTestSteps = testStepResultManager.findByStatus(status).size();
					return DELETE_VIEW;
				}
			}
		} catch (Exception e) {
			LOG.error("Error deleting custom Test status", e);
			addErrorMessage(i18n.getText("test-step-status-config.error.deleting-custom"));
			return ERROR;
		}
	}

	/**
	 * Controller method used to delete a Test step status
	 * 
	 * @throws Exception
	 */
     @RequiresXsrfCheck
	public String doDelete() throws Exception {

        // Deletion publishes the same analytics event type as saving.
        publisherService.publish(AnalyticsEventType.CONFIGURATION_MANAGE_TEST_STEP_STATUSES_SAVED);

        try {
			if (statusId == null) {
				addErrorMessage(i18n.getText("test-step-status-config.error.invalid-id"));
				deleteSuccess = false;
				return ERROR;
			}
			
			// Checked before loading anything, so a missing or self-referencing target fails
			// without touching the managers.
			if (migrateStatusId == null || migrateStatusId.equals(statusId)) {
				addErrorMessage(i18n.getText("test-step-status-config.error.invalid-migrate-id"));
				deleteSuccess = false;
				return ERROR;
			}

			if (statusId != null) {
				status = testStepStatusManager.findById(statusId);
			}

			if (status == null || status.isNative()) {
				addErrorMessage(i18n.getText("test-step-status-config.error.test-step-status-id-not-exist", statusId));
				deleteSuccess = false;
				return ERROR;
			}

			// The migration target is only checked for existence here; it may be native, and its
			// id was checked above to differ from the status being deleted.
			final TestStepStatus migrateStatus = testStepStatusManager.findById(migrateStatusId);
			if (migrateStatus == null) {
				addErrorMessage(i18n.getText("test-step-status-config.error.test-step-status-id-not-exist", migrateStatusId));
				deleteSuccess = false;
				return ERROR;
			}
			
			// The cast fails for a TestStepStatus that does not extend AbstractTestStepStatus; the
			// ClassCastException is caught below and reported as a deletion error.
			statusService.deleteAndMigrate((AbstractTestStepStatus)status, migrateStatus);
			// Set only after deleteAndMigrate returns without throwing.
			deleteSuccess = true;
		} catch (Exception e) {
			LOG.error("Error deleting custom Test status", e);
			addErrorMessage(i18n.getText("test-step-status-config.error.deleting-custom"));
			return ERROR;
		}

		return getRedirect("/secure/admin/views/XrayTestStepStatusConfiguration!default.jspa?deleteSuccess=true");
	}

	/**
	 * The action's main method that is called by WebWork.
	 * 
	 * @return The resulting view as a string.
	 * @throws Exception
	 */
	@RuntimeMethodFlag
	@Override
	protected String doExecute() throws Exception {
		// A bare call to the action shows the same listing as doDefault.
		return doDefault();
	}

	public Boolean getSaveSuccess() {
		return saveSuccess;
	}

	public void setSaveSuccess(Boolean saveSuccess) {
		this.saveSuccess = saveSuccess;
	}

	public Boolean getDeleteSuccess() {
		return deleteSuccess;
	}

	public void setDeleteSuccess(Boolean deleteSuccess) {
		this.deleteSuccess = deleteSuccess;
	}

	public List<TestStepStatus> getStatuses() {
		return statuses;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}
	
	
	public Integer getMigrateStatusId() {
		return migrateStatusId;
	}

	public void setMigrateStatusId(Integer migrateStatusId) {
		this.migrateStatusId = migrateStatusId;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getStatusFinalOption() {
		return statusFinalOption;
	}

	public void setStatusFinalOption(String statusFinalOption) {
		this.statusFinalOption = statusFinalOption;
	}

	public String getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(String statusColor) {
		this.statusColor = statusColor;
	}

	public String getValidationField() {
		return validationField;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

	public TestStepStatus getStatus() {
		return status;
	}

	public Integer getAffectedTestSteps() {
		return affectedTestSteps;
	}

	public void setAffectedTestSteps(Integer affectedTestSteps) {
		this.affectedTestSteps = affectedTestSteps;
	}

	public String getTestRunStatus() {
		return testRunStatus;
	}

	public void setTestRunStatus(String testRunStatus) {
		this.testRunStatus = testRunStatus;
	}

	public List<TestRunStatus> getAllTestRunStatuses() {
		return allTestRunStatuses;
	}

    /**
     * Returns the beamer dto for this admin page.
     *
     * @return BeamerXrayDto
     */
    public BeamerXrayDto getBeamerConfiguration() {
        // Looks up the page configuration for the test step statuses admin page through the cache
        // service; the view reads it through this getter.
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Test_Step_Statuses);
    }
}
