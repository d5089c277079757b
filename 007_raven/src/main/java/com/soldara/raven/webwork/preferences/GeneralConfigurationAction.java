/*
 * Backs the administration page for general test-management settings. doDefault, and doExecute
 * which delegates to it, copy stored values from the two configuration stores, the column layout
 * managers and the issue-tracker managers into fields that the page reads through the getters. On
 * submission the setters receive the form values, and doSave turns each checkbox string into a
 * boolean, checks the two defect strategies against their enums, writes everything back and
 * redirects to the page with a saveSuccess flag. Many settings come in pairs: a boolean or list
 * loaded for display, and a String filled by the form, of which doSave reads only the String.
 * doSave never calls initGeneralContext, so on "error" the display lists hold only what the
 * request itself set.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.test.TestPlanTestColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutManager;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin action that shows and saves the general configuration settings.
 */
public class GeneralConfigurationAction extends JiraWebActionSupport {
    /**
     * Used only by the catch block of doSave, to record the exception behind a failed save
     * together with its stack trace.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GeneralConfigurationAction.class);

    /**
     * The three Cucumber export prefixes are both shown and submitted through these fields; doSave
     * writes them back only while the stored showCucumberExportPrefixes setting is true.
     */
    private String cucumberTestPrefix;
    private String cucumberTestSetPrefix;
    private String cucumberRequirementPrefix;
    /**
     * Filled from configuration by initGeneralContext and read by the page. It has no setter, so a
     * submission cannot change it, and doSave consults the stored setting instead of this field.
     */
    private boolean showCucumberExportPrefixes;

    /**
     * Pattern for the boolean/Option pairs that follow: the boolean holds the stored value for
     * display, loaded by initGeneralContext, while the Option string holds the submitted checkbox
     * value, which doSave treats as true only when it equals "on" ignoring case.
     */
    private boolean displayPreConditionBeforeTestDetailsEnabled;
    private String displayPreConditionBeforeTestDetailsOption;

    private boolean displayManualTestStepsTableLimitHeightEnabled;
    private String displayManualTestStepsTableLimitHeightOption;

    private boolean deleteTestDefinitionEnabled;
    private String deleteTestDefinitionOption;

    private boolean linkDefectsWithTestExecution;
    private String linkDefectsWithTestExecutionOption;

    private boolean linkDefectsWithTest;
    private String linkDefectsWithTestOption;

    private boolean linkDefectsWithRequirement;
    private String linkDefectsWithRequirementOption;

    private boolean restrictAutomatedTestRunStatus;
    private String restrictAutomatedTestRunStatusOption;

    /**
     * Both shown and submitted as text; doSave upper-cases it and requires it to name a
     * DefectEnvironmentStrategy constant before storing it.
     */
    private String defectEnvironmentDefaultValueStrategy;

    private boolean defectDescriptionDefaultValue;
    private String defectDescriptionDefaultValueOption;

    /**
     * Stored affected-version flag for display; its submitted counterpart,
     * defectAffectedVersionStrategyOption, is exposed through
     * getAffectedVersionDefaultValueOption.
     */
    private boolean defectAffectedVersionStrategyValue;
    private String defectAffectedVersionStrategyOption;

    private boolean canSetFinalTestRunStatus;
    private String canSetFinalTestRunStatusOption;

    private boolean canExecuteTestRunInline;
    private String canExecuteTestRunInlineOption;

    private boolean shouldFailAllSteps;
    private String shouldFailAllStepsOption;

    private boolean canEditTestRunDates;
    private String canEditTestRunDatesOption;


    /**
     * Layout objects for display only, each obtained in initGeneralContext by passing null to its
     * manager.
     */
    private ColumnLayout defaultTestExecTestColumnLayout;
    private ColumnLayout defaultTestTestExecColumnLayout;
    private ColumnLayout defaultTestSetTestColumnLayout;

    /**
     * Submitted column id strings. doSave hands them to configService unchanged and does no
     * parsing or checking of its own.
     */
    private String defaultTestExecTestColumnIds;
    private String defaultTestTestExecColumnIds;
    private String defaultTestSetTestColumnIds;

    private ColumnLayout defaultTestPlanTestColumnLayout;
    private String defaultTestPlanTestColumnIds;

    /**
     * The submitted string is passed as is to configService; the list beside it instead holds the
     * ids of the currently stored statuses, so the page can mark which entries of statuses are
     * already selected.
     */
    private String disallowedExecutionStatusIds;
    private List<String> disallowedExecutionStatuses;

    /**
     * Statuses from StatusManager, copied into a list and offered as the choices for both
     * disallowed-status settings.
     */
    private List<Status> statuses;

