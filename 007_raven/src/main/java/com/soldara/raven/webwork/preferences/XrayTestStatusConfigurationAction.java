/*
 * Backs the Jira admin page for test run statuses. It shows the status list and a "consider only
 * final statuses" preference, creates and edits custom statuses, and deletes a custom status after
 * moving its uses to another status. Request parameters bind through the setters before a do*
 * command runs. Each command then calls the status managers and services and either redirects to
 * the default view with saveSuccess and needsReindex flags or returns INPUT, ERROR or the delete
 * view, which read the getters. Native statuses cannot be edited or deleted: a request naming one
 * gets the same "does not exist" error as an unknown id.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.CustomTestRunStatus;
import com.soldara.raven.statuses.TestStatusService;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusService;
import com.soldara.raven.util.UserUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every command except doDefault and doExecute carries RequiresXsrfCheck, so Jira checks the XSRF
 * token before it runs.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayTestStatusConfigurationAction extends JiraWebActionSupport {
	
	private static final Logger LOG = LoggerFactory.getLogger(XrayTestStatusConfigurationAction.class);
	
	// Result name that doPromptDelete returns to render the delete confirmation.
	private static final String DELETE_VIEW = "delete";
	// Checkbox values for the form. Inputs are compared case-insensitively with "on", so "off",
	// any other text or a missing value all read as false.
	private static final String ON_OPTION = "on";
	private static final String OFF_OPTION = "off";
	
	// Names must be 2 to 18 characters of ASCII letters, digits, '_', '-' or '/'. For example
	// "Blocked-QA" (10 chars) matches, while "A" (too short) and "Needs review" (space) fail.
	private static final String NAME_PATTERN_STR = "^[a-zA-Z0-9_\\-/]{2,18}$";
	// A '#' followed by exactly 3 or 6 hex digits: "#0a0" and "#00AA00" match, while "#00AA0" (5
	// digits) and "00AA00" (no '#') fail.
	private static final String COLOR_PATTERN_STR = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

	private static final Pattern NAME_PATTERN = Pattern.compile(NAME_PATTERN_STR);
	private static final Pattern COLOR_PATTERN = Pattern.compile(COLOR_PATTERN_STR);
	
	private final TestStatusManager testStatusManager;
	private final TestStatusService testStatusService;
	private final TestStepStatusService testStepStatusService;
	private final TestStepStatusManager testStepStatusManager;
	private final TestRunManager testRunManager;
	private final RavenConfiguration config;
	private final RavenConfigurationService configService;
	private final ReindexMessageManager reindexMessageManager;
	private final XrayEventPublisherService publisherService;
	private final TestStepResultManager testStepResultManager;
	private final BeamerCacheService beamerCacheService;

	// Filled only by initStatusesContext, which doDefault and doPromptDelete call; null on other
	// paths.
	private List<TestRunStatus> statuses;
	// Selects the status to edit, save or delete. In doSave a null id means a new status is
	// created instead of an existing one updated.
	private Integer statusId;
	// Status that takes over the uses of the deleted one; doDelete rejects null or a value equal
	// to statusId.
	private Integer migrateStatusId;
	private TestRunStatus status;
	private String statusName;
	private String statusDescription;
	// "on" or "off"; doEdit writes it from isFinal and doSave turns it back into a boolean with
	// the same "on" comparison.
	private String statusFinalOption;
	private String statusColor;
	// Holds a RequirementStatus constant name as text, which is resolved through valueByName when
	// validating and saving.
	private String requirementStatus;
	private List<RequirementStatus> allRequirementStatuses;
	
	// Three-state flags: null means no outcome yet, so the view can tell "not attempted" from
	// success or failure.
	private Boolean saveSuccess = null;
	private Boolean deleteSuccess = null;
	
	// Set together by the first failing check in validateStatusParameters; the field is "name",
	// "color" or "requirementStatus".
	private String validationField = null;
	private String validationMessage = null;
	
	// The boolean is the stored preference read from config for display, while the Option string
	// below is the raw submitted checkbox value used by doSavePrefs.
	private boolean considerOnlyFinalStatuses;
	private String considerOnlyFinalStatusesOption;
	
	/* to be used in delete Test status view */  
	private Integer affectedTestRuns;
	// This and affectedTestRuns are list sizes counted in doPromptDelete and stay null on every
	// other path.
	private Integer affectedStepStatuses;
	
	private final I18nHelper i18n;
	
	// Receives all collaborators by constructor injection and only stores them.
	public XrayTestStatusConfigurationAction(TestStatusManager testStatusManager, TestStatusService testStatusService,
			TestStepStatusService testStepStatusService, TestStepStatusManager testStepStatusManager,
			TestRunManager testRunManager, RavenConfiguration config, RavenConfigurationService configService,
			I18nHelper i18n, ReindexMessageManager reindexMessageManager,
			XrayEventPublisherService publisherService, TestStepResultManager testStepResultManager,
			BeamerCacheService beamerCacheService) {
		this.testStatusManager = testStatusManager;
		this.testStatusService = testStatusService;
		this.testStepStatusService = testStepStatusService;
		this.testStepStatusManager = testStepStatusManager;
		this.testRunManager = testRunManager;
		this.config = config;
		this.configService = configService;
		this.i18n = i18n;
		this.reindexMessageManager = reindexMessageManager;
		this.publisherService = publisherService;
		this.testStepResultManager = testStepResultManager;
		this.beamerCacheService = beamerCacheService;
	}
	
	@Override
	@RuntimeMethodFlag
	public String doDefault() {
		initStatusesContext();
		initRequirementStatuses();
		this.considerOnlyFinalStatuses = config.isConsiderOnlyFinalStatuses();
		return SUCCESS;
	}
	
	// Loads the status list for the views and refreshes the preference flag from config.
	private void initStatusesContext(){
		this.statuses = this.testStatusManager.getStatuses();
		this.considerOnlyFinalStatuses = config.isConsiderOnlyFinalStatuses();
	}
	
	// Builds the four requirement statuses offered in the form dropdown, ordered by getOrder
	// ascending. Every path that returns INPUT calls this so the dropdown is populated.
	// Arrays.asList gives a fixed-size list, which Collections.sort may still reorder in place.
	private void initRequirementStatuses() {
		allRequirementStatuses = Arrays.asList(EnumSet.of(RequirementStatus.OK, RequirementStatus.NOK, 
														  RequirementStatus.UNKNOWN, RequirementStatus.NOTRUN)
														  .toArray(new RequirementStatus[0]));
		
		Collections.sort(allRequirementStatuses, new Comparator<RequirementStatus>() {
			@Override
			public int compare(RequirementStatus status, RequirementStatus other) {
				// Since Collections.sort is stable, constants with equal order values keep the
				// EnumSet's declaration order.
				Integer statusOrder = Integer.valueOf(status.getOrder());
				Integer otherOrder = Integer.valueOf(other.getOrder());
				
				return statusOrder.compareTo(otherOrder);
			}
		});
	}
	
	@RequiresXsrfCheck
	public String doSavePrefs() throws Exception {
	    // Published before the try, so the event is sent even when saving then fails.
	    publisherService.publish(AnalyticsEventType.CONFIGURATION_MANAGE_TEST_STATUSES_SAVED);

		boolean needsReindex;
		try {
			// The service reports whether the change needs a reindex; the reindex message is
			// pushed only when it does.
			needsReindex = this.configService.updateConsiderOnlyFinalStatuses(ON_OPTION.equalsIgnoreCase(considerOnlyFinalStatusesOption));
			if(needsReindex) {
				reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
			}
		} catch (Exception e) {
			LOG.error("Error saving Test statuses preferences", e);
			this.addErrorMessage(i18n.getText("test-status-config.preferences.error.saving"));
			return ERROR;
		}
		
		// Targets the page without a command, which doExecute routes to doDefault; the query
		// values bind to saveSuccess and the page's reindex notice.
		return this.getRedirect("/secure/admin/views/XrayTestStatusConfiguration.jspa?saveSuccess=true&needsReindex="+needsReindex);
	}
	
	
	@RequiresXsrfCheck
	public String doCreate() throws Exception {
		initRequirementStatuses();
			requirementStatus = RequirementStatus.UNKNOWN.name();
		
		return INPUT;
	}
	
	@RequiresXsrfCheck
	public String doEdit() throws Exception {
		if (statusId == null){
			this.addErrorMessage(i18n.getText("test-status-config.error.test-status-id-required"));
			return ERROR;
		}
		
		this.status = testStatusManager.getStatusById(statusId);
		
		if (this.status == null || this.status.isNative())
		{
			this.addErrorMessage(i18n.getText("test-status-config.error.test-status-id-not-exist", statusId));
			return ERROR;
		}
		
		this.statusName = this.status.getName().trim();
		this.statusDescription = this.status.getDescription();
		this.statusColor = this.status.getColor();
		this.statusFinalOption = this.status.isFinal() ? ON_OPTION : OFF_OPTION;
		this.requirementStatus = this.status.getRequirementStatus().name();
		
		initRequirementStatuses();
		return INPUT;
	}

	@RequiresXsrfCheck
	public String doSave() throws Exception {
	    publisherService.publish(AnalyticsEventType.CONFIGURATION_MANAGE_TEST_STATUSES_SAVED);

		boolean needsReindex = false;
		try{
			if (this.statusId != null){
				this.status = testStatusManager.getStatusById(this.statusId);
				
				if (this.status != null && !this.status.isNative()){
					// The assignment records the validation result in saveSuccess, which is read
					// after the try. A failed validation falls through to INPUT with
					// validationField and validationMessage set.
					if (saveSuccess = validateStatusParameters(this.status)){
						boolean finalOption = ON_OPTION.equalsIgnoreCase(this.getStatusFinalOption());
						RequirementStatus status = RequirementStatus.valueByName(this.requirementStatus);
						this.testStatusService.updateStatus(this.statusId, this.getStatusName(), this.getStatusDescription(), 
															finalOption, this.getStatusColor(), status);
						this.testStepStatusService.refreshStatuses();
						// Only updates push a reindex message and redirect with needsReindex=true.
						// The create branch leaves needsReindex false.
						needsReindex = true;
						this.reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
					}
				} else {
					this.addErrorMessage(i18n.getText("test-status-config.error.test-status-id-not-exist", this.statusId));
					saveSuccess = false;
					return ERROR;
				}
			} else if (saveSuccess = validateStatusParameters(null)) {
				boolean finalOption = ON_OPTION.equalsIgnoreCase(this.getStatusFinalOption());
				RequirementStatus status = RequirementStatus.valueByName(this.requirementStatus);
				this.testStatusManager.createStatus(this.getStatusName(), this.getStatusDescription(),
												  finalOption, this.getStatusColor(), status);
			}
		} catch (Exception e) {
			LOG.error("Error saving Test status", e);
			this.addErrorMessage(i18n.getText("test-status-config.error.saving"));
			return ERROR;
		}
		
		if (saveSuccess){
			return this.getRedirect("/secure/admin/views/XrayTestStatusConfiguration!default.jspa?saveSuccess=true&needsReindex="+needsReindex);
		} else {
			// No redirect is taken, so the dropdown must be rebuilt for the redisplayed form.
			initRequirementStatuses();
			return INPUT;
		}
	}
	

	// Runs the checks in this order: name present, name format, colour present, colour format,
	// name not taken, requirement status resolvable. It stops at the first failure, records the
	// field and message, logs it and returns false. Name and colour are trimmed for the format
	// checks only.
	private boolean validateStatusParameters(TestRunStatus managedStatus) {
		if (this.statusName == null || this.statusName.trim().isEmpty()) {
			validationField = "name";
			validationMessage = "Status name is required"; 
			LOG.error(validationMessage);
			return false;
		}
		
		Matcher nameMatcher = NAME_PATTERN.matcher(this.statusName.trim());
		if(!nameMatcher.matches()) {
			validationField = "name";
			validationMessage = "Status name is invalid. Valid names must be from 2 to 18 chars, and can only contain letters from A-Z, numbers and the chars '-', '_'"; 
			LOG.error(validationMessage);
			return false;
		}
		
		
		if (this.statusColor == null || this.statusColor.trim().isEmpty()){
			validationField = "color";
			validationMessage = "Status color is required"; 
			LOG.error(validationMessage);
			return false;
		}
		
		Matcher colorMatcher = COLOR_PATTERN.matcher(this.statusColor.trim());
		if(!colorMatcher.matches()) {
			validationField = "color";
			validationMessage = "Status color code is invalid"; 
			LOG.error(validationMessage);
			return false;
		}
		
		TestRunStatus existingStatus = this.testStatusManager.getStatusByName(this.statusName);
		// On edit, a lookup that finds the status being edited passes, so keeping the same name is
		// allowed. Renaming status 5 to a name held by status 7 fails because the two differ.
		if ((existingStatus != null) && (managedStatus == null || !managedStatus.equals(existingStatus))){
			validationField = "name";
			validationMessage = "Status with name '" + this.getStatusName() + "' already exists"; 
			LOG.error(validationMessage);
			return false;
		}
		// Besides blank input, a name that valueByName does not resolve (returns null) is
		// rejected, so a bad value never reaches updateStatus or createStatus.
		if(this.requirementStatus == null || this.requirementStatus.trim().isEmpty() || RequirementStatus.valueByName(this.requirementStatus) == null) {
			validationField = "requirementStatus";
			validationMessage = "Requirement Status name is required";
			LOG.error(validationMessage);
			return false;
		}
		return true;
	}
	
	
	@RequiresXsrfCheck
	public String doPromptDelete() throws Exception {
		try{
			if (statusId == null){
				this.addErrorMessage(i18n.getText("test-status-config.error.invalid-id"));
				deleteSuccess = false;
				return ERROR;
			}
			
			// Looks the status up with findStatusById, while doEdit, doSave and doDelete use
			// getStatusById.
			this.status = this.testStatusManager.findStatusById(statusId);
			
			if (this.status == null || this.status.isNative())
			{
				this.addErrorMessage(i18n.getText("test-status-config.error.test-status-id-not-exist", statusId));
				deleteSuccess = false;
				return ERROR;
			}
			
			initStatusesContext();
			
			List<?> testRunsByStatus = testRunManager.getTestRunsByStatus(status);
			// Only the counts are kept; the loaded lists are discarded.
			this.affectedTestRuns = testRunsByStatus.size();
			
			List<?> testStepResultsByStatusId = this.testStepResultManager.getStepResultsByStatusId(statusId);
			this.affectedStepStatuses = testStepResultsByStatusId.size();
			
			return DELETE_VIEW;
		} catch (Exception e) {
			LOG.error("Error deleting custom Test status", e);
			this.addErrorMessage(i18n.getText("test-status-config.error.deleting-custom"));
			return ERROR;
		}
		
	}
	
	@RequiresXsrfCheck
	public String doDelete() throws Exception {
	    publisherService.publish(AnalyticsEventType.CONFIGURATION_MANAGE_TEST_STATUSES_SAVED);

		boolean needsReindex = false;
		try{
			if (statusId == null){
				this.addErrorMessage(i18n.getText("test-status-config.error.invalid-id"));
				this.deleteSuccess = false;
				return ERROR;
			}
			
			// Self-migration and a missing target are rejected before any lookup is made.
			if (migrateStatusId == null || migrateStatusId.equals(statusId)){
				this.addErrorMessage(i18n.getText("test-status-config.error.invalid-migrate-id"));
				this.deleteSuccess = false;
				return ERROR;
			}
			
			if (this.statusId != null){
				this.status = testStatusManager.getStatusById(this.statusId);
			}
			
			if (this.status == null || this.status.isNative()){
				this.addErrorMessage(i18n.getText("test-status-config.error.test-status-id-not-exist", statusId));
				this.deleteSuccess = false;
				return ERROR;
			}
			
			// The migration target may be a native status, since only a null result is rejected.
			// A target equal to the status being deleted was rejected above.
			TestRunStatus newStatus = testStatusManager.getStatusById(this.migrateStatusId);
			
			if (newStatus == null){
				this.addErrorMessage(i18n.getText("test-status-config.error.test-status-id-not-exist", migrateStatusId));
				this.deleteSuccess = false;
				return ERROR;
			}
			
			// The cast assumes the manager returns CustomTestRunStatus instances; any other
			// TestRunStatus type throws ClassCastException, which the catch below turns into the
			// generic deleting error.
			this.testStatusService.deleteStatus((CustomTestRunStatus) this.status, newStatus);
			
			needsReindex = true;
			this.reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
			
			// Only this action instance sees deleteSuccess; the redirect below reports the outcome
			// through saveSuccess=true.
			this.deleteSuccess = true;

		} catch (Exception e) {
			LOG.error("Error deleting custom Test status", e);
			this.addErrorMessage(i18n.getText("test-status-config.error.deleting-custom"));
			return ERROR;
		}
		
		return this.getRedirect("/secure/admin/views/XrayTestStatusConfiguration!default.jspa?saveSuccess=true&needsReindex="+needsReindex);
	}

	
	@Override
	@RuntimeMethodFlag
	protected String doExecute() throws Exception {
		return doDefault();
	}

	public Boolean getSaveSuccess() {
		return saveSuccess;
	}

	// Lets the saveSuccess=true parameter of the redirect URLs bind back in so the page can show
	// the outcome.
	public void setSaveSuccess(Boolean saveSuccess) {
		this.saveSuccess = saveSuccess;
	}
	
	public Boolean getDeleteSuccess() {
		return deleteSuccess;
	}

	public void setDeleteSuccess(Boolean deleteSuccess) {
		this.deleteSuccess = deleteSuccess;
	}

	public List<TestRunStatus> getStatuses() {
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

	public void setMigrateStatusId(Integer migrateId) {
		this.migrateStatusId = migrateId;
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

	public TestRunStatus getStatus() {
		return status;
	}

	public Integer getAffectedTestRuns() {
		return affectedTestRuns;
	}

	public void setAffectedTestRuns(Integer affectedTestRuns) {
		this.affectedTestRuns = affectedTestRuns;
	}

	public Integer getAffectedStepStatuses() {
		return affectedStepStatuses;
	}

	public void setAffectedStepStatuses(Integer affectedStepStatuses) {
		this.affectedStepStatuses = affectedStepStatuses;
	}

	public String getRequirementStatus() {
		return requirementStatus;
	}

	public void setRequirementStatus(String requirementStatus) {
		this.requirementStatus = requirementStatus;
	}

	public List<RequirementStatus> getAllRequirementStatuses() {
		return allRequirementStatuses;
	}
	
	public boolean isConsiderOnlyFinalStatuses() {
		return considerOnlyFinalStatuses;
	}

	public String getConsiderOnlyFinalStatusesOption() {
		return considerOnlyFinalStatusesOption;
	}

	public void setConsiderOnlyFinalStatusesOption(String considerOnlyFinalStatusesOption) {
		this.considerOnlyFinalStatusesOption = considerOnlyFinalStatusesOption;
	}
	
	// Looks up the cached Beamer settings for the admin test statuses page on each call.
	public BeamerXrayDto getBeamerConfiguration() {
		return this.beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Test_Statuses);
	}
	
}
