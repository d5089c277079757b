/*
 * Serves the global miscellaneous settings page. doDefault, and doExecute through it, copies
 * stored settings into fields for rendering, and doSave writes the request-bound fields back.
 * Values reach the action through setters as two kinds of field. Plain values such as prefixes,
 * limits and id or name strings are stored as given. Checkbox Option strings are turned into
 * booleans by comparing with "on", while the boolean fields only mirror what is stored. Reads and
 * writes go to the RavenConfiguration and RavenConfigurationService held by the base class, plus
 * the base class's context-aware settings for ActiveContext.current(). One cross-field rule is
 * enforced before the bulk of the save: the automated steps library needs scenario validation, or
 * the form is shown again as input.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.ActionSecurityCheck;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.test.TestPlanTestColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutManager;
import com.soldara.raven.requirement.executor.CalculatorThreadPool;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.webwork.XrayBaseMiscConfigurationAction;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira accepts only GET, POST and DELETE requests for this action; which method runs is still
 * chosen by the action name.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayGlobalMiscConfigurationAction extends XrayBaseMiscConfigurationAction {
    private static final Logger LOG = LoggerFactory.getLogger(XrayGlobalMiscConfigurationAction.class);
    // Filled from the stored configuration on every load and replaced by form binding on save;
    // doSave stores them only while the stored show-prefixes flag is on.
    private String cucumberTestPrefix;
    private String cucumberTestSetPrefix;
    private String cucumberTestPlanPrefix;
    private String cucumberRequirementPrefix;
    private String cucumberPreConditionPrefix;
    // Display-only: it is set from the stored configuration and has no setter, so no request
    // parameter can change it, and doSave reads the stored flag directly instead.
    private boolean showCucumberExportPrefixes;

    // Each toggle below pairs a boolean holding the stored state for the view with an Option
    // string that receives the submitted checkbox value; doSave reads only the Option string.
    private boolean deleteTestDefinitionEnabled;
    private String deleteTestDefinitionOption;

    private boolean shouldDisplayTestStepCustomFieldPage;
    private String shouldDisplayTestStepCustomFieldPageOption;

    private boolean shouldDisplayTestRunCustomFieldPage;
    private String shouldDisplayTestRunCustomFieldPageOption;

    // Default column layouts are read for the current active context for display; the ColumnIds
    // strings beside them bind the column ids sent by the form.
    private ColumnLayout defaultTestExecTestColumnLayout;
    private ColumnLayout defaultTestTestExecColumnLayout;
    private ColumnLayout defaultTestSetTestColumnLayout;
    private String defaultTestExecTestColumnIds;
    private String defaultTestTestExecColumnIds;
    private String defaultTestSetTestColumnIds;

    private ColumnLayout defaultTestPlanTestColumnLayout;
    private String defaultTestPlanTestColumnIds;

    // roles lists every project role for the picker, while allowedRepositoryRoles keeps only the
    // ids of the roles currently allowed; the submitted selection arrives as the single string
    // allowedRepositoryRoleIds, which this class hands to configService without parsing it.
    private List<ProjectRoleBean> roles;
    private List<Long> allowedRepositoryRoles;
    private String allowedRepositoryRoleIds;
    // Same split for issue groups: the list holds the names of stored groups for display, and the
    // string carries the submitted selection.
    private List<String> allowedProjectIssuesGroups;
    private String allowedProjectIssueTypesGroupNames;

    private String cucumberExportLanguage;
    private String cucumberExportFeatureName;

    private boolean cucumberExportWithUnderscoresEnabled;
    private String cucumberExportWithUnderscoresEnabledOption;

    private boolean cucumberExportConsideringRequirementsEnabled;
    private String cucumberExportConsideringRequirementsOption;

    private boolean testRepositoryEnabled;
    private String testRepositoryEnabledOption;

    private boolean showXEAExecutionLink;
    private String showXEAExecutionLinkOption;

    private boolean ravenAnalyticsEnabled;
    private String ravenAnalyticsEnabledOption;

    private boolean automatedStepsLibraryEnabled;
    private String automatedStepsLibraryOption;

    // finalTestRunStatuses supplies the choices, notifyWithTestStatuses holds the ids already
    // selected, and notifyWithTestStatusIds carries the new selection as one string.
    private List<TestRunStatus> finalTestRunStatuses;
    private List<String> allowedProjectNotificationGroups;
    private String allowedProjectNotificationGroupNames;
    private String notifyWithTestStatusIds;
    private List<Integer> notifyWithTestStatuses;

    private Integer maxCalculatorThreadPoolSize;
    // Read from and written back to configService; this class passes the bound value on as is, so
    // any bounds checking is up to configService.
    private Integer calculatorThreadPoolSize;

    // Numeric limits are bound as Integer, so a parameter that never arrives leaves whatever
    // initGeneralContext or the constructor set, which is null on a fresh save request; each one
    // goes to its ravenConfig setter unchecked here.
    private Integer maxResultsByRequestValue;
    private Integer maxBulkByRequestValue;
    private Integer maxRequirementsByReportValue;
    private Integer maxTestsAddedToRequirementValue;
    private Integer testEvolutionTestsLimit;
    private Integer testEvolutionTestExecsLimit;
    private Integer testRunsListLimit;
    private Integer maxTestsByTestPlan;
    private Integer maxParameterValueSize;


    // Injected services used for reading default layouts, project roles, final statuses, the
    // enterprise flag and the Beamer configuration, and for publishing the save event.
    private final TestRunColumnLayoutManager testRunColumnLayoutManager;
    private final TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager;
    private final TestSetTestColumnLayoutManager testSetTestColumnLayoutManager;
    private final TestPlanTestColumnLayoutManager testColumnLayoutManager;
    private final ProjectRoleManager projectRoleManager;
    private final TestStatusManager testRunStatusManager;
    private final XrayEventPublisherService publisherService;
    private final BeamerCacheService beamerCacheService;
    private final EnterpriseService enterpriseService;
    private boolean validateCucumberScenariosEnabled;
    private String validateCucumberScenariosEnabledOption;
    // These three are filled only when doSave rejects the automated-steps combination; they stay
    // null otherwise, which lets the input view tell whether a field error exists.
    private String validationField = null;
    private String validationMessage = null;
    private String fieldInError = null;
    // Tri-state: null until doSave reaches the end of its try block, then true; no code in this
    // class sets it to false.
    private Boolean success = null;
    private final I18nHelper i18n;
    private final GherkinLanguageManager gherkinLanguageManager;
    private boolean documentGeneratorEnabled;
    private String documentGeneratorEnabledOption;
    private Integer docGenBulkExportIssuesLimit;
    private boolean addTestsToTestPlanEnabled;
    private String addTestsToTestPlanEnabledOption;
    // Copied from EnterpriseService on each load; it has no setter, so a request cannot set it.
    private boolean xrayEnterpriseValid;
    private boolean chatSupportEnabled;
    private String chatSupportEnabledOption;
    private boolean xrayNotificationEnabled;
    private String xrayNotificationEnabledOption;
    private boolean xrayNotificationButtonEnabled;
    private String xrayNotificationButtonEnabledOption;

    // Four arguments go to the base class and the rest are kept in final fields; note that
    // testColumnLayoutManager holds the Test Plan layout manager.
    public XrayGlobalMiscConfigurationAction(RavenConfiguration ravenConfiguration,
                                             RavenConfigurationService ravenConfigService,
                                             TestRunColumnLayoutManager testRunColumnLayoutManager,
                                             TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager,
                                             TestSetTestColumnLayoutManager testSetTestColumnLayoutManager,
                                             TestPlanTestColumnLayoutManager testColumnLayoutManager,
                                             StatusManager statusManager,
                                             I18nHelper i18n,
                                             GherkinLanguageManager gherkinLanguageManager,
                                             ResolutionManager resolutionManager,
                                             ProjectRoleManager projectRoleManager,
                                             TestStatusManager testRunStatusManager,
                                             XrayEventPublisherService publisherService,
                                             BeamerCacheService beamerCacheService,
                                             EnterpriseService enterpriseService) {
        // The base constructor takes the configuration service before the configuration, the
        // reverse of this constructor's parameter order.
        super(ravenConfigService, ravenConfiguration, statusManager, resolutionManager);
        this.testRunColumnLayoutManager = testRunColumnLayoutManager;
        this.testRunTestExecColumnLayoutManager = testRunTestExecColumnLayoutManager;
        this.testColumnLayoutManager = testColumnLayoutManager;
        this.testSetTestColumnLayoutManager = testSetTestColumnLayoutManager;
        this.i18n = i18n;
        this.gherkinLanguageManager = gherkinLanguageManager;
        this.projectRoleManager = projectRoleManager;
        this.testRunStatusManager = testRunStatusManager;
        this.publisherService = publisherService;
        this.beamerCacheService = beamerCacheService;
        this.enterpriseService = enterpriseService;
    }

    @Override
    @ActionSecurityCheck
    public String doDefault() {
        // Loads the settings the base class keeps per configuration scope, using whatever context
        // is active for this request.
        initContextAwareSettings(ActiveContext.current());
        // Fills the remaining display fields from stored settings.
        initGeneralContext();
        // Decides whether the saved-feedback message is hidden on this render; doSave primes the
        // helper with requireFeedbackMessage before redirecting back here.
        dismissFeedback = messageDismissalHelper.shouldDismissFeedbackMessage();
        return SUCCESS;
    }

    // Copies stored settings into the display fields. It runs on every page load and again before
    // the form is shown after a rejected save. On that second path every field it assigns, such as
    // the Cucumber prefixes, thread pool size and numeric limits, is replaced by its stored value,
    // while Option strings, id strings and group-name strings keep what was submitted.
    private void initGeneralContext() {
        // The test repository, analytics, automated steps library and document generator flags are
        // read here from ravenConfig, but doSave writes them through configService; keep the two
        // in step when moving a setting.
        calculatorThreadPoolSize = this.configService.getCalculatorThreadPoolSize();
        deleteTestDefinitionEnabled = this.ravenConfig.isDeleteTestDefinitionEnabled();
        shouldDisplayTestStepCustomFieldPage = this.configService.isTestStepCustomFieldPageDisplayed();
        shouldDisplayTestRunCustomFieldPage = this.configService.isTestRunCustomFieldPageDisplayed();
        showCucumberExportPrefixes = this.ravenConfig.isShowCucumberExportPrefixes();
        cucumberTestPrefix = this.ravenConfig.getCucumberTestPrefix();
        cucumberTestSetPrefix = this.ravenConfig.getCucumberTestSetPrefix();
        cucumberTestPlanPrefix = this.ravenConfig.getCucumberTestPlanPrefix();
        cucumberRequirementPrefix = this.ravenConfig.getCucumberRequirementPrefix();
        cucumberPreConditionPrefix = this.ravenConfig.getCucumberPreConditionPrefix();
        // The Test Execution layout manager takes only the context, while the other three layout
        // managers take a leading null argument with the context.
        defaultTestExecTestColumnLayout = testRunColumnLayoutManager.getDefaultColumnLayout(ActiveContext.current());
        defaultTestTestExecColumnLayout = testRunTestExecColumnLayoutManager.getDefaultColumnLayout(null, ActiveContext.current());
        defaultTestPlanTestColumnLayout = testColumnLayoutManager.getDefaultColumnLayout(null, ActiveContext.current());
        defaultTestSetTestColumnLayout = testSetTestColumnLayoutManager.getDefaultColumnLayout(null, ActiveContext.current());
        // Wraps every project role in a ProjectRoleBean for the picker.
        roles = projectRoleManager.getProjectRoles().stream().map(ProjectRoleBean::new).collect(Collectors.toList());
        // Allowed roles are reduced to their ids, for example two allowed roles with ids 10000 and
        // 10002 become [10000, 10002], so the view can mark them among the full role list.
        allowedRepositoryRoles = configService.getAllowedRepositoryRoles().stream().map(ProjectRoleBean::getId).collect(Collectors.toList());
        // Groups are reduced to names with Group::getName; notification groups get the same
        // treatment further down.
        allowedProjectIssuesGroups = configService.getAllowedProjectIssuesGroups().stream().map(Group::getName).collect(Collectors.toList());
        cucumberExportLanguage = ravenConfig.getCucumberExportLanguage();
        cucumberExportFeatureName = ravenConfig.getCucumberExportFeatureName();
        cucumberExportWithUnderscoresEnabled = ravenConfig.isCucumberExportWithUnderscoresEnabled();
        cucumberExportConsideringRequirementsEnabled = ravenConfig.isCucumberExportConsideringRequirementsEnabled();
        testRepositoryEnabled = ravenConfig.isTestRepositoryEnabled();
        showXEAExecutionLink = ravenConfig.isShowXEAExecutionLink();
        ravenAnalyticsEnabled = ravenConfig.isRavenAnalyticsEnabled();
        automatedStepsLibraryEnabled = ravenConfig.isAutomatedStepsLibraryEnabled();
        maxResultsByRequestValue = ravenConfig.getMaxResultsByRequest();
        maxRequirementsByReportValue = ravenConfig.getMaxRequirementsByReport();
        maxTestsAddedToRequirementValue = ravenConfig.getMaxTestsAddedToRequirement();
        testEvolutionTestsLimit = ravenConfig.getTestEvolutionTestsLimit();
        testEvolutionTestExecsLimit = ravenConfig.getTestEvolutionTestExecsLimit();
        testRunsListLimit = ravenConfig.getTestRunsListLimit();
        maxTestsByTestPlan = ravenConfig.getMaxTestsByTestPlan();
        maxBulkByRequestValue = ravenConfig.getMaxBulkByRequest();
        maxParameterValueSize = ravenConfig.getMaxParameterValueSize();
        allowedProjectNotificationGroups = configService.getAllowedProjectNotificationGroups().stream().map(Group::getName).collect(Collectors.toList());
        // The final statuses are the selectable choices; the next statement keeps just the ids of
        // those already chosen for notifications.
        finalTestRunStatuses = testRunStatusManager.getFinalStatuses();
        notifyWithTestStatuses = configService.getNotifyWithTestStatuses().stream().map(TestRunStatus::getId).collect(Collectors.toList());
        validateCucumberScenariosEnabled = ravenConfig.isValidateCucumberScenariosEnabled();
        documentGeneratorEnabled = ravenConfig.isDocumentGeneratorEnabled();
        docGenBulkExportIssuesLimit = ravenConfig.getDocGenBulkExportIssuesLimit();
        addTestsToTestPlanEnabled = ravenConfig.isAddTestsToTestPlanEnabled();
        // Asked of EnterpriseService on each load rather than kept in the configuration stores.
        xrayEnterpriseValid = enterpriseService.isXrayEnterprise();
        chatSupportEnabled = ravenConfig.isChatSupportEnabled();
        xrayNotificationEnabled = ravenConfig.isXrayNotificationEnabled();
        xrayNotificationButtonEnabled = ravenConfig.isXrayNotificationButtonEnabled();
    }

    // Jira's XSRF check has to pass before this method runs, so a save without a valid token never
    // reaches the writes below.
    @RequiresXsrfCheck
    public String doSave() {
        try {
            // Published first, so the event is sent even when the validation below rejects the
            // request or a later write throws.
            publisherService.publish(AnalyticsEventType.CONFIGURATION_MISCELLANEOUS_SAVED);
            // Context-aware settings are stored before the cross-field check, so they persist even
            // when the method returns input.
            saveContextAwareConfigurations(ActiveContext.current());
            // This write and the next three also happen before the check, so they persist on the
            // input path too.
            configService.setCalculatorThreadPoolSize(calculatorThreadPoolSize);
            // Checkbox conversion: "on", "ON" or "On" gives true, while null, which is what an
            // unchecked box yields because browsers omit it, or any other text gives false.
            ravenConfig.setDeleteTestDefinitionEnabled("on".equalsIgnoreCase(deleteTestDefinitionOption));
            configService.setTestStepCustomFieldPageDisplayed("on".equalsIgnoreCase(shouldDisplayTestStepCustomFieldPageOption));
            configService.setTestRunCustomFieldPageDisplayed("on".equalsIgnoreCase(shouldDisplayTestRunCustomFieldPageOption));

            // Cross-field rule checked on the submitted values only, not the stored ones. For
            // example, library "on" with validation null is rejected; both "on" pass; library
            // unchecked passes whatever validation is set to.
            if ("on".equalsIgnoreCase(automatedStepsLibraryOption) && !"on".equalsIgnoreCase(validateCucumberScenariosEnabledOption)) {
                // validationField names the failed condition for the view, and the other two carry
                // localized texts for the message and the field label.
                validationField = "automatedStepsLibraryEnabledCondition";
                validationMessage = i18n.getText("raven-admin-config.general.enable-automated-steps-library.error.validate");
                fieldInError = i18n.getText("raven-admin-config.integrity-checker.automated-steps.label.title");
                // Reloads display data so the form can render its lists and layouts again;
                // initContextAwareSettings is not called on this path.
                initGeneralContext();
                // Returns the input view instead of redirecting, leaving success null and skipping
                // every write below.
                return "input";
            }

            // Role ids and group names are stored as the raw submitted strings, and their format
            // is left to configService.
            configService.setAllowedRepositoryRoleIds(allowedRepositoryRoleIds);
            configService.setAllowedProjectIssueTypesGroupNames(allowedProjectIssueTypesGroupNames);
            // Reads the stored flag, because showCucumberExportPrefixes has no setter; when it is
            // off the five submitted prefixes are discarded without error.
            if (ravenConfig.isShowCucumberExportPrefixes()) {
                ravenConfig.setCucumberTestPrefix(cucumberTestPrefix);
                ravenConfig.setCucumberTestSetPrefix(cucumberTestSetPrefix);
                ravenConfig.setCucumberTestPlanPrefix(cucumberTestPlanPrefix);
                ravenConfig.setCucumberRequirementPrefix(cucumberRequirementPrefix);
                ravenConfig.setCucumberPreConditionPrefix(cucumberPreConditionPrefix);
            }
            // The language code is stored as submitted; this class does not check it against
            // getAvailableLanguages.
            ravenConfig.setCucumberExportLanguage(cucumberExportLanguage);
            ravenConfig.setCucumberExportFeatureName(cucumberExportFeatureName);
            ravenConfig.setCucumberExportWithUnderscoresEnabled("on".equalsIgnoreCase(cucumberExportWithUnderscoresEnabledOption));
            ravenConfig.setCucumberExportConsideringRequirementsEnabled("on".equalsIgnoreCase(cucumberExportConsideringRequirementsOption));
            configService.setTestRepositoryEnabled("on".equalsIgnoreCase(testRepositoryEnabledOption));
            ravenConfig.setShowXEAExecutionLink("on".equalsIgnoreCase(showXEAExecutionLinkOption));
            configService.setRavenAnalyticsEnabled("on".equalsIgnoreCase(ravenAnalyticsEnabledOption));
            // Limits are written one by one; if any setter throws, control jumps to the catch
            // block with the earlier writes already made.
            ravenConfig.setMaxResultsByRequest(maxResultsByRequestValue);
            ravenConfig.setMaxRequirementsByReport(maxRequirementsByReportValue);
            ravenConfig.setMaxTestsAddedToRequirement(maxTestsAddedToRequirementValue);
            ravenConfig.setTestEvolutionTestsLimit(testEvolutionTestsLimit);
            ravenConfig.setTestEvolutionTestExecsLimit(testEvolutionTestExecsLimit);
            ravenConfig.setTestRunsListLimit(testRunsListLimit);
            ravenConfig.setMaxTestsByTestPlan(maxTestsByTestPlan);
            ravenConfig.setMaxBulkByRequest(maxBulkByRequestValue);
            ravenConfig.setMaxParameterValueSize(maxParameterValueSize);
            // The library flag is stored only after the cross-field check above has passed for
            // this submission.
            configService.setAutomatedStepsLibraryEnabled("on".equalsIgnoreCase(automatedStepsLibraryOption));
            configService.setAllowedProjectNotificationGroupNames(allowedProjectNotificationGroupNames);
            configService.setNotifyWithTestStatusIds(notifyWithTestStatusIds);
            // Scenario validation is stored from the same Option string the cross-field check
            // used, so the stored pair always satisfies the rule after a successful save.
            ravenConfig.setValidateCucumberScenariosEnabled("on".equalsIgnoreCase(validateCucumberScenariosEnabledOption));
            configService.setDocumentGeneratorEnabled("on".equalsIgnoreCase(documentGeneratorEnabledOption));
            ravenConfig.setDocGenBulkExportIssuesLimit(docGenBulkExportIssuesLimit);
            ravenConfig.setAddTestsToTestPlanEnabled("on".equalsIgnoreCase(addTestsToTestPlanEnabledOption));
            ravenConfig.setChatSupportEnabled("on".equalsIgnoreCase(chatSupportEnabledOption));
            ravenConfig.setXrayNotificationEnabled("on".equalsIgnoreCase(xrayNotificationEnabledOption));
            ravenConfig.setXrayNotificationButtonEnabled("on".equalsIgnoreCase(xrayNotificationButtonEnabledOption));

            // Marks the feedback message as pending so the page reached by the redirect shows it
            // once.
            messageDismissalHelper.requireFeedbackMessage();
            success = true;
        } catch (Exception e) {
            LOG.error("Error saving general settings", e);
            // The localized message embeds the exception's own message as its argument.
            addErrorMessage(i18n.getText("general-action-config.error.saving-general-settings", e.getMessage()));
            // Returns ERROR rather than redirecting, so the error message added above is rendered
            // in this response.
            return ERROR;
        }
        // Redirects to this action's alias with the SAVE_SUCCESS feedback parameter set to true;
        // reloading the resulting page repeats a GET rather than resubmitting the form.
        return getRedirect("/secure/admin/views/XrayGeneralConfiguration.jspa?" + FEEDBACK_PARAM.SAVE_SUCCESS.getKey() + "=true");
    }

    @ActionSecurityCheck
    protected String doExecute() throws Exception {
        return doDefault();
    }

    // Null unless a save in this request completed; a redirected page sees the feedback parameter
    // instead.
    public Boolean getSuccess() {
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

    public String getCucumberTestPlanPrefix() {
        return cucumberTestPlanPrefix;
    }

    public void setCucumberTestPlanPrefix(String cucumberTestPlanPrefix) {
        this.cucumberTestPlanPrefix = cucumberTestPlanPrefix;
    }

    public String getCucumberRequirementPrefix() {
        return cucumberRequirementPrefix;
    }

    public void setCucumberRequirementPrefix(String cucumberRequirementPrefix) {
        this.cucumberRequirementPrefix = cucumberRequirementPrefix;
    }

    public String getCucumberPreConditionPrefix() {
        return cucumberPreConditionPrefix;
    }

    public void setCucumberPreConditionPrefix(String cucumberPreConditionPrefix) {
        this.cucumberPreConditionPrefix = cucumberPreConditionPrefix;
    }

    // Getter only, matching the field being display-only.
    public boolean isShowCucumberExportPrefixes() {
        return showCucumberExportPrefixes;
    }

    public ColumnLayout getDefaultTestExecTestColumnLayout() {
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

    public boolean isDeleteTestDefinitionEnabled() {
        return deleteTestDefinitionEnabled;
    }

    public String getDeleteTestDefinitionOption() {
        return deleteTestDefinitionOption;
    }

    public void setDeleteTestDefinitionOption(String deleteTestDefinitionOption) {
        this.deleteTestDefinitionOption = deleteTestDefinitionOption;
    }

    public String getAllowedRepositoryRoleIds() {
        return allowedRepositoryRoleIds;
    }

    public void setAllowedRepositoryRoleIds(String allowedRepositoryRoleIds) {
        this.allowedRepositoryRoleIds = allowedRepositoryRoleIds;
    }

    // Ids of the roles currently allowed, used to preselect entries from getRoles.
    public List<Long> getAllowedRepositoryRoles() {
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
        return allowedProjectIssuesGroups;
    }

    public void setAllowedProjectIssuesGroups(List<String> allowedProjectIssuesGroups) {
        this.allowedProjectIssuesGroups = allowedProjectIssuesGroups;
    }

    public String getCucumberExportLanguage() {
        return cucumberExportLanguage;
    }

    public void setCucumberExportLanguage(String cucumberExportLanguage) {
        this.cucumberExportLanguage = cucumberExportLanguage;
    }

    public String getCucumberExportFeatureName() {
        return cucumberExportFeatureName;
    }

    public void setCucumberExportFeatureName(String cucumberExportFeatureName) {
        this.cucumberExportFeatureName = cucumberExportFeatureName;
    }

    // Display flag from stored settings; doSave ignores it and reads
    // validateCucumberScenariosEnabledOption instead.
    public boolean getValidateCucumberScenariosEnabled() { return validateCucumberScenariosEnabled; }

    // Changes only the display flag under this name; it has no effect on what doSave stores.
    public void setvValidateCucumberScenariosEnabled(boolean validateCucumberScenariosEnabled) { this.validateCucumberScenariosEnabled = validateCucumberScenariosEnabled; }

    public String getValidateCucumberScenariosEnabledOption() { return validateCucumberScenariosEnabledOption; }

    public void setValidateCucumberScenariosEnabledOption(String validateCucumberScenariosEnabledOption) { this.validateCucumberScenariosEnabledOption = validateCucumberScenariosEnabledOption; }

    // Languages offered for the Cucumber export language, fetched from GherkinLanguageManager on
    // each call.
    public List<String> getAvailableLanguages() {
        return gherkinLanguageManager.getAvailableLanguages();
    }

    // Resolves a language code to its display name through GherkinLanguageManager each time it is
    // called.
    public String getLanguageName(String language) {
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

    public boolean isCucumberExportConsideringRequirementsEnabled() {
        return cucumberExportConsideringRequirementsEnabled;
    }

    public String getCucumberExportConsideringRequirementsOption() {
        return cucumberExportConsideringRequirementsOption;
    }

    public void setCucumberExportConsideringRequirementsOption(String cucumberExportConsideringRequirementsOption) {
        this.cucumberExportConsideringRequirementsOption = cucumberExportConsideringRequirementsOption;
    }

    public boolean isTestRepositoryEnabled() {
        return testRepositoryEnabled;
    }

    // Changes only the display flag; doSave stores testRepositoryEnabledOption through
    // configService.
    public void setTestRepositoryEnabled(boolean testRepositoryEnabled) {
        this.testRepositoryEnabled = testRepositoryEnabled;
    }

    public String getTestRepositoryEnabledOption() {
        return testRepositoryEnabledOption;
    }

    public void setTestRepositoryEnabledOption(String testRepositoryEnabledOption) {
        this.testRepositoryEnabledOption = testRepositoryEnabledOption;
    }

    // Filled with every project role by initGeneralContext on each load.
    public List<ProjectRoleBean> getRoles() {
        return roles;
    }

    public void setRoles(List<ProjectRoleBean> roles) {
        this.roles = roles;
    }

    public List<String> getAllowedProjectNotificationGroups() {
        return allowedProjectNotificationGroups;
    }

    public void setAllowedProjectNotificationGroups(List<String> allowedProjectNotificationGroups) {
        this.allowedProjectNotificationGroups = allowedProjectNotificationGroups;
    }

    public String getAllowedProjectNotificationGroupNames() {
        return allowedProjectNotificationGroupNames;
    }

    public void setAllowedProjectNotificationGroupNames(String allowedProjectNotificationGroupNames) {
        this.allowedProjectNotificationGroupNames = allowedProjectNotificationGroupNames;
    }

    // No setter: final statuses come only from TestStatusManager through initGeneralContext.
    public List<TestRunStatus> getFinalTestRunStatuses() {
        return finalTestRunStatuses;
    }

    public String getNotifyWithTestStatusIds() {
        return notifyWithTestStatusIds;
    }

    public void setNotifyWithTestStatusIds(String notifyWithTestStatusIds) {
        this.notifyWithTestStatusIds = notifyWithTestStatusIds;
    }

    // Integer ids of the statuses already chosen, matched against getFinalTestRunStatuses by the
    // view.
    public List<Integer> getNotifyWithTestStatuses() {
        return notifyWithTestStatuses;
    }

    public void setNotifyWithTestStatuses(List<Integer> notifyWithTestStatuses) {
        this.notifyWithTestStatuses = notifyWithTestStatuses;
    }

    public Integer getMaxResultsByRequestValue() {
        return maxResultsByRequestValue;
    }

    public void setMaxResultsByRequestValue(Integer maxResultsByRequestValue) {
        this.maxResultsByRequestValue = maxResultsByRequestValue;
    }

    public Integer getMaxRequirementsByReportValue() {
        return maxRequirementsByReportValue;
    }

    public Integer getMaxTestsAddedToRequirementValue() { return maxTestsAddedToRequirementValue; }

    public void setMaxTestsAddedToRequirementValue(Integer maxTestsAddedToRequirementValue) { this.maxTestsAddedToRequirementValue = maxTestsAddedToRequirementValue; }

    public Integer getTestEvolutionTestsLimit() { return testEvolutionTestsLimit; }

    public void setTestEvolutionTestsLimit(Integer testEvolutionTestsLimit) { this.testEvolutionTestsLimit = testEvolutionTestsLimit; }

    public Integer getTestEvolutionTestExecsLimit() { return testEvolutionTestExecsLimit; }

    public void setTestEvolutionTestExecsLimit(Integer testEvolutionTestExecsLimit) { this.testEvolutionTestExecsLimit = testEvolutionTestExecsLimit; }

    public Integer getTestRunsListLimit() { return testRunsListLimit; }

    public void setTestRunsListLimit(Integer testRunsListLimit) { this.testRunsListLimit = testRunsListLimit; }

    public void setMaxRequirementsByReportValue(Integer maxRequirementsByReportValue) {
        this.maxRequirementsByReportValue = maxRequirementsByReportValue;
    }

    public Integer getMaxBulkByRequestValue() { return maxBulkByRequestValue; }

    public Integer getMaxTestsByTestPlan() { return maxTestsByTestPlan; }

    public void setMaxTestsByTestPlan(Integer maxTestsByTestPlan) { this.maxTestsByTestPlan = maxTestsByTestPlan; }

    public void setMaxBulkByRequestValue(Integer maxBulkByRequestValue) { this.maxBulkByRequestValue = maxBulkByRequestValue; }

    public Integer getMaxParameterValueSize() { return maxParameterValueSize; }

    public void setMaxParameterValueSize(Integer maxParameterValueSize) { this.maxParameterValueSize = maxParameterValueSize; }

    public boolean isAutomatedStepsLibraryEnabled() { return automatedStepsLibraryEnabled; }

    public void setAutomatedStepsLibraryEnabled(boolean automatedStepsLibraryEnabled) { this.automatedStepsLibraryEnabled = automatedStepsLibraryEnabled; }

    public String getAutomatedStepsLibraryOption() {
        return automatedStepsLibraryOption;
    }

    public void setAutomatedStepsLibraryOption(String automatedStepsLibraryOption) {
        this.automatedStepsLibraryOption = automatedStepsLibraryOption;
    }

    public boolean isRavenAnalyticsEnabled() { return ravenAnalyticsEnabled; }

    public void setRavenAnalyticsEnabled(boolean ravenAnalyticsEnabled) { this.ravenAnalyticsEnabled = ravenAnalyticsEnabled; }

    // The analytics option has a setter but no getter, so it can be submitted but is not exposed
    // to the view; doSave converts and stores it through configService.
    public void setRavenAnalyticsEnabledOption(String ravenAnalyticsEnabledOption) {
        this.ravenAnalyticsEnabledOption = ravenAnalyticsEnabledOption;
    }

    public boolean getShowXEAExecutionLink() {
        return showXEAExecutionLink;
    }

    public void setShowXEAExecutionLink(boolean showXEAExecutionLink) {
        this.showXEAExecutionLink = showXEAExecutionLink;
    }

    public String getShowXEAExecutionLinkOption() {
        return showXEAExecutionLinkOption;
    }

    public void setShowXEAExecutionLinkOption(String showXEAExecutionLinkOption) {
        this.showXEAExecutionLinkOption = showXEAExecutionLinkOption;
    }

    // Read by the input view after doSave rejects the automated-steps combination.
    public String getValidationField() {
        return validationField;
    }

    public void setValidationField(String validationField) {
        this.validationField = validationField;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }

    public String getFieldInError() {
        return fieldInError;
    }

    public void setFieldInError(String fieldInError) {
        this.fieldInError = fieldInError;
    }

    public boolean isShouldDisplayTestStepCustomFieldPage() {
        return shouldDisplayTestStepCustomFieldPage;
    }

    public void setShouldDisplayTestStepCustomFieldPage(boolean shouldDisplayTestStepCustomFieldPage) {
        this.shouldDisplayTestStepCustomFieldPage = shouldDisplayTestStepCustomFieldPage;
    }

    public String getShouldDisplayTestStepCustomFieldPageOption() {
        return shouldDisplayTestStepCustomFieldPageOption;
    }

    public void setShouldDisplayTestStepCustomFieldPageOption(String shouldDisplayTestStepCustomFieldPageOption) {
        this.shouldDisplayTestStepCustomFieldPageOption = shouldDisplayTestStepCustomFieldPageOption;
    }

    public boolean isDocumentGeneratorEnabled() {
        return documentGeneratorEnabled;
    }

    public void setDocumentGeneratorEnabled(boolean documentGeneratorEnabled) {
        this.documentGeneratorEnabled = documentGeneratorEnabled;
    }

    public Integer getDocGenBulkExportIssuesLimit() {
        return docGenBulkExportIssuesLimit;
    }

    public void setDocGenBulkExportIssuesLimit(Integer docGenBulkExportIssuesLimit) {
        this.docGenBulkExportIssuesLimit = docGenBulkExportIssuesLimit;
    }

    // Write-only like the analytics option; doSave converts it with the "on" comparison and stores
    // it through configService.
    public void setDocumentGeneratorEnabledOption(String documentGeneratorEnabledOption) {
        this.documentGeneratorEnabledOption = documentGeneratorEnabledOption;
    }

    public boolean isShouldDisplayTestRunCustomFieldPage() {
        return shouldDisplayTestRunCustomFieldPage;
    }

    public void setShouldDisplayTestRunCustomFieldPage(boolean shouldDisplayTestRunCustomFieldPage) {
        this.shouldDisplayTestRunCustomFieldPage = shouldDisplayTestRunCustomFieldPage;
    }

    public String getShouldDisplayTestRunCustomFieldPageOption() {
        return shouldDisplayTestRunCustomFieldPageOption;
    }

    public void setShouldDisplayTestRunCustomFieldPageOption(String shouldDisplayTestRunCustomFieldPageOption) {
        this.shouldDisplayTestRunCustomFieldPageOption = shouldDisplayTestRunCustomFieldPageOption;
    }

    // Returns the static maximum reported by CalculatorThreadPool on each call rather than a value
    // loaded into this action.
    public Integer getMaxCalculatorThreadPoolSize() {
        return CalculatorThreadPool.getMaxPoolSize();
    }

    public Integer getCalculatorThreadPoolSize() {
        return calculatorThreadPoolSize;
    }

    public void setCalculatorThreadPoolSize(Integer calculatorThreadPoolSize) {
        this.calculatorThreadPoolSize = calculatorThreadPoolSize;
    }

    public void setAddTestsToTestPlanEnabledOption(String addTestsToTestPlanEnabledOption) {
        this.addTestsToTestPlanEnabledOption = addTestsToTestPlanEnabledOption;
    }

    public String getAddTestsToTestPlanEnabledOption() {
        return addTestsToTestPlanEnabledOption;
    }

    public boolean isAddTestsToTestPlanEnabled() {
        return addTestsToTestPlanEnabled;
    }

    public void setAddTestsToTestPlanEnabled(boolean addTestsToTestPlanEnabled) {
        this.addTestsToTestPlanEnabled = addTestsToTestPlanEnabled;
    }

    // Fetches the Beamer configuration for the Admin_Misc page from the cache service on each
    // call.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Misc);
    }

    // As read in initGeneralContext; a boolean field, so false until a load has run.
    public boolean isXrayEnterpriseValid() {
        return xrayEnterpriseValid;
    }

    public boolean isChatSupportEnabled() {
        return chatSupportEnabled;
    }

    public void setChatSupportEnabled(boolean chatSupportEnabled) {
        this.chatSupportEnabled = chatSupportEnabled;
    }

    public String getChatSupportEnabledOption() {
        return chatSupportEnabledOption;
    }

    public void setChatSupportEnabledOption(String chatSupportEnabledOption) {
        this.chatSupportEnabledOption = chatSupportEnabledOption;
    }

    // Display flag from stored settings; doSave reads xrayNotificationEnabledOption instead.
    public boolean isXrayNotificationEnabled() {
        return xrayNotificationEnabled;
    }

    public void setXrayNotificationEnabled(boolean xrayNotificationEnabled) {
        this.xrayNotificationEnabled = xrayNotificationEnabled;
    }

    public String getXrayNotificationEnabledOption() {
        return xrayNotificationEnabledOption;
    }

    public void setXrayNotificationEnabledOption(String xrayNotificationEnabledOption) {
        this.xrayNotificationEnabledOption = xrayNotificationEnabledOption;
    }

    public boolean isXrayNotificationButtonEnabled() {
        return xrayNotificationButtonEnabled;
    }

    public void setXrayNotificationButtonEnabled(boolean xrayNotificationButtonEnabled) {
        this.xrayNotificationButtonEnabled = xrayNotificationButtonEnabled;
    }

    public String getXrayNotificationButtonEnabledOption() {
        return xrayNotificationButtonEnabledOption;
    }

    public void setXrayNotificationButtonEnabledOption(String xrayNotificationButtonEnabledOption) {
        this.xrayNotificationButtonEnabledOption = xrayNotificationButtonEnabledOption;
    }

    // Declares GLOBAL as this action's configuration scope for the base class.
    @Override
    public ActiveContext.ConfigurationScope getCurrentContext() {
        return ActiveContext.ConfigurationScope.GLOBAL;
    }

    // Same alias as the XrayGeneralConfiguration.jspa path that doSave redirects to after a
    // successful save.
    @Override
    public String getActionAlias() {
        return "XrayGeneralConfiguration";
    }
}