    private String disallowedExecutionTestStatusIds;
    private List<String> disallowedExecutionTestStatuses;
    /**
     * Project roles wrapped as ProjectRoleBean, offered as choices for the allowed repository
     * roles.
     */
    private List<ProjectRoleBean> roles;

    /**
     * allowedRepositoryRoles holds the stored role ids for display and allowedRepositoryRoleIds
     * the submitted string that doSave saves; in the same way groups and
     * allowedProjectIssuesGroups are display lists of names, and
     * allowedProjectIssueTypesGroupNames is the submitted string.
     */
    private List<Long> allowedRepositoryRoles;
    private String allowedRepositoryRoleIds;
    private List<String> groups;
    private List<String> allowedProjectIssuesGroups;
    private String allowedProjectIssueTypesGroupNames;

    private boolean validateCucumberScenariosEnabled;
    private String validateCucumberScenariosEnabledOption;
    /**
     * Gherkin language code chosen for export; doSave stores it without checking, and
     * getLanguageName maps a code to the name shown on the page.
     */
    private String cucumberExportLanguage;

    private boolean cucumberExportWithUnderscoresEnabled;
    private String cucumberExportWithUnderscoresEnabledOption;

    private boolean cucumberExportConsideringRequirementsEnabled;
    private String cucumberExportConsideringRequirementsOption;

    /**
     * Like the environment strategy, this must match a DefectLabelStrategy constant after
     * upper-casing, or doSave returns "error".
     */
    private String defectLabelDefaultValueStrategy;

    /**
     * The workflow status values and resolutionOption are copied straight between page and
     * configuration with no validation in this action.
     */
    private String workflowInProgressStatus;
    private String workflowResolvedStatus;

    private String resolutionOption;
    /**
     * Resolutions from ResolutionManager, offered as the choices for resolutionOption.
     */
    private List<Resolution> resolutions;

    private boolean testRepositoryEnabled;
    private String testRepositoryEnabledOption;

    /**
     * ravenConfig stores the flags, prefixes, strategies and workflow values; configService stores
     * the status, role and group selections, the default column ids and the test repository flag.
     */
    private final RavenConfiguration ravenConfig;
    private final RavenConfigurationService configService;

    private final TestRunColumnLayoutManager testRunColumnLayoutManager;

    private final TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager;

    private final TestSetTestColumnLayoutManager testSetTestColumnLayoutManager;

    /**
     * Supplies defaultTestPlanTestColumnLayout in initGeneralContext.
     */
    private final TestPlanTestColumnLayoutManager testColumnLayoutManager;

    private final StatusManager statusManager;

    private final ResolutionManager resolutionManager;

    private final ProjectRoleManager projectRoleManager;
    private final GroupPickerSearchService groupPickerSearchService;

    /**
     * Tri-state outcome read by the page: null until doSave runs, false after a failed strategy
     * check, true once every value has been written; the generic exception path in doSave leaves
     * it as it was.
     */
    private Boolean success = null;

    /**
     * Resolves the message keys behind every error message that doSave adds.
     */
    private final I18nHelper i18n;

    private final GherkinLanguageManager gherkinLanguageManager;

    public GeneralConfigurationAction(
            RavenConfiguration ravenConfig,
            RavenConfigurationService configService,
            TestRunColumnLayoutManager testRunColumnLayoutManager,
            TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager,
            TestSetTestColumnLayoutManager testSetTestColumnLayoutManager,
            TestPlanTestColumnLayoutManager testColumnLayoutManager,
            StatusManager statusManager,
            I18nHelper i18n,
            GherkinLanguageManager gherkinLanguageManager,
            ResolutionManager resolutionManager,
            ProjectRoleManager projectRoleManager,
            GroupPickerSearchService groupPickerSearchService
                                     )
    {
        // Only stores the collaborators; nothing is loaded here, so the display fields stay empty
        // until initGeneralContext runs.
        this.ravenConfig = ravenConfig;
        this.configService = configService;
        this.testRunColumnLayoutManager = testRunColumnLayoutManager;
        this.testRunTestExecColumnLayoutManager = testRunTestExecColumnLayoutManager;
        this.testColumnLayoutManager = testColumnLayoutManager;
        this.testSetTestColumnLayoutManager = testSetTestColumnLayoutManager;
        this.statusManager = statusManager;
        this.i18n = i18n;
        this.gherkinLanguageManager = gherkinLanguageManager;
        this.resolutionManager = resolutionManager;
        this.projectRoleManager = projectRoleManager;
        this.groupPickerSearchService = groupPickerSearchService;
    }

    /**
     * Loads the current settings and shows the configuration page.
     */
    public String doDefault()
    {
        // The page reads nothing but these fields, so they must be loaded before the view name is
        // returned.
        initGeneralContext();

        return "success";
    }

