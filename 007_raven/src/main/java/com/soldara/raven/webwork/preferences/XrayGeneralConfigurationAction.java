/*
 * Backs the Jira administration page for this plugin's general settings. It loads stored settings
 * into fields for display and writes submitted form values back. doDefault, and doExecute through
 * it, call initGeneralContext to copy each setting from ravenConfig, configService and several
 * Jira managers into fields that the view reads through getters. doSave, which needs an XSRF
 * token, reads the values the framework binds through the setters. It counts an option as enabled
 * only when it equals "on" ignoring case, checks the three defect strategy names against their
 * enums, and then persists everything in a fixed order. It returns ERROR or INPUT on the first
 * failed check, or redirects back to the page with saveSuccess=true once all settings are written.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.ComponentSource;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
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

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows GET, POST and DELETE for the whole action. Only doSave also carries the XSRF annotation,
 * so the loading paths (doDefault, doExecute) can run without a token.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayGeneralConfigurationAction extends JiraWebActionSupport {
    // Used only by doSave's catch block, to record the exception with its stack trace.
    private static final Logger LOG = LoggerFactory.getLogger(XrayGeneralConfigurationAction.class);

    // Each prefix field both carries the stored value for display and receives the submitted
    // value. doSave writes the prefixes back only when the stored showCucumberExportPrefixes
    // setting is on.
    private String cucumberTestPrefix;
    private String cucumberTestSetPrefix;
    private String cucumberTestPlanPrefix;
    private String cucumberRequirementPrefix;
    private String cucumberPreConditionPrefix;
    // Loaded for display. doSave asks ravenConfig for this flag directly and does not read this
    // field, and no code in this class changes the stored setting.
    private boolean showCucumberExportPrefixes;

    // Stored state shown on the page. The paired Option string below carries the submitted value.
    private boolean displayPreConditionBeforeTestDetailsEnabled;
    // Stays null unless the form binds a value. doSave treats null the same as an unchecked box,
    // so the setting is saved as off.
    private String displayPreConditionBeforeTestDetailsOption;

    private boolean displayManualTestStepsTableLimitHeightEnabled;
    private String displayManualTestStepsTableLimitHeightOption;

    private boolean deleteTestDefinitionEnabled;
    private String deleteTestDefinitionOption;

    private boolean shouldDisplayTestStepCustomFieldPage;
    private String shouldDisplayTestStepCustomFieldPageOption;

    private boolean shouldDisplayTestRunCustomFieldPage;
    private String shouldDisplayTestRunCustomFieldPageOption;

    private boolean linkDefectsWithTestExecution;
    private String linkDefectsWithTestExecutionOption;

    private boolean linkDefectsWithTest;
    private String linkDefectsWithTestOption;

    private boolean linkDefectsWithRequirement;
    private String linkDefectsWithRequirementOption;

    private boolean restrictAutomatedTestRunStatus;
    private String restrictAutomatedTestRunStatusOption;

    // Unlike the boolean settings, a single String both shows the stored strategy and receives the
    // submitted one. doSave requires it to be non-empty and to match a DefectEnvironmentStrategy
    // constant once it is upper-cased.
    private String defectEnvironmentDefaultValueStrategy;

    private boolean defectDescriptionDefaultValue;
    private String defectDescriptionDefaultValueOption;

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

    private boolean timeTrackingEnabled;
    private String timeTrackingEnabledOption;
    private boolean canSetTimeTrackingValue;
    private String canSetTimeTrackingValueOption;

    private boolean shouldLogTestExecutionStatusActivity;
    private String shouldLogTestExecutionStatusActivityOption;

    private boolean restrictTestExecutionToAssignee;
    private String restrictTestExecutionToAssigneeOption;

    /*column layout*/
    private ColumnLayout defaultTestExecTestColumnLayout;
    private ColumnLayout defaultTestTestExecColumnLayout;
    private ColumnLayout defaultTestSetTestColumnLayout;
    private String defaultTestExecTestColumnIds;
    private String defaultTestTestExecColumnIds;
    private String defaultTestSetTestColumnIds;
    private ColumnLayout defaultTestPlanTestColumnLayout;
    private String defaultTestPlanTestColumnIds;

    // Submitted ids arrive as a single string and are handed to configService without being
    // parsed. The list on the next line holds the ids of the stored statuses for display.
    private String disallowedExecutionStatusIds;
    // Ids taken from IssueConstant.getId on the stored disallowed execution statuses.
    private List<String> disallowedExecutionStatuses;
    // All Jira statuses, copied into a new list so the field does not hold the collection that
    // StatusManager returned.
    private List<Status> statuses;

    // Same split as the status ids above: this field is the submitted string, and the list on the
    // next line holds the stored test-status ids.
    private String disallowedExecutionTestStatusIds;
    private List<String> disallowedExecutionTestStatuses;

    // restrict access to test repository
    private List<ProjectRoleBean> roles;
    private List<Long> allowedRepositoryRoles;
    private String allowedRepositoryRoleIds;

    // Names of the stored groups. The string on the next line is the submitted value that doSave
    // passes on.
    private List<String> allowedProjectIssuesGroups;
    private String allowedProjectIssueTypesGroupNames;

    /*cucumber*/
    private String cucumberExportLanguage;
    private String cucumberExportFeatureName;
    private boolean cucumberExportWithUnderscoresEnabled;
    private String cucumberExportWithUnderscoresEnabledOption;

    private boolean cucumberExportConsideringRequirementsEnabled;
    private String cucumberExportConsideringRequirementsOption;

    // Both strategy strings are shown and submitted through the same field. doSave resolves them
    // against DefectLabelStrategy and ComponentSource.
    private String defectLabelDefaultValueStrategy;
    private String defectComponentDefaultValueStrategy;

    // Workflow status values are saved exactly as submitted, with no lookup against the statuses
    // list.
    private String workflowInProgressStatus;
    private String workflowResolvedStatus;

    // The chosen resolution is saved as submitted. The list on the next line, from
    // ResolutionManager, is for display.
    private String resolutionOption;
    private List<Resolution> resolutions;

    private boolean testRepositoryEnabled;
    private String testRepositoryEnabledOption;

    private boolean showXEAExecutionLink;
    private String showXEAExecutionLinkOption;

    private boolean ravenAnalyticsEnabled;
    private String ravenAnalyticsEnabledOption;

    private boolean automatedStepsLibraryEnabled;
    private String automatedStepsLibraryOption;

   /*notifications*/
    private List<TestRunStatus> finalTestRunStatuses;
    private List<String> allowedProjectNotificationGroups;
    private String allowedProjectNotificationGroupNames;

    // Submitted string passed to configService as is. The next field holds the stored status ids
    // as Integers.
    private String notifyWithTestStatusIds;
    private List<Integer> notifyWithTestStatuses;

    private Integer maxCalculatorThreadPoolSize;
    // Boxed, so it stays null when no value is bound. Loaded from and saved to configService, not
    // ravenConfig.
    private Integer calculatorThreadPoolSize;

    // These numeric limits are loaded from ravenConfig and sent back through matching setters by
    // doSave, as bound.
    private Integer maxResultsByRequestValue;
    private Integer maxBulkByRequestValue;
    private Integer maxRequirementsByReportValue;
    private Integer maxTestsAddedToRequirementValue;
    private Integer testEvolutionTestsLimit;
    private Integer testEvolutionTestExecsLimit;
    private Integer testRunsListLimit;
    private Integer maxTestsByTestPlan;
    private Integer maxParameterValueSize;

    private boolean linkClonedTestToTestSetDefaultValue;
    private String linkClonedTestToTestSetDefaultValueOption;

    private boolean linkClonedTestToTestPlanDefaultValue;
    private String linkClonedTestToTestPlanDefaultValueOption;

    // There are two stores, and the same setting can cross them. The test repository, analytics,
    // automated steps library, document generator and time tracking flags are read through
    // ravenConfig but written through configService. A change to either side must keep both in
    // step.
    private final RavenConfiguration ravenConfig;
    private final RavenConfigurationService configService;
    // Each layout manager serves one default column layout. testColumnLayoutManager is the
    // TestPlanTestColumnLayoutManager.
    private final TestRunColumnLayoutManager testRunColumnLayoutManager;
    private final TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager;
    private final TestSetTestColumnLayoutManager testSetTestColumnLayoutManager;
    private final TestPlanTestColumnLayoutManager testColumnLayoutManager;
    private final StatusManager statusManager;
    private final ResolutionManager resolutionManager;
    private final ProjectRoleManager projectRoleManager;
    // Supplies the final test run statuses shown on the page.
    private final TestStatusManager testRunStatusManager;
    // Receives one analytics event at the start of every doSave call.
    private final XrayEventPublisherService publisherService;
    // Queried on every getBeamerConfiguration call. Nothing from it is kept in a field.
    private final BeamerCacheService beamerCacheService;
    // Consulted once per load, and its answer is cached in xrayEnterpriseValid.
    private final EnterpriseService enterpriseService;

    // The stored flag, for display. Only the Option string on the next line decides what doSave
    // writes, and it also feeds the automated steps library check.
    private boolean validateCucumberScenariosEnabled;
    private String validateCucumberScenariosEnabledOption;
    // These three start as null and are set only on doSave's INPUT path. They carry the form
    // element name, the message and the field title.
    private String validationField = null;
    private String validationMessage = null;
    private String fieldInError = null;
    // Three states. It stays null until a save changes it, becomes false when a defect strategy
    // check fails, and becomes true after every setting is written.
    private Boolean success = null;
    // Translates every error and validation text that doSave produces.
    private final I18nHelper i18n;
    private final GherkinLanguageManager gherkinLanguageManager;

    private boolean documentGeneratorEnabled;
    private String documentGeneratorEnabledOption;
    private Integer docGenBulkExportIssuesLimit;

    private boolean addTestsToTestPlanEnabled;
    private String addTestsToTestPlanEnabledOption;

    private boolean xrayEnterpriseValid;

    private boolean chatSupportEnabled;
    private String chatSupportEnabledOption;

    private boolean xrayNotificationEnabled;
    private String xrayNotificationEnabledOption;
    private boolean xrayNotificationButtonEnabled;
    private String xrayNotificationButtonEnabledOption;

    // Stores each collaborator and does nothing else. No setting is read until doDefault or doSave
    // runs.
    public XrayGeneralConfigurationAction(RavenConfiguration ravenConfig,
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
                                          TestStatusManager testRunStatusManager,
                                          XrayEventPublisherService publisherService,
                                          BeamerCacheService beamerCacheService,
                                          EnterpriseService enterpriseService) {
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
        this.testRunStatusManager = testRunStatusManager;
        this.publisherService = publisherService;
        this.beamerCacheService = beamerCacheService;
        this.enterpriseService = enterpriseService;
    }

    // Loads the stored settings into the fields and returns "success" so the view can render them.
    // Submitted values are not consulted.
    @RuntimeMethodFlag
    @Override
    public String doDefault() {
        initGeneralContext();

        return "success";
    }

    // Copies each displayed setting and option list from the stores into fields. It runs before
    // rendering and again on doSave's INPUT path. On that second run it overwrites fields that
    // double as inputs, such as the cucumber prefixes, strategies and limits. As a result, the
    // redisplayed form shows what is stored rather than what was typed. Settings that doSave wrote
    // before the check therefore show their new values.
    private void initGeneralContext(){
        // Read from configService, the same store doSave writes it to.
        calculatorThreadPoolSize = configService.getCalculatorThreadPoolSize();

        displayPreConditionBeforeTestDetailsEnabled = ravenConfig.isDisplayPreConditionBeforeTestDetailsEnabled();

        displayManualTestStepsTableLimitHeightEnabled = ravenConfig.isDisplayManualTestStepsTableLimitHeightEnabled();

        deleteTestDefinitionEnabled = ravenConfig.isDeleteTestDefinitionEnabled();

        shouldDisplayTestStepCustomFieldPage = configService.shouldDisplayTestStepCustomFieldPage();
        shouldDisplayTestRunCustomFieldPage = configService.shouldDisplayTestRunCustomFieldPage();

        restrictAutomatedTestRunStatus = ravenConfig.isRestrictAutomatedTestRunStatus();

        canSetFinalTestRunStatus = ravenConfig.canSetFinalTestRunStatus();

        canExecuteTestRunInline = ravenConfig.canExecuteTestRunInline();

        canEditTestRunDates = ravenConfig.canEditTestRunDates();

        shouldLogTestExecutionStatusActivity = ravenConfig.shouldLogTestExecutionStatusActivity();

        shouldFailAllSteps = ravenConfig.shouldFailAllSteps();

        linkDefectsWithTestExecution = ravenConfig.isLinkDefectsWithTestExecution();
        linkDefectsWithTest = ravenConfig.isLinkDefectsWithTest();
        linkDefectsWithRequirement = ravenConfig.isLinkDefectsWithRequirement();

        defectDescriptionDefaultValue = ravenConfig.isDefectDescriptionDefaultValue();
        defectEnvironmentDefaultValueStrategy = ravenConfig.getDefectEnvironmentDefaultValueStrategy();
        defectAffectedVersionStrategyValue = ravenConfig.isDefectAffectedVersionStrategy();

        showCucumberExportPrefixes = ravenConfig.isShowCucumberExportPrefixes();

        cucumberTestPrefix = ravenConfig.getCucumberTestPrefix();
        cucumberTestSetPrefix = ravenConfig.getCucumberTestSetPrefix();
        cucumberTestPlanPrefix = ravenConfig.getCucumberTestPlanPrefix();
        cucumberRequirementPrefix = ravenConfig.getCucumberRequirementPrefix();
        cucumberPreConditionPrefix = ravenConfig.getCucumberPreConditionPrefix();
        /*column layout ini*/
        defaultTestExecTestColumnLayout = testRunColumnLayoutManager.getDefaultColumnLayout();
        defaultTestTestExecColumnLayout = testRunTestExecColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestPlanTestColumnLayout = testColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestSetTestColumnLayout = testSetTestColumnLayoutManager.getDefaultColumnLayout(null);

        // Lists.newArrayList builds a fresh mutable list from whatever collection getStatuses
        // returns.
        statuses = Lists.newArrayList(statusManager.getStatuses());

        // Each role becomes a ProjectRoleBean, the same type configService returns for the allowed
        // roles. Both lists therefore expose ids through ProjectRoleBean.getId.
        roles = projectRoleManager.getProjectRoles().stream()
                .map(ProjectRoleBean::new)
                .collect(Collectors.toList());

        // Reduces the stored statuses to their ids. For example, stored statuses with ids "3" and
        // "10" become ["3", "10"]. The result is copied again into a new ArrayList.
        disallowedExecutionStatuses = Lists.newArrayList(configService.getDisallowedExecutionStatuses()
                                                                 .stream()
                                                                 .map(IssueConstant::getId)
                                                                 .collect(Collectors.toList()));

        // Test statuses are IssueConstants too, so the same getId mapping applies, without the
        // extra copy.
        disallowedExecutionTestStatuses = configService.getDisallowedExecutionTestStatuses().stream()
                .map(IssueConstant::getId)
                .collect(Collectors.toList());

        // Allowed repository roles become Long ids in configService's order.
        allowedRepositoryRoles = configService.getAllowedRepositoryRoles().stream()
                .map(ProjectRoleBean::getId)
                .collect(Collectors.toList());

        // Groups are kept only by name. The page does not see group objects.
        allowedProjectIssuesGroups = configService.getAllowedProjectIssueTypesGroups().stream()
                .map(Group::getName)
                .collect(Collectors.toList());

        /*ini of cucumber stuff*/
        cucumberExportLanguage = ravenConfig.getCucumberExportLanguage();
        cucumberExportFeatureName = ravenConfig.getCucumberExportFeatureName();
        cucumberExportWithUnderscoresEnabled = ravenConfig.isCucumberExportWithUnderscoresEnabled();

        cucumberExportConsideringRequirementsEnabled = ravenConfig.isCucumberExportConsideringRequirementsEnabled();

        testRepositoryEnabled = ravenConfig.isTestRepositoryEnabled();
        showXEAExecutionLink = ravenConfig.isShowXEAExecutionLink();
        ravenAnalyticsEnabled = ravenConfig.isRavenAnalyticsEnabled();

        automatedStepsLibraryEnabled = ravenConfig.isAutomatedStepsLibraryEnabled();

        defectLabelDefaultValueStrategy = ravenConfig.getDefectLabelDefaultValueStrategy();
        defectComponentDefaultValueStrategy = ravenConfig.getDefectComponentDefaultValueStrategy();
        workflowInProgressStatus = ravenConfig.getWorkflowInProgressStatus();
        workflowResolvedStatus = ravenConfig.getWorkflowResolvedStatus();
        // Resolutions are kept as returned by ResolutionManager, without copying.
        resolutions = resolutionManager.getResolutions();

        resolutionOption = ravenConfig.getResolutionOption();
        maxResultsByRequestValue = ravenConfig.getMaxResultsByRequest();
        maxRequirementsByReportValue = ravenConfig.getMaxRequirementsByReport();
        maxTestsAddedToRequirementValue = ravenConfig.getMaxTestsAddedToRequirement();
        testEvolutionTestsLimit = ravenConfig.getTestEvolutionTestsLimit();
        testEvolutionTestExecsLimit = ravenConfig.getTestEvolutionTestExecsLimit();
        testRunsListLimit = ravenConfig.getTestRunsListLimit();
        maxTestsByTestPlan = ravenConfig.getMaxTestsByTestPlan();
        maxBulkByRequestValue = ravenConfig.getMaxBulkByRequest();
        maxParameterValueSize = ravenConfig.getMaxParameterValueSize();

        // Notification groups are reduced to names, as the issue type groups are.
        allowedProjectNotificationGroups = configService.getAllowedProjectNotificationGroups().stream()
                .map(Group::getName)
                .collect(Collectors.toList());
        finalTestRunStatuses = testRunStatusManager.getFinalStatuses();
        // Stored notify-with statuses are reduced to their ids, collected as Integers to match the
        // field type.
        notifyWithTestStatuses = configService.getNotifyWithTestStatuses().stream()
                .map(TestRunStatus::getId)
                .collect(Collectors.toList());

        restrictTestExecutionToAssignee = ravenConfig.isRestrictTestExecutionToAssignee();
        validateCucumberScenariosEnabled = ravenConfig.isValidateCucumberScenariosEnabled();

        documentGeneratorEnabled = ravenConfig.isDocumentGeneratorEnabled();
        docGenBulkExportIssuesLimit = ravenConfig.getDocGenBulkExportIssuesLimit();

        linkClonedTestToTestSetDefaultValue = ravenConfig.isLinkClonedTestToTestSetDefaultValue();
        linkClonedTestToTestPlanDefaultValue = ravenConfig.isLinkClonedTestToTestPlanDefaultValue();

        addTestsToTestPlanEnabled = ravenConfig.isAddTestsToTestPlanEnabled();
        // The enterprise check runs on every load, so the page reflects the current answer rather
        // than one taken at construction.
        xrayEnterpriseValid = enterpriseService.isXrayEnterprise();

        timeTrackingEnabled = ravenConfig.isTimeTrackingEnabled();
        canSetTimeTrackingValue = ravenConfig.canSetTimeTrackingValue();

        chatSupportEnabled = ravenConfig.isChatSupportEnabled();
        xrayNotificationEnabled = ravenConfig.isXrayNotificationEnabled();
        xrayNotificationButtonEnabled = ravenConfig.isXrayNotificationButtonEnabled();
    }

    // Persists the submitted settings one setter call at a time and stops at the first failed
    // check. It returns ERROR for a missing or unknown defect strategy or for any escaped
    // exception, and INPUT for the automated steps conflict. Otherwise it returns a redirect.
    // Nothing here reverts setter calls already made before an early return.
    @RequiresXsrfCheck
    public String doSave() {
        try {
            // Published before any check, so an event is recorded for every save attempt,
            // including ones that end in ERROR or INPUT.
            publisherService.publish(AnalyticsEventType.CONFIGURATION_MISCELLANEOUS_SAVED);

            // Written first. It remains stored even if a later check fails.
            configService.setCalculatorThreadPoolSize(calculatorThreadPoolSize);

            // Each option counts as on only if it equals "on" ignoring case. An unchecked HTML
            // checkbox sends nothing, so the field stays null, and "on".equalsIgnoreCase(null) is
            // false, which saves the setting as off. For example, "ON" enables and "true"
            // disables.
            ravenConfig.setDisplayPreConditionBeforeTestDetailsEnabled("on".equalsIgnoreCase(displayPreConditionBeforeTestDetailsOption));
            ravenConfig.setDisplayManualTestStepsTableLimitHeightEnabled("on".equalsIgnoreCase(displayManualTestStepsTableLimitHeightOption));
            ravenConfig.setDeleteTestDefinitionEnabled("on".equalsIgnoreCase(deleteTestDefinitionOption));
            configService.setShouldDisplayTestStepCustomFieldPage("on".equalsIgnoreCase(shouldDisplayTestStepCustomFieldPageOption));
            configService.setShouldDisplayTestRunCustomFieldPage("on".equalsIgnoreCase(shouldDisplayTestRunCustomFieldPageOption));
            ravenConfig.setRestrictAutomatedTestRunStatus("on".equalsIgnoreCase(restrictAutomatedTestRunStatusOption));
            ravenConfig.setCanSetFinalTestRunStatus("on".equalsIgnoreCase(canSetFinalTestRunStatusOption));
            ravenConfig.setCanExecuteTestRunInline("on".equalsIgnoreCase(canExecuteTestRunInlineOption));
            ravenConfig.setCanEditTestRunDates("on".equalsIgnoreCase(canEditTestRunDatesOption));

            ravenConfig.setShouldLogTestExecutionStatusActivity("on".equalsIgnoreCase(shouldLogTestExecutionStatusActivityOption));
            ravenConfig.setShouldFailAllSteps("on".equalsIgnoreCase(shouldFailAllStepsOption));
            ravenConfig.setLinkDefectsWithTestExecution("on".equalsIgnoreCase(linkDefectsWithTestExecutionOption));
            ravenConfig.setLinkDefectsWithTest("on".equalsIgnoreCase(linkDefectsWithTestOption));
            ravenConfig.setLinkDefectsWithRequirement("on".equalsIgnoreCase(linkDefectsWithRequirementOption));
            ravenConfig.setDefectDescriptionDefaultValue("on".equalsIgnoreCase(defectDescriptionDefaultValueOption));
            // Boxed with Boolean.valueOf, but it uses the same "on" test as the other options.
            ravenConfig.setDefectAffectedVersionStrategy(Boolean.valueOf("on".equalsIgnoreCase(defectAffectedVersionStrategyOption)));
            ravenConfig.setRestrictTestExecutionToAssignee("on".equalsIgnoreCase(restrictTestExecutionToAssigneeOption));

            //defect configuration items

            if(defectEnvironmentDefaultValueStrategy == null || defectEnvironmentDefaultValueStrategy.isEmpty()){
                //need to set a valid environment strategy
                addErrorMessage(i18n.getText("raven-admin-config.general.defect-default-values.environment.required"));
                // Reached for a null or empty environment strategy. The checkbox settings above
                // are already written, while the label and component strategies below are left
                // untouched.
                success = false;
                return ERROR;
            }else{
                // The submitted name is upper-cased before the enum lookup, so "abc" and "Abc"
                // both look up constant ABC. A name with no matching constant makes valueOf throw
                // IllegalArgumentException, which the catch turns into an error message.
                try{
                    DefectEnvironmentStrategy environmentStrategy =  DefectEnvironmentStrategy.valueOf(defectEnvironmentDefaultValueStrategy.toUpperCase());
                    ravenConfig.setDefectEnvironmentStrategy(environmentStrategy);
                }catch (IllegalArgumentException e){
                    // An unknown environment name stops the save here, the same as a missing one.
                    addErrorMessage(i18n.getText("general-action-config.error.invalid-defect-environment-strategy"));
                    success = false;
                    return ERROR;
                }
            }
            // The label strategy follows the same missing-or-unknown rule. It is checked only
            // after the environment strategy has been stored.
            if(defectLabelDefaultValueStrategy == null || defectLabelDefaultValueStrategy.isEmpty()){
                //need to set a valid label strategy
                addErrorMessage(i18n.getText("raven-admin-config.general.defect-default-values.label.required"));
                success = false;
                return ERROR;
            }else{
                try{
                    // Upper-cased lookup against DefectLabelStrategy. An unmatched name falls to
                    // the catch below.
                    DefectLabelStrategy labelStrategy =  DefectLabelStrategy.valueOf(defectLabelDefaultValueStrategy.toUpperCase());
                    ravenConfig.setDefectLabelStrategy(labelStrategy);
                }catch (IllegalArgumentException e){
                    addErrorMessage(i18n.getText("general-action-config.error.invalid-defect-label-strategy"));
                    success = false;
                    return ERROR;
                }
            }

            // Checked last of the three strategies, so reaching it means the environment and label
            // strategies are already saved.
            if(defectComponentDefaultValueStrategy == null || defectComponentDefaultValueStrategy.isEmpty()){
                //need to set a valid component strategy
                addErrorMessage(i18n.getText("raven-admin-config.general.defect-default-values.component.required"));
                success = false;
                return ERROR;
            }else{
                // Component names resolve against ComponentSource rather than a Defect*Strategy
                // enum, but the same upper-case lookup and exception handling apply.
                try{
                    //this handles validation of the defectComponent strategy
                    ComponentSource componentStrategy =  ComponentSource.valueOf(defectComponentDefaultValueStrategy.toUpperCase());
                    ravenConfig.setDefectComponentStrategy(componentStrategy);
                }catch (IllegalArgumentException e){
                    addErrorMessage(i18n.getText("general-action-config.error.invalid-defect-component-strategy"));
                    success = false;
                    return ERROR;
                }
            }

            // Both sides of this test use the submitted options, not the stored settings. For
            // example, the library "on" with validation left null returns INPUT, while both "on"
            // passes on to the remaining saves.
            if("on".equalsIgnoreCase(automatedStepsLibraryOption) &&
                    !"on".equalsIgnoreCase(validateCucumberScenariosEnabledOption)){
                // we cannot enable automated steps library without enabling cucumber scenario validation
                validationField = "automatedStepsLibraryEnabledCondition";
                // The translated message and field title are exposed by getters along with
                // validationField for the redisplayed form.
                validationMessage = i18n.getText("raven-admin-config.general.enable-automated-steps-library.error.validate");
                fieldInError = i18n.getText("raven-admin-config.integrity-checker.automated-steps.label.title");

                //init the general context again
                initGeneralContext();

                // Unlike the strategy failures, this path leaves success unchanged. The checkbox
                // settings and all three defect strategies are already stored by this point.
                return INPUT;
            }
            // The id lists go to configService as the raw submitted strings, with no parsing here.
            configService.setDisallowedExecutionStatusIds(disallowedExecutionStatusIds);
            configService.setDisallowedExecutionTestStatusIds(disallowedExecutionTestStatusIds);
            configService.setAllowedRepositoryRoleIds(allowedRepositoryRoleIds);
            configService.setAllowedProjectIssueTypesGroupNames(allowedProjectIssueTypesGroupNames);

            // Depends on the stored setting, not on anything submitted. When prefixes are hidden,
            // any submitted prefixes are dropped.
            if (ravenConfig.isShowCucumberExportPrefixes()) {
                ravenConfig.setCucumberTestPrefix(cucumberTestPrefix);
                ravenConfig.setCucumberTestSetPrefix(cucumberTestSetPrefix);
                ravenConfig.setCucumberTestPlanPrefix(cucumberTestPlanPrefix);
                ravenConfig.setCucumberRequirementPrefix(cucumberRequirementPrefix);
                ravenConfig.setCucumberPreConditionPrefix(cucumberPreConditionPrefix);
            }

            // The language and feature name are written as bound, including null when the form
            // leaves them out.
            ravenConfig.setCucumberExportLanguage(cucumberExportLanguage);
            ravenConfig.setCucumberExportFeatureName(cucumberExportFeatureName);
            ravenConfig.setCucumberExportWithUnderscoresEnabled("on".equalsIgnoreCase(cucumberExportWithUnderscoresEnabledOption));

            ravenConfig.setCucumberExportConsideringRequirementsEnabled("on".equalsIgnoreCase(cucumberExportConsideringRequirementsOption));

            // Stored through configService, although initGeneralContext reads this flag through
            // ravenConfig.
            configService.setTestRepositoryEnabled("on".equalsIgnoreCase(testRepositoryEnabledOption));

            ravenConfig.setShowXEAExecutionLink("on".equalsIgnoreCase(showXEAExecutionLinkOption));
            // Analytics follows the same split: it is read through ravenConfig and saved through
            // configService.
            configService.setRavenAnalyticsEnabled("on".equalsIgnoreCase(ravenAnalyticsEnabledOption));


            // Both workflow statuses are stored verbatim, with no check against Jira's statuses.
            ravenConfig.setWorkflowInProgressStatus(workflowInProgressStatus);
            ravenConfig.setWorkflowResolvedStatus(workflowResolvedStatus);
            //cloned test link configs
            ravenConfig.setLinkClonedTestToTestSetDefaultValue("on".equalsIgnoreCase(linkClonedTestToTestSetDefaultValueOption));
            ravenConfig.setLinkClonedTestToTestPlanDefaultValue("on".equalsIgnoreCase(linkClonedTestToTestPlanDefaultValueOption));
            // Each limit is passed as its bound Integer. A limit that is not bound is passed as
            // null.
            ravenConfig.setMaxResultsByRequest(maxResultsByRequestValue);
            ravenConfig.setMaxRequirementsByReport(maxRequirementsByReportValue);
            ravenConfig.setMaxTestsAddedToRequirement(maxTestsAddedToRequirementValue);
            ravenConfig.setTestEvolutionTestsLimit(testEvolutionTestsLimit);
            ravenConfig.setTestEvolutionTestExecsLimit(testEvolutionTestExecsLimit);
            ravenConfig.setTestRunsListLimit(testRunsListLimit);

            ravenConfig.setMaxTestsByTestPlan(maxTestsByTestPlan);

            ravenConfig.setMaxBulkByRequest(maxBulkByRequestValue);
            ravenConfig.setMaxParameterValueSize(maxParameterValueSize);

            // Reaching this line with the library on means the guard above found validation on as
            // well.
            configService.setAutomatedStepsLibraryEnabled("on".equalsIgnoreCase(automatedStepsLibraryOption));

            ravenConfig.setResolutionOption(resolutionOption);

            // The notification group names and the status ids reach configService as submitted
            // strings.
            configService.setAllowedProjectNotificationGroupNames(allowedProjectNotificationGroupNames);
            configService.setNotifyWithTestStatusIds(notifyWithTestStatusIds);
            ravenConfig.setValidateCucumberScenariosEnabled("on".equalsIgnoreCase(validateCucumberScenariosEnabledOption));

            // The document generator flag goes through configService, while its export limit goes
            // through ravenConfig.
            configService.setDocumentGeneratorEnabled("on".equalsIgnoreCase(documentGeneratorEnabledOption));
            ravenConfig.setDocGenBulkExportIssuesLimit(docGenBulkExportIssuesLimit);

            ravenConfig.setAddTestsToTestPlanEnabled("on".equalsIgnoreCase(addTestsToTestPlanEnabledOption));

            // Time tracking itself is saved through configService. Whether its value can be set is
            // saved through ravenConfig.
            configService.setTimeTrackingEnabled("on".equalsIgnoreCase(timeTrackingEnabledOption));
            ravenConfig.setCanSetTimeTrackingValue("on".equalsIgnoreCase(canSetTimeTrackingValueOption));

            ravenConfig.setChatSupportEnabled("on".equalsIgnoreCase(chatSupportEnabledOption));
            ravenConfig.setXrayNotificationEnabled("on".equalsIgnoreCase(xrayNotificationEnabledOption));
            ravenConfig.setXrayNotificationButtonEnabled("on".equalsIgnoreCase(xrayNotificationButtonEnabledOption));

            // Set only after every setter above has returned. An exception thrown earlier leaves
            // it unchanged.
            success = true;

        } catch (Exception e) {
            // Any exception from the steps above is logged with its stack trace, including one
            // from the analytics publish or from a setter. It is then shown as a translated
            // message that carries e.getMessage().
            LOG.error("Error saving general settings", e);
            addErrorMessage(i18n.getText("general-action-config.error.saving-general-settings", e.getMessage()));
            return ERROR;
        }
        // Returning a redirect rather than rendering means a browser reload of the result page
        // issues a GET and does not resubmit the form.
        return getRedirect("/secure/admin/views/XrayGeneralConfiguration.jspa?saveSuccess=true");
    }

    // Delegates to doDefault, so the plain execute path only loads and displays settings and never
    // saves.
    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception {
        return doDefault();
    }
    // Boxed to carry its three states. It is null on the INPUT and exception paths of a fresh
    // action.
    public Boolean getSuccess() {
        return success;
    }

    public String getCucumberTestPrefix() {
        return cucumberTestPrefix;
    }

    // The prefix setters receive submitted text. The values are persisted only while the stored
    // prefix display setting is on.
    public void setCucumberTestPrefix(final String cucumberTestPrefix) {
        this.cucumberTestPrefix = cucumberTestPrefix;
    }

    public String getCucumberTestSetPrefix() {
        return cucumberTestSetPrefix;
    }

    public void setCucumberTestSetPrefix(final String cucumberTestSetPrefix) {
        this.cucumberTestSetPrefix = cucumberTestSetPrefix;
    }

    public String getCucumberTestPlanPrefix() {
        return cucumberTestPlanPrefix;
    }

    public void setCucumberTestPlanPrefix(final String cucumberTestPlanPrefix) {
        this.cucumberTestPlanPrefix = cucumberTestPlanPrefix;
    }

    public String getCucumberRequirementPrefix() {
        return cucumberRequirementPrefix;
    }

    public void setCucumberRequirementPrefix(final String cucumberRequirementPrefix) {
        this.cucumberRequirementPrefix = cucumberRequirementPrefix;
    }

    public String getCucumberPreConditionPrefix() {
        return cucumberPreConditionPrefix;
    }

    public void setCucumberPreConditionPrefix(final String cucumberPreConditionPrefix) {
        this.cucumberPreConditionPrefix = cucumberPreConditionPrefix;
    }

    // Reflects the stored flag loaded by initGeneralContext. No setter binds it from the form.
    public boolean isShowCucumberExportPrefixes() {
        return showCucumberExportPrefixes;
    }

    public String getRestrictAutomatedTestRunStatusOption() {
        return restrictAutomatedTestRunStatusOption;
    }

    // doSave's "on" test on this value goes to ravenConfig.setRestrictAutomatedTestRunStatus.
    public void setRestrictAutomatedTestRunStatusOption(final String restrictAutomatedTestRunStatusOption) {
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

    // doSave forwards the "on" result of this value to ravenConfig.setCanSetFinalTestRunStatus.
    public void setCanSetFinalTestRunStatusOption(final String canSetFinalTestRunStatusOption) {
        this.canSetFinalTestRunStatusOption = canSetFinalTestRunStatusOption;
    }

    public boolean isCanExecuteTestRunInline() {
        return canExecuteTestRunInline;
    }

    public String getCanExecuteTestRunInlineOption() {
        return canExecuteTestRunInlineOption;
    }

    // The value reaches ravenConfig.setCanExecuteTestRunInline after the "on" comparison.
    public void setCanExecuteTestRunInlineOption(final String canExecuteTestRunInlineOption) {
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

    // The three defect-link options map one-to-one onto ravenConfig's setLinkDefectsWith* setters.
    public void setLinkDefectsWithTestExecutionOption(final String linkDefectsWithTestExecutionOption) {
        this.linkDefectsWithTestExecutionOption = linkDefectsWithTestExecutionOption;
    }

    public void setLinkDefectsWithTestOption(final String linkDefectsWithTestOption) {
        this.linkDefectsWithTestOption = linkDefectsWithTestOption;
    }

    public boolean isLinkDefectsWithRequirement() {
        return linkDefectsWithRequirement;
    }

    public String getLinkDefectsWithRequirementOption() {
        return linkDefectsWithRequirementOption;
    }

    public void setLinkDefectsWithRequirementOption(final String linkDefectsWithRequirementOption) {
        this.linkDefectsWithRequirementOption = linkDefectsWithRequirementOption;
    }

    // The same field serves the loaded strategy and the submitted one. The view reads what the
    // form may then send back.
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

    public String getDefectDescriptionDefaultValueOption() {
        return defectDescriptionDefaultValueOption;
    }

    // Returns the value bound by setDefectAffectedVersionStrategyOption. doSave reads that value
    // for the affected version strategy.
    public String getAffectedVersionDefaultValueOption() {
        return defectAffectedVersionStrategyOption;
    }

    public void setDefectDescriptionDefaultValueOption(final String defectDescriptionDefaultValueOption) {
        this.defectDescriptionDefaultValueOption = defectDescriptionDefaultValueOption;
    }

    public void setDefectAffectedVersionStrategyOption(final String defectAffectedVersionStrategyOption) {
        this.defectAffectedVersionStrategyOption = defectAffectedVersionStrategyOption;
    }

    public boolean isShouldFailAllSteps() {
        return shouldFailAllSteps;
    }

    public String getShouldFailAllStepsOption() {
        return shouldFailAllStepsOption;
    }

    // doSave turns this option into the flag passed to ravenConfig.setShouldFailAllSteps.
    public void setShouldFailAllStepsOption(final String shouldFailAllStepsOption) {
        this.shouldFailAllStepsOption = shouldFailAllStepsOption;
    }

    // Layout getters return what the managers provided on the last initGeneralContext run, and
    // null before any load.
    public ColumnLayout getDefaultTestExecTestColumnLayout() {
        return defaultTestExecTestColumnLayout;
    }

    public String getDefaultTestExecTestColumnIds() {
        return defaultTestExecTestColumnIds;
    }

    public void setDefaultTestExecTestColumnIds(final String defaultTestExecTestColumnIds) {
        this.defaultTestExecTestColumnIds = defaultTestExecTestColumnIds;
    }

    public ColumnLayout getDefaultTestTestExecColumnLayout() {
        return defaultTestTestExecColumnLayout;
    }

    public String getDefaultTestTestExecColumnIds() {
        return defaultTestTestExecColumnIds;
    }

    public void setDefaultTestTestExecColumnIds(final String defaultTestTestExecColumnIds) {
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

    public void setDefaultTestSetTestColumnIds(final String defaultTestSetTestColumnIds) {
        this.defaultTestSetTestColumnIds = defaultTestSetTestColumnIds;
    }

    public boolean isDisplayManualTestStepsTableLimitHeightEnabled() {
        return displayManualTestStepsTableLimitHeightEnabled;
    }

    public String getDisplayManualTestStepsTableLimitHeightOption() {
        return displayManualTestStepsTableLimitHeightOption;
    }

    public void setDisplayManualTestStepsTableLimitHeightOption(String  displayManualTestStepsTableLimitHeightOption) {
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

    // Returns the submitted string, not the stored ids. Those come from
    // getDisallowedExecutionStatuses.
    public String getDisallowedExecutionStatusIds() {
        return disallowedExecutionStatusIds;
    }

    public void setDisallowedExecutionStatusIds(final String disallowedExecutionStatusIds) {
        this.disallowedExecutionStatusIds = disallowedExecutionStatusIds;
    }

    public String getDisallowedExecutionTestStatusIds() {
        return disallowedExecutionTestStatusIds;
    }

    public void setDisallowedExecutionTestStatusIds(final String disallowedTestExecutionStatusIds) {
        this.disallowedExecutionTestStatusIds = disallowedTestExecutionStatusIds;
    }

    public String getAllowedRepositoryRoleIds() {
        return allowedRepositoryRoleIds;
    }

    public void setAllowedRepositoryRoleIds(String allowedRepositoryRoleIds) {
        this.allowedRepositoryRoleIds = allowedRepositoryRoleIds;
    }

    // Ids from the last load. A bound list here does not affect doSave, which uses
    // allowedRepositoryRoleIds.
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

    // Replacing this list changes only what the view reads. Saving goes through
    // allowedProjectIssueTypesGroupNames.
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
        return statuses;
    }

    public String getCucumberExportLanguage() {
        return cucumberExportLanguage;
    }

    public void setCucumberExportLanguage(final String cucumberExportLanguage) {
        this.cucumberExportLanguage = cucumberExportLanguage;
    }

    public String getCucumberExportFeatureName() {
        return cucumberExportFeatureName;
    }

    public void setCucumberExportFeatureName(final String cucumberExportFeatureName) {
        this.cucumberExportFeatureName = cucumberExportFeatureName;
    }

    // Exposes the loaded flag through a get-prefixed boolean getter rather than an is-prefixed
    // one.
    public boolean getValidateCucumberScenariosEnabled() {
        return validateCucumberScenariosEnabled;
    }

    // Changes only the display flag. doSave reads validateCucumberScenariosEnabledOption instead.
    public void setvValidateCucumberScenariosEnabled(boolean validateCucumberScenariosEnabled ) {
        this.validateCucumberScenariosEnabled = validateCucumberScenariosEnabled;
    }

    public String getValidateCucumberScenariosEnabledOption() {
        return validateCucumberScenariosEnabledOption;
    }

    public void setValidateCucumberScenariosEnabledOption(final String validateCucumberScenariosEnabledOption) {
        this.validateCucumberScenariosEnabledOption = validateCucumberScenariosEnabledOption;
    }

    // Delegates to gherkinLanguageManager on each call. The list is not held by the action.
    public List<String> getAvailableLanguages() {
        return gherkinLanguageManager.getAvailableLanguages();
    }

    // Resolves a language code to the name of the language that gherkinLanguageManager returns for
    // it, on every call.
    public String getLanguageName(String languageCode) {
        return gherkinLanguageManager.getLanguage(languageCode).getName();
    }

    public boolean isCucumberExportWithUnderscoresEnabled() {
        return cucumberExportWithUnderscoresEnabled;
    }


    public String getCucumberExportWithUnderscoresEnabledOption() {
        return cucumberExportWithUnderscoresEnabledOption;
    }

    public void setCucumberExportWithUnderscoresEnabledOption(final String cucumberExportWithUnderscoresEnabledOption) {
        this.cucumberExportWithUnderscoresEnabledOption = cucumberExportWithUnderscoresEnabledOption;
    }

    public String getDefectLabelDefaultValueStrategy() {
        return defectLabelDefaultValueStrategy;
    }

    // The bound value is upper-cased and matched against DefectLabelStrategy in doSave.
    public void setDefectLabelDefaultValueStrategy(String defectLabelDefaultValueStrategy) {
        this.defectLabelDefaultValueStrategy = defectLabelDefaultValueStrategy;
    }

    public String getDefectComponentDefaultValueStrategy() {
        return defectComponentDefaultValueStrategy;
    }

    // The bound value must match a ComponentSource constant once upper-cased, or doSave returns
    // ERROR.
    public void setDefectComponentDefaultValueStrategy(String defectComponentDefaultValueStrategy) {
        this.defectComponentDefaultValueStrategy = defectComponentDefaultValueStrategy;
    }

    public boolean isCucumberExportConsideringRequirementsEnabled() {
        return cucumberExportConsideringRequirementsEnabled;
    }

    public String getCucumberExportConsideringRequirementsOption() {
        return cucumberExportConsideringRequirementsOption;
    }

    public void setCucumberExportConsideringRequirementsOption(final String cucumberExportConsideringRequirementsOption) {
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

    // Stored verbatim by doSave through ravenConfig.setResolutionOption.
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

    // Affects only the displayed flag. The saved value comes from testRepositoryEnabledOption.
    public void setTestRepositoryEnabled(boolean testRepositoryEnabled) {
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

    // Replaces the displayed role list. The next load rebuilds it from ProjectRoleManager.
    public void setRoles(List<ProjectRoleBean> roles) {
        this.roles = roles;
    }

    public List<String> getAllowedProjectNotificationGroups() {
        return allowedProjectNotificationGroups;
    }

    public void setAllowedProjectNotificationGroups(List<String> notificationGroups) {
        this.allowedProjectNotificationGroups = notificationGroups;
    }

    public String getAllowedProjectNotificationGroupNames() {
        return allowedProjectNotificationGroupNames;
    }

    public void setAllowedProjectNotificationGroupNames(String notificationGroupNames) {
        this.allowedProjectNotificationGroupNames = notificationGroupNames;
    }

    // Final statuses from the last load, used for display only.
    public List<TestRunStatus> getFinalTestRunStatuses() {
        return finalTestRunStatuses;
    }

    public String getNotifyWithTestStatusIds() {
        return notifyWithTestStatusIds;
    }

    public void setNotifyWithTestStatusIds(String notifyWithTestStatusIds) {
        this.notifyWithTestStatusIds = notifyWithTestStatusIds;
    }

    public List<Integer> getNotifyWithTestStatuses() {
        return notifyWithTestStatuses;
    }

    // Affects only the displayed ids. doSave stores notifyWithTestStatusIds instead.
    public void setNotifyWithTestStatuses(List<Integer> notifyWithTestStatuses) {
        this.notifyWithTestStatuses = notifyWithTestStatuses;
    }

    public Integer getMaxResultsByRequestValue() {
        return maxResultsByRequestValue;
    }

    // The limit setters bind the same fields that initGeneralContext fills, so whatever the form
    // sends is what doSave writes.
    public void setMaxResultsByRequestValue(Integer maxResultsByRequestValue) {
        this.maxResultsByRequestValue = maxResultsByRequestValue;
    }

    public Integer getMaxRequirementsByReportValue() {
        return maxRequirementsByReportValue;
    }

    public Integer getMaxTestsAddedToRequirementValue() {
        return maxTestsAddedToRequirementValue;
    }

    public void setMaxTestsAddedToRequirementValue(Integer maxTestsAddedToRequirementValue) {
        this.maxTestsAddedToRequirementValue = maxTestsAddedToRequirementValue;
    }

    public Integer getTestEvolutionTestsLimit() {
        return testEvolutionTestsLimit;
    }

    public void setTestEvolutionTestsLimit(Integer testEvolutionTestsLimit) {
        this.testEvolutionTestsLimit = testEvolutionTestsLimit;
    }

    public Integer getTestEvolutionTestExecsLimit() {
        return testEvolutionTestExecsLimit;
    }

    public void setTestEvolutionTestExecsLimit(Integer testEvolutionTestExecsLimit) {
        this.testEvolutionTestExecsLimit = testEvolutionTestExecsLimit;
    }

    public Integer getTestRunsListLimit() {
        return testRunsListLimit;
    }

    public void setTestRunsListLimit(Integer testRunsListLimit) {
        this.testRunsListLimit = testRunsListLimit;
    }

    public void setMaxRequirementsByReportValue(Integer maxRequirementsByReportValue) {
        this.maxRequirementsByReportValue = maxRequirementsByReportValue;
    }

    public Integer getMaxBulkByRequestValue() {
        return maxBulkByRequestValue;
    }

    public Integer getMaxTestsByTestPlan() {
        return maxTestsByTestPlan;
    }

    public void setMaxTestsByTestPlan(Integer maxTestsByTestPlan) {
        this.maxTestsByTestPlan = maxTestsByTestPlan;
    }

    public void setMaxBulkByRequestValue(Integer maxBulkByRequestValue) {
        this.maxBulkByRequestValue = maxBulkByRequestValue;
    }

    public Integer getMaxParameterValueSize() {
        return maxParameterValueSize;
    }

    public void setMaxParameterValueSize(Integer maxParameterValueSize) {
        this.maxParameterValueSize = maxParameterValueSize;
    }

    public boolean isAutomatedStepsLibraryEnabled() {
        return automatedStepsLibraryEnabled;
    }

    // Sets the display flag. doSave uses automatedStepsLibraryOption both for the validation guard
    // and for the saved value.
    public void setAutomatedStepsLibraryEnabled(boolean automatedStepsLibraryEnabled) {
        this.automatedStepsLibraryEnabled = automatedStepsLibraryEnabled;
    }

    public String getAutomatedStepsLibraryOption() {
        return automatedStepsLibraryOption;
    }

    // Compared against "on" twice in doSave: once in the guard and once for the stored value.
    public void setAutomatedStepsLibraryOption(String automatedStepsLibraryOption) {
        this.automatedStepsLibraryOption = automatedStepsLibraryOption;
    }

    public boolean isRavenAnalyticsEnabled() {
        return ravenAnalyticsEnabled;
    }

    public void setRavenAnalyticsEnabled(boolean ravenAnalyticsEnabled){
        this.ravenAnalyticsEnabled = ravenAnalyticsEnabled;
    }

    // Bound from the form. doSave passes its "on" result to
    // configService.setRavenAnalyticsEnabled.
    public void setRavenAnalyticsEnabledOption(String option){
        this.ravenAnalyticsEnabledOption = option;
    }
    // A get-prefixed boolean getter. It returns the flag loaded from ravenConfig.
    public boolean getShowXEAExecutionLink() {
        return showXEAExecutionLink;
    }

    public void setShowXEAExecutionLink(boolean showXEAExecutionLink) {
        this.showXEAExecutionLink = showXEAExecutionLink;
    }

    public String getShowXEAExecutionLinkOption() {
        return showXEAExecutionLinkOption;
    }

    // Sent through the "on" test to ravenConfig.setShowXEAExecutionLink.
    public void setShowXEAExecutionLinkOption(final String showXEAExecutionLinkOption) {
        this.showXEAExecutionLinkOption = showXEAExecutionLinkOption;
    }

    public boolean isRestrictTestExecutionToAssignee() {
        return restrictTestExecutionToAssignee;
    }

    public void setRestrictTestExecutionToAssignee(boolean restrictTestExecutionToAssignee) {
        this.restrictTestExecutionToAssignee = restrictTestExecutionToAssignee;
    }

    public String getRestrictTestExecutionToAssigneeOption() {
        return restrictTestExecutionToAssigneeOption;
    }

    // Feeds ravenConfig.setRestrictTestExecutionToAssignee in the checkbox block before the
    // strategy checks.
    public void setRestrictTestExecutionToAssigneeOption(String restrictTestExecutionToAssigneeOption) {
        this.restrictTestExecutionToAssigneeOption = restrictTestExecutionToAssigneeOption;
    }

    // Null unless doSave took the INPUT path.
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

    public boolean isShouldLogTestExecutionStatusActivity() {
        return shouldLogTestExecutionStatusActivity;
    }

    public void setShouldLogTestExecutionStatusActivity(boolean shouldLogTestExecutionStatusActivity) {
        this.shouldLogTestExecutionStatusActivity = shouldLogTestExecutionStatusActivity;
    }

    public String getShouldLogTestExecutionStatusActivityOption() {
        return shouldLogTestExecutionStatusActivityOption;
    }

    // The "on" result of this value goes to ravenConfig.setShouldLogTestExecutionStatusActivity.
    public void setShouldLogTestExecutionStatusActivityOption(String shouldLogTestExecutionStatusActivityOption) {
        this.shouldLogTestExecutionStatusActivityOption = shouldLogTestExecutionStatusActivityOption;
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

    // Custom field page options are written through configService, the store they are also read
    // from.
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

    // doSave sends this option's "on" result to configService.setDocumentGeneratorEnabled.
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

    // Reads CalculatorThreadPool.getMaxPoolSize on every call rather than returning a stored
    // field.
    public Integer getMaxCalculatorThreadPoolSize() {
        return CalculatorThreadPool.getMaxPoolSize();
    }

    public Integer getCalculatorThreadPoolSize() {
        return calculatorThreadPoolSize;
    }

    // Bound from the form and forwarded unchanged to configService.setCalculatorThreadPoolSize at
    // the start of doSave.
    public void setCalculatorThreadPoolSize(final Integer calculatorThreadPoolSize) {
        this.calculatorThreadPoolSize = calculatorThreadPoolSize;
    }

    public String getLinkClonedTestToTestPlanDefaultValueOption() {
        return linkClonedTestToTestPlanDefaultValueOption;
    }

    // The cloned-test link options feed ravenConfig's setLinkClonedTestTo* setters through the
    // "on" test.
    public void setLinkClonedTestToTestPlanDefaultValueOption(String linkClonedTestToTestPlanDefaultValueOption) {
        this.linkClonedTestToTestPlanDefaultValueOption = linkClonedTestToTestPlanDefaultValueOption;
    }

    public String getLinkClonedTestToTestSetDefaultValueOption() {
        return linkClonedTestToTestSetDefaultValueOption;
    }

    public void setLinkClonedTestToTestSetDefaultValueOption(String linkClonedTestToTestSetDefaultValueOption) {
        this.linkClonedTestToTestSetDefaultValueOption = linkClonedTestToTestSetDefaultValueOption;
    }

    public boolean isLinkClonedTestToTestPlanDefaultValue() {
        return linkClonedTestToTestPlanDefaultValue;
    }

    public boolean isLinkClonedTestToTestSetDefaultValue() {
        return linkClonedTestToTestSetDefaultValue;
    }

    // doSave passes the "on" result of this value to ravenConfig.setAddTestsToTestPlanEnabled.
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

    // Fetches the Admin_Misc page configuration from beamerCacheService on each call.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Misc);
    }

    // Reflects the enterprise check made during the last load.
    public boolean isXrayEnterpriseValid() {
        return xrayEnterpriseValid;
    }

    public boolean isTimeTrackingEnabled() {
        return timeTrackingEnabled;
    }

    public String getTimeTrackingEnabledOption() {
        return timeTrackingEnabledOption;
    }

    // Saved through configService.setTimeTrackingEnabled, although the displayed flag is read
    // through ravenConfig.
    public void setTimeTrackingEnabledOption(String timeTrackingEnabledOption) {
        this.timeTrackingEnabledOption = timeTrackingEnabledOption;
    }

    public boolean isCanSetTimeTrackingValue() {
        return canSetTimeTrackingValue;
    }

    public String getCanSetTimeTrackingValueOption() {
        return canSetTimeTrackingValueOption;
    }

    public void setCanSetTimeTrackingValueOption(String canSetTimeTrackingValueOption) {
        this.canSetTimeTrackingValueOption = canSetTimeTrackingValueOption;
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

    // The chat support option feeds ravenConfig.setChatSupportEnabled.
    public void setChatSupportEnabledOption(String chatSupportEnabledOption) {
        this.chatSupportEnabledOption = chatSupportEnabledOption;
    }

    public boolean isXrayNotificationEnabled() {
        return xrayNotificationEnabled;
    }

    public void setXrayNotificationEnabled(boolean xrayNotificationEnabled) {
        this.xrayNotificationEnabled = xrayNotificationEnabled;
    }

    public String getXrayNotificationEnabledOption() {
        return xrayNotificationEnabledOption;
    }

    // The notification option and the notification button option are saved separately, each
    // through its own ravenConfig setter.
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
}