    /**
     * Refreshes every display field from the stores and managers using getter and finder calls
     * only; it reads none of the submitted Option strings.
     */
    private void initGeneralContext()
    {
        this.displayPreConditionBeforeTestDetailsEnabled = ravenConfig.isDisplayPreConditionBeforeTestDetailsEnabled();
        this.displayManualTestStepsTableLimitHeightEnabled = ravenConfig.isDisplayManualTestStepsTableLimitHeightEnabled();
        this.deleteTestDefinitionEnabled = ravenConfig.isDeleteTestDefinitionEnabled();

        this.restrictAutomatedTestRunStatus = ravenConfig.isRestrictAutomatedTestRunStatus();
        this.canSetFinalTestRunStatus = ravenConfig.canSetFinalTestRunStatus();
        this.canExecuteTestRunInline = ravenConfig.canExecuteTestRunInline();
        this.canEditTestRunDates = ravenConfig.canEditTestRunDates();

        this.shouldFailAllSteps = ravenConfig.shouldFailAllSteps();

        this.linkDefectsWithTestExecution = this.ravenConfig.isLinkDefectsWithTestExecution();
        this.linkDefectsWithTest = this.ravenConfig.isLinkDefectsWithTest();
        this.linkDefectsWithRequirement = this.ravenConfig.isLinkDefectsWithRequirement();
        this.defectDescriptionDefaultValue = this.ravenConfig.isDefectDescriptionDefaultValue();
        this.defectEnvironmentDefaultValueStrategy = this.ravenConfig.getDefectEnvironmentDefaultValueStrategy();
        this.defectAffectedVersionStrategyValue = this.ravenConfig.isDefectAffectedVersionStrategyValue();

        this.showCucumberExportPrefixes = ravenConfig.isShowCucumberExportPrefixes();
        this.cucumberTestPrefix = ravenConfig.getCucumberTestPrefix();
        this.cucumberTestSetPrefix = ravenConfig.getCucumberTestSetPrefix();
        this.cucumberRequirementPrefix = ravenConfig.getCucumberRequirementPrefix();

        // Each of the four managers is asked for its layout with a null argument, and the result
        // is shown as the default columns for that table.
        this.defaultTestExecTestColumnLayout = testRunColumnLayoutManager.getColumnLayout(null);
        this.defaultTestTestExecColumnLayout = testRunTestExecColumnLayoutManager.getColumnLayout(null);
        this.defaultTestPlanTestColumnLayout =  testColumnLayoutManager.getColumnLayout(null);
        this.defaultTestSetTestColumnLayout = testSetTestColumnLayoutManager.getColumnLayout(null);

        // Lists.newArrayList copies the statuses into a fresh ArrayList, so the field holds its
        // own list rather than the collection StatusManager returned.
        this.statuses = Lists.newArrayList(statusManager.getStatuses());
        this.roles = projectRoleManager.getProjectRoles().stream().map(ProjectRoleBean::new).collect(Collectors.toList());
        // Stored disallowed statuses are reduced to their id strings, so the page can compare them
        // with the ids of entries in statuses; the outer newArrayList wraps the already collected
        // list a second time.
        this.disallowedExecutionStatuses = Lists.newArrayList(configService.getDisallowedExecutionStatuses().stream().map(IssueConstant::getId).collect(Collectors.toList()));
        this.disallowedExecutionTestStatuses = configService.getDisallowedExecutionTestStatuses().stream().map(IssueConstant::getId).collect(Collectors.toList());
        // Reduced to role ids so they can be matched against the ids of the ProjectRoleBean
        // entries in roles.
        this.allowedRepositoryRoles = configService.getAllowedRepositoryRoles().stream().map(ProjectRoleBean::getId).collect(Collectors.toList());
        // Group names from the group picker search called with an empty query string, offered as
        // candidates for the allowed groups; the stored selection below is reduced to names the
        // same way.
        this.groups = groupPickerSearchService.findGroups("").stream().map(Group::getName).collect(Collectors.toList());
        this.allowedProjectIssuesGroups = configService.getAllowedProjectIssuesGroups().stream().map(Group::getName).collect(Collectors.toList());
        this.validateCucumberScenariosEnabled = ravenConfig.isValidateCucumberScenariosEnabled();
        this.cucumberExportLanguage = ravenConfig.getCucumberExportLanguage();
        this.cucumberExportWithUnderscoresEnabled = ravenConfig.isCucumberExportWithUnderscoresEnabled();
        this.cucumberExportConsideringRequirementsEnabled = ravenConfig.isCucumberExportConsideringRequirementsEnabled();
        this.testRepositoryEnabled = ravenConfig.isTestRepositoryEnabled();
        this.defectLabelDefaultValueStrategy = ravenConfig.getDefectLabelDefaultValueStrategy();
        workflowInProgressStatus = ravenConfig.getWorkflowInProgressStatus();
        workflowResolvedStatus = ravenConfig.getWorkflowResolvedStatus();
        resolutions = resolutionManager.getResolutions();
        resolutionOption = ravenConfig.getResolutionOption();
    }

    /**
     * <p>Saves the submitted values to the admin general configuration.</p>
     * @return redirect to the configuration page, or "error" if a value is missing or invalid
     */
    public String doSave() {
        // Steps run in order and each setter writes at once, so when a later check returns
        // "error", every flag written before that check is already stored.
        try
        {
            // save all preferences
            ravenConfig.setDisplayPreConditionBeforeTestDetailsEnabled("on".equalsIgnoreCase(displayPreConditionBeforeTestDetailsOption));

            // Calling equalsIgnoreCase on the literal is null-safe: an unchecked checkbox sends no
            // value, its Option stays null and the flag becomes false, while "on", "ON" or "On"
            // give true and any other text gives false.
            ravenConfig.setDisplayManualTestStepsTableLimitHeightEnabled("on".equalsIgnoreCase(displayManualTestStepsTableLimitHeightOption));

            ravenConfig.setDeleteTestDefinitionEnabled("on".equalsIgnoreCase(deleteTestDefinitionOption));

            ravenConfig.setRestrictAutomatedTestRunStatus("on".equalsIgnoreCase(restrictAutomatedTestRunStatusOption));

            ravenConfig.setCanSetFinalTestRunStatus("on".equalsIgnoreCase(canSetFinalTestRunStatusOption));

            ravenConfig.setCanExecuteTestRunInline("on".equalsIgnoreCase(canExecuteTestRunInlineOption));

            ravenConfig.setCanEditTestRunDates("on".equalsIgnoreCase(canEditTestRunDatesOption));

            ravenConfig.setShouldFailAllSteps("on".equalsIgnoreCase(shouldFailAllStepsOption));

            ravenConfig.setLinkDefectsWithTestExecution("on".equalsIgnoreCase(linkDefectsWithTestExecutionOption));

            ravenConfig.setLinkDefectsWithTest("on".equalsIgnoreCase(linkDefectsWithTestOption));

            ravenConfig.setLinkDefectsWithRequirement("on".equalsIgnoreCase(linkDefectsWithRequirementOption));

            ravenConfig.setDefectDescriptionDefaultValue("on".equalsIgnoreCase(defectDescriptionDefaultValueOption));

            // Same "on" test as the other flags, but the result is boxed with Boolean.valueOf
            // before it is passed.
            ravenConfig.setDefectAffectedVersionStrategy(Boolean.valueOf("on".equalsIgnoreCase(defectAffectedVersionStrategyOption)));


            // Rejects a missing or empty strategy before valueOf is reached, which would throw on
            // null; returning here skips every later write, including the label strategy and the
            // selections.
            if ((defectEnvironmentDefaultValueStrategy == null) || (defectEnvironmentDefaultValueStrategy.isEmpty())) {
                addErrorMessage(i18n.getText("raven-admin-config.general.defect-default-values.environment.required"));
                success = false;
                return "error";
            }

            // Only store the value if it's an accepted strategy
            try {
                // Example: a submitted "abc" becomes "ABC" and is accepted only if the enum has a
                // constant with exactly that name; otherwise valueOf throws
                // IllegalArgumentException, caught just below.
                DefectEnvironmentStrategy environmentStrategy = DefectEnvironmentStrategy.valueOf(defectEnvironmentDefaultValueStrategy.toUpperCase());
                ravenConfig.setDefectEnvironmentStrategy(environmentStrategy);
            }
            catch(IllegalArgumentException e) {
                addErrorMessage(i18n.getText("general-action-config.error.invalid-defect-environment-strategy"));
                success = false;
                return "error";
            }

            // Same two-step check as for the environment strategy; since it runs afterwards, a
            // valid environment strategy is already stored when this one fails.
            if ((defectLabelDefaultValueStrategy == null) || (defectLabelDefaultValueStrategy.isEmpty())) {
                addErrorMessage(i18n.getText("raven-admin-config.general.defect-default-values.label.required"));
                success = false;
                return "error";
            }

            // Only store the value if it's an accepted strategy
            try {
                DefectLabelStrategy labelStrategy = DefectLabelStrategy.valueOf(defectLabelDefaultValueStrategy.toUpperCase());
                ravenConfig.setDefectLabelStrategy(labelStrategy);
            }
            catch(IllegalArgumentException e) {
                addErrorMessage(i18n.getText("general-action-config.error.invalid-defect-label-strategy"));
                success = false;
                return "error";
            }

	    	// Selection strings are passed on unparsed; any parsing happens inside configService,
	    	// and an exception thrown there lands in the outer catch with success left unset.
	    	configService.setDisallowedExecutionStatuses(disallowedExecutionStatusIds);
	    	configService.setDisallowedExecutionTestStatuses(disallowedExecutionTestStatusIds);
			configService.setAllowedRepositoryRoles(allowedRepositoryRoleIds);
			configService.setAllowedProjectIssueTypesGroups(allowedProjectIssueTypesGroupNames);

            // The four default column id strings are saved one after another in the same way, each
            // through its own configService setter.
            configService.setDefaultTestExecTestColumns(defaultTestExecTestColumnIds);

            configService.setDefaultTestTestExecColumns(defaultTestTestExecColumnIds);

            configService.setDefaultTestSetTestColumns(defaultTestSetTestColumnIds);

            configService.setDefaultTestPlanTestColumns(defaultTestPlanTestColumnIds);

            // prefixes are only saved when they are shown
            if (ravenConfig.isShowCucumberExportPrefixes())
            {
                // The check above reads the stored setting, not the showCucumberExportPrefixes
                // field, which the form never sets.
                ravenConfig.setCucumberTestPrefix(cucumberTestPrefix);
                ravenConfig.setCucumberTestSetPrefix(cucumberTestSetPrefix);
                ravenConfig.setCucumberRequirementPrefix(cucumberRequirementPrefix);
            }

            ravenConfig.setValidateCucumberScenariosEnabled("on".equalsIgnoreCase(validateCucumberScenariosEnabledOption));
            // Saved without comparing the code against getAvailableLanguages.
            ravenConfig.setCucumberExportLanguage(cucumberExportLanguage);

            ravenConfig.setCucumberExportWithUnderscoresEnabled("on".equalsIgnoreCase(cucumberExportWithUnderscoresEnabledOption));
            ravenConfig.setCucumberExportConsideringRequirementsEnabled("on".equalsIgnoreCase(cucumberExportConsideringRequirementsOption));
            // Unlike the other checkbox flags, this one is written through configService rather
            // than ravenConfig.
            configService.setTestRepositoryEnabled("on".equalsIgnoreCase(testRepositoryEnabledOption));
            ravenConfig.setWorkflowInProgressStatus(workflowInProgressStatus);
            ravenConfig.setWorkflowResolvedStatus(workflowResolvedStatus);
            ravenConfig.setResolutionOption(resolutionOption);

            // Reached only when every write above succeeded without an exception or an early
            // return.
            success = true;
        }
        catch (Exception e)
        {
            // Catches any exception from the writes, logs it, and shows its message inside the
            // localized error text; success is not changed on this path.
            LOG.error("Error saving general settings", e);
            addErrorMessage(i18n.getText("general-action-config.error.saving-general-settings", e.getMessage()));
            return "error";
        }


        // The page is reached through a new request instead of rendering from this action, whose
        // display fields doSave never loaded; saveSuccess=true marks the save as completed.
        return getRedirect("/secure/admin/views/XrayGeneralConfiguration.jspa?saveSuccess=true");
    }

    protected String doExecute()
    {
        // A plain execution behaves exactly like doDefault: load the stored settings and show the
        // page.
        return doDefault();
    }

    // ---------------- Getters / Setters below

	public Boolean getSuccess() {
		// Null when no save has run in this request, otherwise the outcome recorded by doSave.
		return success;
	}

    public String getCucumberTestPrefix() {
        return cucumberTestPrefix;
    }

    public void setCucumberTestPrefix(String cucumberTestPrefix) {
        this.cucumberTestPrefix = cucumberTestPrefix;
    }

    public String getCucumberTestSetPrefix() {
        return cucumberTestSetPrefix;
    }

    public void setCucumberTestSetPrefix(String cucumberTestSetPrefix) {
        this.cucumberTestSetPrefix = cucumberTestSetPrefix;
    }

    public String getCucumberRequirementPrefix() {
        return cucumberRequirementPrefix;
    }

    public void setCucumberRequirementPrefix(String cucumberRequirementPrefix) {
        this.cucumberRequirementPrefix = cucumberRequirementPrefix;
    }

    public boolean isShowCucumberExportPrefixes() {
        // Stored value loaded by initGeneralContext; there is no matching setter for the form to
        // call.
        return showCucumberExportPrefixes;
    }

	public String getRestrictAutomatedTestRunStatusOption() {
		return restrictAutomatedTestRunStatusOption;
	}

	public void setRestrictAutomatedTestRunStatusOption(String restrictAutomatedTestRunStatusOption) {
		this.restrictAutomatedTestRunStatusOption = restrictAutomatedTestRunStatusOption;
	}

    public boolean isRestrictAutomatedTestRunStatus() {
        return restrictAutomatedTestRunStatus;
    }

    public boolean isCanSetFinalTestRunStatus() {
        return canSetFinalTestRunStatus;
    }

    public String getCanSetFinalTestRunStatusOption() {
        return canSetFinalTestRunStatusOption;
    }

    public void setCanSetFinalTestRunStatusOption(String canSetFinalTestRunStatusOption) {
        this.canSetFinalTestRunStatusOption = canSetFinalTestRunStatusOption;
    }

    public boolean isCanExecuteTestRunInline() {
        return canExecuteTestRunInline;
    }

    public String getCanExecuteTestRunInlineOption() {
        return canExecuteTestRunInlineOption;
    }

    public void setCanExecuteTestRunInlineOption(String canExecuteTestRunInlineOption) {
        this.canExecuteTestRunInlineOption = canExecuteTestRunInlineOption;
    }

    public boolean isLinkDefectsWithTestExecution() {
        return linkDefectsWithTestExecution;
    }

    public boolean isLinkDefectsWithTest() {
        return linkDefectsWithTest;
    }

    public String getLinkDefectsWithTestExecutionOption() {
        return linkDefectsWithTestExecutionOption;
    }

    public String getLinkDefectsWithTestOption() {
        return linkDefectsWithTestOption;
    }

    public void setLinkDefectsWithTestExecutionOption(String linkDefectsWithTestExecutionOption) {
        this.linkDefectsWithTestExecutionOption = linkDefectsWithTestExecutionOption;
    }

    public void setLinkDefectsWithTestOption(String linkDefectsWithTestOption) {
        this.linkDefectsWithTestOption = linkDefectsWithTestOption;
    }

    public boolean isLinkDefectsWithRequirement() {
        return linkDefectsWithRequirement;
    }

    public String getLinkDefectsWithRequirementOption() {
        return linkDefectsWithRequirementOption;
    }

    public void setLinkDefectsWithRequirementOption(String linkDefectsWithRequirementOption) {
        this.linkDefectsWithRequirementOption = linkDefectsWithRequirementOption;
    }

    public String getDefectEnvironmentDefaultValueStrategy() {
        return defectEnvironmentDefaultValueStrategy;
    }

    public void setDefectEnvironmentDefaultValueStrategy(String defectEnvironmentDefaultValueStrategy) {
        this.defectEnvironmentDefaultValueStrategy = defectEnvironmentDefaultValueStrategy;
    }

    public boolean isDefectDescriptionDefaultValue() {
        return defectDescriptionDefaultValue;
    }

    public boolean isDefectAffectedVersionStrategyValue() {
        return defectAffectedVersionStrategyValue;
    }

    public String getDefectDescriptionDefaultValueOption()
    {
        return defectDescriptionDefaultValueOption;
    }

    public String getAffectedVersionDefaultValueOption()
    {
        // Exposes defectAffectedVersionStrategyOption under this getter name; doSave reads the
        // field directly.
        return defectAffectedVersionStrategyOption;
    }
    public void setDefectDescriptionDefaultValueOption(String defectDescriptionDefaultValueOption) {
        this.defectDescriptionDefaultValueOption = defectDescriptionDefaultValueOption;
    }

    public void setDefectAffectedVersionStrategyOption(String defectAffectedVersionStrategyOption) {
        this.defectAffectedVersionStrategyOption = defectAffectedVersionStrategyOption;
    }

    public boolean isShouldFailAllSteps() {
        return shouldFailAllSteps;
    }

    public String getShouldFailAllStepsOption() {
        return shouldFailAllStepsOption;
    }

    public void setShouldFailAllStepsOption(String shouldFailAllStepsOption) {
        this.shouldFailAllStepsOption = shouldFailAllStepsOption;
    }

    public ColumnLayout getDefaultTestExecTestColumnLayout() {
        // Filled only by initGeneralContext; the submitted ids come through
        // setDefaultTestExecTestColumnIds instead.
        return defaultTestExecTestColumnLayout;
    }

    public String getDefaultTestExecTestColumnIds() {
        return defaultTestExecTestColumnIds;
    }

    public void setDefaultTestExecTestColumnIds(String defaultTestExecTestColumnIds) {
        this.defaultTestExecTestColumnIds = defaultTestExecTestColumnIds;
    }

    public ColumnLayout getDefaultTestTestExecColumnLayout() {
        return defaultTestTestExecColumnLayout;
    }

    public String getDefaultTestTestExecColumnIds() {
        return defaultTestTestExecColumnIds;
    }

    public void setDefaultTestTestExecColumnIds(String defaultTestTestExecColumnIds) {
        this.defaultTestTestExecColumnIds = defaultTestTestExecColumnIds;
    }

    public ColumnLayout getDefaultTestPlanTestColumnLayout() {
        return defaultTestPlanTestColumnLayout;
    }

    public void setDefaultTestPlanTestColumnIds(String defaultTestPlanTestColumnIds) {
        this.defaultTestPlanTestColumnIds = defaultTestPlanTestColumnIds;
    }

    public String getDefaultTestPlanTestColumnIds() {
        return defaultTestPlanTestColumnIds;
    }

    public ColumnLayout getDefaultTestSetTestColumnLayout() {
        return defaultTestSetTestColumnLayout;
    }

    public String getDefaultTestSetTestColumnIds() {
        return defaultTestSetTestColumnIds;
    }

    public void setDefaultTestSetTestColumnIds(String defaultTestSetTestColumnIds) {
        this.defaultTestSetTestColumnIds = defaultTestSetTestColumnIds;
    }

    public boolean isDisplayManualTestStepsTableLimitHeightEnabled() {
        return displayManualTestStepsTableLimitHeightEnabled;
    }

    public String getDisplayManualTestStepsTableLimitHeightOption() {
        return displayManualTestStepsTableLimitHeightOption;
    }

    public void setDisplayManualTestStepsTableLimitHeightOption(String displayManualTestStepsTableLimitHeightOption) {
        this.displayManualTestStepsTableLimitHeightOption = displayManualTestStepsTableLimitHeightOption;
    }

    public boolean isDeleteTestDefinitionEnabled() {
        return deleteTestDefinitionEnabled;
    }

    public String getDeleteTestDefinitionOption() {
        return deleteTestDefinitionOption;
    }

    public void setDeleteTestDefinitionOption(String deleteTestDefinitionOption) {
        this.deleteTestDefinitionOption = deleteTestDefinitionOption;
    }

    public boolean isDisplayPreConditionBeforeTestDetailsEnabled() {
        return displayPreConditionBeforeTestDetailsEnabled;
    }

    public String getDisplayPreConditionBeforeTestDetailsOption() {
        return displayPreConditionBeforeTestDetailsOption;
    }

    public void setDisplayPreConditionBeforeTestDetailsOption(String displayPreConditionBeforeTestDetailsOption) {
        this.displayPreConditionBeforeTestDetailsOption = displayPreConditionBeforeTestDetailsOption;
    }

    public String getDisallowedExecutionStatusIds() {
        return disallowedExecutionStatusIds;
    }

    public void setDisallowedExecutionStatusIds(String disallowedExecutionStatusIds) {
        this.disallowedExecutionStatusIds = disallowedExecutionStatusIds;
    }

	public String getDisallowedExecutionTestStatusIds() {
        return disallowedExecutionTestStatusIds;
    }

    public void setDisallowedExecutionTestStatusIds(String disallowedExecutionTestStatusIds) {
        this.disallowedExecutionTestStatusIds = disallowedExecutionTestStatusIds;
    }

	public String getAllowedRepositoryRoleIds() {
		return allowedRepositoryRoleIds;
	}

	public void setAllowedRepositoryRoleIds(String allowedRepositoryRoleIds) {
		this.allowedRepositoryRoleIds = allowedRepositoryRoleIds;
	}

    public List<Long> getAllowedRepositoryRoles() {
        // Ids of the stored allowed roles as loaded by initGeneralContext; replacing this list has
        // no effect on what doSave saves, which uses allowedRepositoryRoleIds.
        return allowedRepositoryRoles;
    }

    public void setAllowedRepositoryRoles(List<Long> allowedRepositoryRoles) {
        this.allowedRepositoryRoles = allowedRepositoryRoles;
    }

	public String getAllowedProjectIssueTypesGroupNames() {
		return allowedProjectIssueTypesGroupNames;
	}

	public void setAllowedProjectIssueTypesGroupNames(String allowedProjectIssueTypesGroupNames) {
		this.allowedProjectIssueTypesGroupNames = allowedProjectIssueTypesGroupNames;
	}

    public List<String> getAllowedProjectIssuesGroups() {
        // Display list of stored group names; doSave saves allowedProjectIssueTypesGroupNames
        // instead.
        return allowedProjectIssuesGroups;
    }

    public void setAllowedProjectIssuesGroups(List<String> allowedProjectIssuesGroups) {
        this.allowedProjectIssuesGroups = allowedProjectIssuesGroups;
    }

    public List<String> getDisallowedExecutionStatuses() {
        return disallowedExecutionStatuses;
    }

	public List<String> getDisallowedExecutionTestStatuses() {
        return disallowedExecutionTestStatuses;
    }

    public List<Status> getStatuses() {
        // Null until initGeneralContext has run in this request.
        return statuses;
    }

	public String getCucumberExportLanguage() {
		return cucumberExportLanguage;
	}

	public void setCucumberExportLanguage(String cucumberExportLanguage) {
		this.cucumberExportLanguage = cucumberExportLanguage;
	}

	public boolean getValidateCucumberScenariosEnabled()
	{
		return validateCucumberScenariosEnabled;
	}

	public void setvValidateCucumberScenariosEnabled(boolean value)
	{
		// Sets only the displayed flag; doSave saves from validateCucumberScenariosEnabledOption.
		this.validateCucumberScenariosEnabled = value;
	}

	public String getValidateCucumberScenariosEnabledOption()
	{
		return validateCucumberScenariosEnabledOption;
	}

	public void setValidateCucumberScenariosEnabledOption(String option)
	{
		this.validateCucumberScenariosEnabledOption = option;
	}

	public List<String> getAvailableLanguages() {
	    // Fetched from the language manager on each call rather than kept in a field.
	    return gherkinLanguageManager.getAvailableLanguages();
    }

    public String getLanguageName(String language) {
	    // Resolves the code through the language manager on every call and returns that language's
	    // name.
	    return gherkinLanguageManager.getLanguage(language).getName();
    }

	public boolean isCucumberExportWithUnderscoresEnabled() {
		return cucumberExportWithUnderscoresEnabled;
	}

	public String getCucumberExportWithUnderscoresEnabledOption() {
		return cucumberExportWithUnderscoresEnabledOption;
	}

	public void setCucumberExportWithUnderscoresEnabledOption(String cucumberExportWithUnderscoresEnabledOption) {
		this.cucumberExportWithUnderscoresEnabledOption = cucumberExportWithUnderscoresEnabledOption;
	}

    public String getDefectLabelDefaultValueStrategy() {
        return defectLabelDefaultValueStrategy;
    }

    public void setDefectLabelDefaultValueStrategy(String defectLabelDefaultValueStrategy) {
        this.defectLabelDefaultValueStrategy = defectLabelDefaultValueStrategy;
    }

    public boolean isCucumberExportConsideringRequirementsEnabled() {
        return cucumberExportConsideringRequirementsEnabled;
    }

    public String getCucumberExportConsideringRequirementsOption() {
        return cucumberExportConsideringRequirementsOption;
    }

    public void setCucumberExportConsideringRequirementsOption(String cucumberExportConsideringRequirementsOption) {
        this.cucumberExportConsideringRequirementsOption = cucumberExportConsideringRequirementsOption;
    }

    public String getWorkflowInProgressStatus() {
        return workflowInProgressStatus;
    }

    public void setWorkflowInProgressStatus(String workflowInProgressStatus) {
        this.workflowInProgressStatus = workflowInProgressStatus;
    }

    public String getWorkflowResolvedStatus() {
        return workflowResolvedStatus;
    }

    public void setWorkflowResolvedStatus(String workflowResolvedStatus) {
        this.workflowResolvedStatus = workflowResolvedStatus;
    }

    public List<Resolution> getResolutions() {
        return resolutions;
    }

    public String getResolutionOption() {
        return resolutionOption;
    }

    public void setResolutionOption(String resolutionOption) {
        this.resolutionOption = resolutionOption;
    }

    public boolean isCanEditTestRunDates() {
        return canEditTestRunDates;
    }

    public String getCanEditTestRunDatesOption() {
        return canEditTestRunDatesOption;
    }

    public void setCanEditTestRunDatesOption(String canEditTestRunDatesOption) {
        this.canEditTestRunDatesOption = canEditTestRunDatesOption;
    }

    public boolean isTestRepositoryEnabled() {
        return testRepositoryEnabled;
    }

    public void setTestRepositoryEnabled(boolean testRepositoryEnabled) {
        // Changes only the displayed flag; doSave saves from testRepositoryEnabledOption.
        this.testRepositoryEnabled = testRepositoryEnabled;
    }

    public String getTestRepositoryEnabledOption() {
        return testRepositoryEnabledOption;
    }

    public void setTestRepositoryEnabledOption(String testRepositoryEnabledOption) {
        this.testRepositoryEnabledOption = testRepositoryEnabledOption;
    }

    public List<ProjectRoleBean> getRoles() {
        return roles;
    }

    public void setRoles(List<ProjectRoleBean> roles) {
        // Replaces the display list of role choices; doSave does not read it.
        this.roles = roles;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        // Replaces the display list of group names; doSave does not read it.
        this.groups = groups;
    }
}
