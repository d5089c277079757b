/*
 * Backs a settings page that reads and writes test-execution, defect-creation and workflow options
 * for one ActiveContext at a time. initContextAwareSettings copies the stored settings for a
 * context into fields used for display and loads the status and resolution lists offered as
 * choices. The submitted form values arrive through the setters into String fields, and
 * saveContextAwareConfigurations turns those strings into booleans, status lists and enum
 * strategies and writes them back for the context it is given. Most options are held twice, as a
 * boolean for the stored value and a String "Option" for the submitted one, so loading and saving
 * those options do not touch the same field.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.ComponentSource;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.settings.ContextAwareSettings;
import com.soldara.raven.configuration.activecontextware.config.ConfigStringValue;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.configuration.activecontextware.parser.StatusIdListParser;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Abstract, so each concrete action fixes its configuration scope through getCurrentContext and
 * its alias through getActionAlias, while all reading and writing of the shared settings lives
 * here.
 */
public abstract class XrayBaseMiscConfigurationAction extends JiraWebActionSupport {
    /**
     * Used only for the time-tracking flags and the two disallowed-status lists on save; every
     * other read and write goes through ravenConfig.
     */
    protected final RavenConfigurationService configService;
    protected final RavenConfiguration ravenConfig;
    /**
     * Serves twice: it lists all statuses for the page during init, and it backs the
     * StatusIdListParser that turns submitted status ids into statuses on save.
     */
    private final StatusManager statusManager;
    private final ResolutionManager resolutionManager;

    /**
     * Each setting below is a pair: the boolean holds the value read by initContextAwareSettings
     * for rendering, and the String "Option" holds the raw submitted value, which saving treats as
     * true only when it equals "on" ignoring case.
     */
    private String displayPreConditionBeforeTestDetailsOption;
    private boolean displayPreConditionBeforeTestDetailsEnabled;
    private boolean displayManualTestStepsTableLimitHeightEnabled;
    private String displayManualTestStepsTableLimitHeightOption;
    private boolean canSetFinalTestRunStatus;
    private String canSetFinalTestRunStatusOption;
    private boolean canExecuteTestRunInline;
    private String canExecuteTestRunInlineOption;
    private boolean restrictTestExecutionToAssignee;
    private String restrictTestExecutionToAssigneeOption;
    private boolean shouldFailAllSteps;
    private String shouldFailAllStepsOption;
    private boolean restrictAutomatedTestRunStatus;
    private String restrictAutomatedTestRunStatusOption;
    private boolean canEditTestRunDates;
    private String canEditTestRunDatesOption;
    private boolean timeTrackingEnabled;
    private String timeTrackingEnabledOption;
    private boolean canSetTimeTrackingValue;
    private String canSetTimeTrackingValueOption;
    private boolean shouldLogTestExecutionStatusActivity;
    private String shouldLogTestExecutionStatusActivityOption;
    private boolean linkDefectsWithTestExecution;
    private String linkDefectsWithTestExecutionOption;
    private boolean linkDefectsWithTest;
    private String linkDefectsWithTestOption;
    private boolean linkDefectsWithRequirement;
    private String linkDefectsWithRequirementOption;
    /**
     * Null until initContextAwareSettings runs; each init replaces it with a fresh copy of every
     * status the StatusManager returns.
     */
    private List<Status> statuses;

    //disallow test execution
    private List<String> disallowedExecutionTestStatuses;
    /**
     * Raw submitted id list, parsed only on save; the List field above it holds the stored
     * statuses as id strings for display, so the two are never converted into each other here.
     */
    private String disallowedExecutionTestStatusIds;
    private List<String> disallowedExecutionStatuses;
    private String disallowedExecutionStatusIds;

    //activity mapping
    private String workflowInProgressStatus;
    private String workflowResolvedStatus;
    /**
     * Holds the list exactly as ResolutionManager returns it, with no copy, unlike statuses.
     */
    private List<Resolution> resolutions;
    private String resolutionOption;

    /**
     * Same boolean/Option pairing as the execution settings, applied to the defaults for linking
     * cloned tests.
     */
    private boolean linkClonedTestToTestSetDefaultValue;
    private String linkClonedTestToTestSetDefaultValueOption;

    private boolean linkClonedTestToTestPlanDefaultValue;
    private String linkClonedTestToTestPlanDefaultValueOption;

    /**
     * Strategy strings hold the stored enum constant's name in lower case after init, for example
     * NONE becomes "none"; a submitted value replaces it and is matched back to a constant
     * ignoring case on save.
     */
    private String defectEnvironmentDefaultValueStrategy;
    private boolean defectDescriptionDefaultValue;
    private String defectDescriptionDefaultValueOption;
    private boolean defectAffectedVersionStrategyValue;
    private String defectAffectedVersionStrategyOption;
    private String defectLabelDefaultValueStrategy;
    private String defectComponentDefaultValueStrategy;

    /**
     * The last boolean/Option pair; the getter and setter for the Option keep the "is" prefix in
     * their names.
     */
    private boolean bypassEnabled;
    private String isBypassEnabledOption;

    /**
     * Null until initContextAwareSettings runs and reassigned on every call, so it always reflects
     * the most recently loaded context.
     */
    protected ContextAwareSettings contextAwareSettings;
    /**
     * Built once in the constructor and never replaced, so it is tied to the session and request
     * seen at construction time.
     */
    protected final ServletMessageDismissalHelper messageDismissalHelper;

    /**
     * Starts false and is changed only through setDismissFeedback.
     */
    protected boolean dismissFeedback = false;

    /**
     * Keys of the feedback parameters handed to the message dismissal helper; getKey yields the
     * string form, for example SAVE_SUCCESS gives "saveSuccess".
     */
    public enum FEEDBACK_PARAM {
        SAVE_SUCCESS("saveSuccess"),
        SHOW_TOGGLE_OFF_SUCCESS("showToggleOffSuccess"),
        SHOW_TOGGLE_ON_SUCCESS("showToggleOnSuccess"),
        SHOW_TOGGLE_ON_ERROR("showToggleOnError");

        private final String key;

        FEEDBACK_PARAM(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Stores the collaborators, then builds the dismissal helper from the session, the request
     * field inherited from JiraWebActionSupport and the feedback keys in declaration order:
     * "saveSuccess", "showToggleOffSuccess", "showToggleOnSuccess", "showToggleOnError".
     */
    protected XrayBaseMiscConfigurationAction(final RavenConfigurationService configService, final RavenConfiguration ravenConfig, final StatusManager statusManager, final ResolutionManager resolutionManager) {
        this.configService = configService;
        this.ravenConfig = ravenConfig;
        this.statusManager = statusManager;
        this.resolutionManager = resolutionManager;
        this.messageDismissalHelper = new ServletMessageDismissalHelper(
                getHttpSession(),
                request,
                Arrays.stream(FEEDBACK_PARAM.values()).map(FEEDBACK_PARAM::getKey).collect(Collectors.toList())
        );
    }

    /**
     * Fills the display fields from the settings stored for the given context, then loads the
     * status and resolution choices. It dereferences the settings object and the status,
     * resolution and strategy values without null checks, so any of them being null ends in a
     * NullPointerException. Only the boolean, id-list and shared string fields are written; the
     * "Option" fields keep whatever the form bound.
     */
    public void initContextAwareSettings(final ActiveContext activeContext) {
        this.contextAwareSettings = ravenConfig.getContextAwareSettings(activeContext);
        this.displayPreConditionBeforeTestDetailsEnabled = contextAwareSettings.isDisplayPreConditionBeforeTestDetails();
        this.displayManualTestStepsTableLimitHeightEnabled = contextAwareSettings.isDisplayManualTestStepsTableLimitHeight();
        this.canSetFinalTestRunStatus = contextAwareSettings.canSetFinalTestRunStatus();
        this.canExecuteTestRunInline = contextAwareSettings.canExecuteTestRunInline();
        this.restrictTestExecutionToAssignee = contextAwareSettings.isRestrictTestExecutionToAssignee();
        this.shouldFailAllSteps = contextAwareSettings.shouldFailAllSteps();
        this.restrictAutomatedTestRunStatus = contextAwareSettings.isRestrictAutomatedTestRunStatus();
        this.canEditTestRunDates = contextAwareSettings.canEditTestRunDates();
        this.timeTrackingEnabled = contextAwareSettings.isTimeTrackingEnabled();
        this.canSetTimeTrackingValue = contextAwareSettings.canSetTimeTrackingValue();
        this.shouldLogTestExecutionStatusActivity = contextAwareSettings.shouldLogTestExecutionStatusActivity();
        this.linkDefectsWithTestExecution = contextAwareSettings.isLinkDefectsWithTestExecution();
        this.linkDefectsWithTest = contextAwareSettings.isLinkDefectsWithTest();
        this.linkDefectsWithRequirement = contextAwareSettings.isLinkDefectsWithRequirement();
        // Reduces each stored status to its id string, for example statuses with ids "1" and "3"
        // become ["1", "3"], so the page can compare them with the ids of the full status list.
        this.disallowedExecutionTestStatuses = contextAwareSettings.getDisallowedExecutionTestStatuses().stream().map(IssueConstant::getId).collect(Collectors.toList());
        this.disallowedExecutionStatuses = contextAwareSettings.getDisallowedExecutionStatuses().stream().map(IssueConstant::getId).collect(Collectors.toList());
        // getValue unwraps the stored config values into plain strings, the same form
        // saveContextAwareConfigurations wraps back into ConfigStringValue.
        this.workflowInProgressStatus = contextAwareSettings.getWorkflowInProgressStatus().getValue();
        this.workflowResolvedStatus = contextAwareSettings.getWorkflowResolvedStatus().getValue();
        this.resolutionOption = contextAwareSettings.getResolution().getValue();
        this.linkClonedTestToTestSetDefaultValue = contextAwareSettings.isLinkClonedTestToTestSetDefault();
        this.linkClonedTestToTestPlanDefaultValue = contextAwareSettings.isLinkClonedTestToTestPlanDefault();
        // Lower-casing the enum name gives the string the page shows; saving reverses it with
        // getFromNameIgnoreCase, so the case difference does not matter on a round trip.
        this.defectEnvironmentDefaultValueStrategy = contextAwareSettings.getDefectEnvironmentStrategy().name().toLowerCase();
        this.defectDescriptionDefaultValue = contextAwareSettings.isDefectDescriptionDefault();
        this.defectAffectedVersionStrategyValue = contextAwareSettings.isDefectAffectedVersionStrategy();
        this.defectLabelDefaultValueStrategy = contextAwareSettings.getDefectLabelStrategy().name().toLowerCase();
        this.defectComponentDefaultValueStrategy = contextAwareSettings.getDefectComponentStrategy().name().toLowerCase();
        this.bypassEnabled = contextAwareSettings.isBypassEnabled();

        // Copied into a new ArrayList because getStatuses returns a collection, while the field
        // and its getter are typed as List.
        this.statuses = Lists.newArrayList(statusManager.getStatuses());
        this.resolutions = resolutionManager.getResolutions();
    }

    /**
     * Writes every submitted value for the given context, reading only the "Option", id-list,
     * workflow and strategy string fields; the boolean display fields are ignored. Checkbox
     * options therefore save as true only when their value is "on" ignoring case: "on" and "ON"
     * give true, while null, "" or "true" give false, so an option missing from the request is
     * switched off.
     */
    public void saveContextAwareConfigurations(final ActiveContext activeContext) {
        ravenConfig.setDisplayPreConditionBeforeTestDetails(activeContext, "on".equalsIgnoreCase(displayPreConditionBeforeTestDetailsOption));
        ravenConfig.setDisplayManualTestStepsTableLimitHeight(activeContext, "on".equalsIgnoreCase(displayManualTestStepsTableLimitHeightOption));
        ravenConfig.setCanSetFinalTestRunStatus(activeContext, "on".equalsIgnoreCase(canSetFinalTestRunStatusOption));
        ravenConfig.setCanExecuteTestRunInline(activeContext, "on".equalsIgnoreCase(canExecuteTestRunInlineOption));
        ravenConfig.setRestrictTestExecutionToAssignee(activeContext, "on".equalsIgnoreCase(restrictTestExecutionToAssigneeOption));
        ravenConfig.setShouldFailAllSteps(activeContext, "on".equalsIgnoreCase(shouldFailAllStepsOption));
        ravenConfig.setRestrictAutomatedTestRunStatus(activeContext, "on".equalsIgnoreCase(restrictAutomatedTestRunStatusOption));
        ravenConfig.setCanEditTestRunDates(activeContext, "on".equalsIgnoreCase(canEditTestRunDatesOption));
        // The two time-tracking flags are the only checkboxes written through configService rather
        // than ravenConfig.
        configService.setTimeTrackingEnabled(activeContext, "on".equalsIgnoreCase(timeTrackingEnabledOption));
        configService.setCanSetTimeTrackingValue(activeContext, "on".equalsIgnoreCase(canSetTimeTrackingValueOption));
        ravenConfig.setShouldLogTestExecutionStatusActivity(activeContext, "on".equalsIgnoreCase(shouldLogTestExecutionStatusActivityOption));
        ravenConfig.setLinkDefectsWithTestExecution(activeContext, "on".equalsIgnoreCase(linkDefectsWithTestExecutionOption));
        ravenConfig.setLinkDefectsWithTest(activeContext, "on".equalsIgnoreCase(linkDefectsWithTestOption));
        ravenConfig.setLinkDefectsWithRequirement(activeContext, "on".equalsIgnoreCase(linkDefectsWithRequirementOption));

        // A new parser is built on each save. Each list is written only when mapToOptional yields
        // a value; when it yields none, the stored list for that context is left as it was rather
        // than cleared.
        final StatusIdListParser statusIdListParser = new StatusIdListParser(statusManager);
        statusIdListParser.parse(disallowedExecutionTestStatusIds).mapToOptional().ifPresent(list -> configService.setDisallowedExecutionTestStatuses(activeContext, list));
        statusIdListParser.parse(disallowedExecutionStatusIds).mapToOptional().ifPresent(list -> configService.setDisallowedExecutionStatuses(activeContext, list));

        // The submitted strings are wrapped as they are, with no check against the loaded statuses
        // or resolutions, and a null field is passed into the wrapper unchanged.
        ravenConfig.setWorkflowInProgressStatus(activeContext, new ConfigStringValue(workflowInProgressStatus));
        ravenConfig.setWorkflowResolvedStatus(activeContext, new ConfigStringValue(workflowResolvedStatus));
        ravenConfig.setResolution(activeContext, new ConfigStringValue(resolutionOption));

        ravenConfig.setLinkClonedTestToTestSetDefault(activeContext, "on".equalsIgnoreCase(linkClonedTestToTestSetDefaultValueOption));
        ravenConfig.setLinkClonedTestToTestPlanDefault(activeContext, "on".equalsIgnoreCase(linkClonedTestToTestPlanDefaultValueOption));

        // A null strategy string falls back to NONE; if getFromNameIgnoreCase returns null for an
        // unknown name, Optional.map yields an empty value and NONE is stored as well.
        ravenConfig.setDefectEnvironmentStrategy(activeContext, Optional.ofNullable(defectEnvironmentDefaultValueStrategy).map(DefectEnvironmentStrategy::getFromNameIgnoreCase).orElse(DefectEnvironmentStrategy.NONE));
        ravenConfig.setDefectDescriptionDefault(activeContext, "on".equalsIgnoreCase(defectDescriptionDefaultValueOption));
        ravenConfig.setDefectAffectedVersionStrategy(activeContext, "on".equalsIgnoreCase(defectAffectedVersionStrategyOption));
        ravenConfig.setDefectLabelStrategy(activeContext, Optional.ofNullable(defectLabelDefaultValueStrategy).map(DefectLabelStrategy::getFromNameIgnoreCase).orElse(DefectLabelStrategy.NONE));
        ravenConfig.setDefectComponentStrategy(activeContext, Optional.ofNullable(defectComponentDefaultValueStrategy).map(ComponentSource::getFromNameIgnoreCase).orElse(ComponentSource.NONE));

        ravenConfig.setBypassEnabled(activeContext, "on".equalsIgnoreCase(isBypassEnabledOption));
    }

    /**
     * Each subclass reports which configuration scope its page edits.
     */
    public abstract ActiveContext.ConfigurationScope getCurrentContext();

    /**
     * Defaults to false; a subclass can override it to report that the page's inputs should be
     * read-only.
     */
    public boolean userInputIsDisabled() {
        return false;
    }

    /**
     * Each subclass supplies the alias that identifies its action.
     */
    public abstract String getActionAlias();

    /**
     * Only affects the display flag; saving reads displayPreConditionBeforeTestDetailsOption
     * instead.
     */
    public void setDisplayPreConditionBeforeTestDetailsEnabled(final boolean displayPreConditionBeforeTestDetailsEnabled) {
        this.displayPreConditionBeforeTestDetailsEnabled = displayPreConditionBeforeTestDetailsEnabled;
    }

    public boolean isCanSetFinalTestRunStatus() {
        return canSetFinalTestRunStatus;
    }

    public boolean isDisplayManualTestStepsTableLimitHeightEnabled() {
        return displayManualTestStepsTableLimitHeightEnabled;
    }

    public String getDisplayManualTestStepsTableLimitHeightOption() {
        return displayManualTestStepsTableLimitHeightOption;
    }

    /**
     * Receives the submitted checkbox value; saveContextAwareConfigurations turns it into a
     * boolean by comparing it with "on".
     */
    public void setDisplayManualTestStepsTableLimitHeightOption(final String displayManualTestStepsTableLimitHeightOption) {
        this.displayManualTestStepsTableLimitHeightOption = displayManualTestStepsTableLimitHeightOption;
    }

    public void setCanSetFinalTestRunStatus(final boolean canSetFinalTestRunStatus) {
        this.canSetFinalTestRunStatus = canSetFinalTestRunStatus;
    }

    public String getCanSetFinalTestRunStatusOption() {
        return canSetFinalTestRunStatusOption;
    }

    public void setCanSetFinalTestRunStatusOption(final String canSetFinalTestRunStatusOption) {
        this.canSetFinalTestRunStatusOption = canSetFinalTestRunStatusOption;
    }

    public boolean isCanExecuteTestRunInline() {
        return canExecuteTestRunInline;
    }

    public void setCanExecuteTestRunInline(final boolean canExecuteTestRunInline) {
        this.canExecuteTestRunInline = canExecuteTestRunInline;
    }

    public String getCanExecuteTestRunInlineOption() {
        return canExecuteTestRunInlineOption;
    }

    public void setCanExecuteTestRunInlineOption(final String canExecuteTestRunInlineOption) {
        this.canExecuteTestRunInlineOption = canExecuteTestRunInlineOption;
    }

    public boolean isRestrictTestExecutionToAssignee() {
        return restrictTestExecutionToAssignee;
    }

    public void setRestrictTestExecutionToAssignee(final boolean restrictTestExecutionToAssignee) {
        this.restrictTestExecutionToAssignee = restrictTestExecutionToAssignee;
    }

    public String getRestrictTestExecutionToAssigneeOption() {
        return restrictTestExecutionToAssigneeOption;
    }

    public void setRestrictTestExecutionToAssigneeOption(final String restrictTestExecutionToAssigneeOption) {
        this.restrictTestExecutionToAssigneeOption = restrictTestExecutionToAssigneeOption;
    }

    public boolean isShouldFailAllSteps() {
        return shouldFailAllSteps;
    }

    public void setShouldFailAllSteps(final boolean shouldFailAllSteps) {
        this.shouldFailAllSteps = shouldFailAllSteps;
    }

    public String getShouldFailAllStepsOption() {
        return shouldFailAllStepsOption;
    }

    public void setShouldFailAllStepsOption(final String shouldFailAllStepsOption) {
        this.shouldFailAllStepsOption = shouldFailAllStepsOption;
    }

    public boolean isRestrictAutomatedTestRunStatus() {
        return restrictAutomatedTestRunStatus;
    }

    public void setRestrictAutomatedTestRunStatus(final boolean restrictAutomatedTestRunStatus) {
        this.restrictAutomatedTestRunStatus = restrictAutomatedTestRunStatus;
    }

    public String getRestrictAutomatedTestRunStatusOption() {
        return restrictAutomatedTestRunStatusOption;
    }

    public void setRestrictAutomatedTestRunStatusOption(final String restrictAutomatedTestRunStatusOption) {
        this.restrictAutomatedTestRunStatusOption = restrictAutomatedTestRunStatusOption;
    }

    public boolean isCanEditTestRunDates() {
        return canEditTestRunDates;
    }

    public void setCanEditTestRunDates(final boolean canEditTestRunDates) {
        this.canEditTestRunDates = canEditTestRunDates;
    }

    public String getCanEditTestRunDatesOption() {
        return canEditTestRunDatesOption;
    }

    public void setCanEditTestRunDatesOption(final String canEditTestRunDatesOption) {
        this.canEditTestRunDatesOption = canEditTestRunDatesOption;
    }

    public boolean isTimeTrackingEnabled() {
        return timeTrackingEnabled;
    }

    public void setTimeTrackingEnabled(final boolean timeTrackingEnabled) {
        this.timeTrackingEnabled = timeTrackingEnabled;
    }

    public String getTimeTrackingEnabledOption() {
        return timeTrackingEnabledOption;
    }

    public void setTimeTrackingEnabledOption(final String timeTrackingEnabledOption) {
        this.timeTrackingEnabledOption = timeTrackingEnabledOption;
    }

    public boolean isCanSetTimeTrackingValue() {
        return canSetTimeTrackingValue;
    }

    public void setCanSetTimeTrackingValue(final boolean canSetTimeTrackingValue) {
        this.canSetTimeTrackingValue = canSetTimeTrackingValue;
    }

    public String getCanSetTimeTrackingValueOption() {
        return canSetTimeTrackingValueOption;
    }

    public void setCanSetTimeTrackingValueOption(final String canSetTimeTrackingValueOption) {
        this.canSetTimeTrackingValueOption = canSetTimeTrackingValueOption;
    }

    public boolean isShouldLogTestExecutionStatusActivity() {
        return shouldLogTestExecutionStatusActivity;
    }

    public void setShouldLogTestExecutionStatusActivity(final boolean shouldLogTestExecutionStatusActivity) {
        this.shouldLogTestExecutionStatusActivity = shouldLogTestExecutionStatusActivity;
    }

    public String getShouldLogTestExecutionStatusActivityOption() {
        return shouldLogTestExecutionStatusActivityOption;
    }

    public void setShouldLogTestExecutionStatusActivityOption(final String shouldLogTestExecutionStatusActivityOption) {
        this.shouldLogTestExecutionStatusActivityOption = shouldLogTestExecutionStatusActivityOption;
    }

    public boolean isLinkDefectsWithTestExecution() {
        return linkDefectsWithTestExecution;
    }

    public void setLinkDefectsWithTestExecution(final boolean linkDefectsWithTestExecution) {
        this.linkDefectsWithTestExecution = linkDefectsWithTestExecution;
    }

    public String getLinkDefectsWithTestExecutionOption() {
        return linkDefectsWithTestExecutionOption;
    }

    public void setLinkDefectsWithTestExecutionOption(final String linkDefectsWithTestExecutionOption) {
        this.linkDefectsWithTestExecutionOption = linkDefectsWithTestExecutionOption;
    }

    public boolean isLinkDefectsWithTest() {
        return linkDefectsWithTest;
    }

    public void setLinkDefectsWithTest(final boolean linkDefectsWithTest) {
        this.linkDefectsWithTest = linkDefectsWithTest;
    }

    public String getLinkDefectsWithTestOption() {
        return linkDefectsWithTestOption;
    }

    public void setLinkDefectsWithTestOption(final String linkDefectsWithTestOption) {
        this.linkDefectsWithTestOption = linkDefectsWithTestOption;
    }

    public boolean isLinkDefectsWithRequirement() {
        return linkDefectsWithRequirement;
    }

    public void setLinkDefectsWithRequirement(final boolean linkDefectsWithRequirement) {
        this.linkDefectsWithRequirement = linkDefectsWithRequirement;
    }

    public String getLinkDefectsWithRequirementOption() {
        return linkDefectsWithRequirementOption;
    }

    public void setLinkDefectsWithRequirementOption(final String linkDefectsWithRequirementOption) {
        this.linkDefectsWithRequirementOption = linkDefectsWithRequirementOption;
    }

    public String getDisplayPreConditionBeforeTestDetailsOption() {
        return displayPreConditionBeforeTestDetailsOption;
    }

    public void setDisplayPreConditionBeforeTestDetailsOption(final String displayPreConditionBeforeTestDetailsOption) {
        this.displayPreConditionBeforeTestDetailsOption = displayPreConditionBeforeTestDetailsOption;
    }

    public boolean isDisplayPreConditionBeforeTestDetailsEnabled() {
        return displayPreConditionBeforeTestDetailsEnabled;
    }

    /**
     * Returns the list built by the last init, or null before any init.
     */
    public List<Status> getStatuses() {
        return statuses;
    }

    /**
     * Returns the same list object ResolutionManager produced, not a copy.
     */
    public List<Resolution> getResolutions() {
        return resolutions;
    }

    /**
     * Holds the stored statuses as id strings for display; changing it does not affect what is
     * saved.
     */
    public List<String> getDisallowedExecutionTestStatuses() {
        return disallowedExecutionTestStatuses;
    }

    public void setDisallowedExecutionTestStatuses(final List<String> disallowedExecutionTestStatuses) {
        this.disallowedExecutionTestStatuses = disallowedExecutionTestStatuses;
    }

    public String getDisallowedExecutionTestStatusIds() {
        return disallowedExecutionTestStatusIds;
    }

    /**
     * The string passed to StatusIdListParser on save; a value it cannot turn into a list leaves
     * the stored statuses unchanged.
     */
    public void setDisallowedExecutionTestStatusIds(final String disallowedExecutionTestStatusIds) {
        this.disallowedExecutionTestStatusIds = disallowedExecutionTestStatusIds;
    }

    public List<String> getDisallowedExecutionStatuses() {
        return disallowedExecutionStatuses;
    }

    public void setDisallowedExecutionStatuses(final List<String> disallowedExecutionStatuses) {
        this.disallowedExecutionStatuses = disallowedExecutionStatuses;
    }

    public String getDisallowedExecutionStatusIds() {
        return disallowedExecutionStatusIds;
    }

    /**
     * Parsed the same way as the test-status ids, but the result is stored through
     * setDisallowedExecutionStatuses.
     */
    public void setDisallowedExecutionStatusIds(final String disallowedExecutionStatusIds) {
        this.disallowedExecutionStatusIds = disallowedExecutionStatusIds;
    }

    /**
     * Returns the stored value after init, or the submitted value if the form bound it after init
     * ran.
     */
    public String getWorkflowInProgressStatus() {
        return workflowInProgressStatus;
    }

    public void setWorkflowInProgressStatus(final String workflowInProgressStatus) {
        this.workflowInProgressStatus = workflowInProgressStatus;
    }

    public String getWorkflowResolvedStatus() {
        return workflowResolvedStatus;
    }

    public void setWorkflowResolvedStatus(final String workflowResolvedStatus) {
        this.workflowResolvedStatus = workflowResolvedStatus;
    }

    public String getResolutionOption() {
        return resolutionOption;
    }

    /**
     * The submitted value is wrapped in ConfigStringValue and saved as the resolution for the
     * context.
     */
    public void setResolutionOption(final String resolutionOption) {
        this.resolutionOption = resolutionOption;
    }

    public String getLinkClonedTestToTestPlanDefaultValueOption() {
        return linkClonedTestToTestPlanDefaultValueOption;
    }

    public void setLinkClonedTestToTestPlanDefaultValueOption(final String linkClonedTestToTestPlanDefaultValueOption) {
        this.linkClonedTestToTestPlanDefaultValueOption = linkClonedTestToTestPlanDefaultValueOption;
    }

    public String getLinkClonedTestToTestSetDefaultValueOption() {
        return linkClonedTestToTestSetDefaultValueOption;
    }

    public void setLinkClonedTestToTestSetDefaultValueOption(final String linkClonedTestToTestSetDefaultValueOption) {
        this.linkClonedTestToTestSetDefaultValueOption = linkClonedTestToTestSetDefaultValueOption;
    }

    /**
     * Filled from the stored settings by init; the matching Option field is what gets saved.
     */
    public boolean isLinkClonedTestToTestPlanDefaultValue() {
        return linkClonedTestToTestPlanDefaultValue;
    }

    public boolean isLinkClonedTestToTestSetDefaultValue() {
        return linkClonedTestToTestSetDefaultValue;
    }

    public String getDefectEnvironmentDefaultValueStrategy() {
        return defectEnvironmentDefaultValueStrategy;
    }

    /**
     * Accepts any string; on save, null or an unmatched name ends up as
     * DefectEnvironmentStrategy.NONE.
     */
    public void setDefectEnvironmentDefaultValueStrategy(final String defectEnvironmentDefaultValueStrategy) {
        this.defectEnvironmentDefaultValueStrategy = defectEnvironmentDefaultValueStrategy;
    }

    public boolean isDefectDescriptionDefaultValue() {
        return defectDescriptionDefaultValue;
    }

    public String getDefectDescriptionDefaultValueOption() {
        return defectDescriptionDefaultValueOption;
    }

    public void setDefectDescriptionDefaultValueOption(final String defectDescriptionDefaultValueOption) {
        this.defectDescriptionDefaultValueOption = defectDescriptionDefaultValueOption;
    }

    public boolean isDefectAffectedVersionStrategyValue() {
        return defectAffectedVersionStrategyValue;
    }

    /**
     * Returns defectAffectedVersionStrategyOption, the same field
     * setDefectAffectedVersionStrategyOption writes, despite the difference in naming.
     */
    public String getAffectedVersionDefaultValueOption() {
        return defectAffectedVersionStrategyOption;
    }

    public void setDefectAffectedVersionStrategyOption(final String defectAffectedVersionStrategyOption) {
        this.defectAffectedVersionStrategyOption = defectAffectedVersionStrategyOption;
    }

    public String getDefectLabelDefaultValueStrategy() {
        return defectLabelDefaultValueStrategy;
    }

    /**
     * Parsed on save through DefectLabelStrategy.getFromNameIgnoreCase, with NONE as the fallback.
     */
    public void setDefectLabelDefaultValueStrategy(final String defectLabelDefaultValueStrategy) {
        this.defectLabelDefaultValueStrategy = defectLabelDefaultValueStrategy;
    }

    public String getDefectComponentDefaultValueStrategy() {
        return defectComponentDefaultValueStrategy;
    }

    /**
     * Parsed on save through ComponentSource.getFromNameIgnoreCase, with ComponentSource.NONE as
     * the fallback.
     */
    public void setDefectComponentDefaultValueStrategy(final String defectComponentDefaultValueStrategy) {
        this.defectComponentDefaultValueStrategy = defectComponentDefaultValueStrategy;
    }

    /**
     * The stored bypass flag loaded by init; saving reads isBypassEnabledOption instead.
     */
    public boolean isBypassEnabled() {
        return bypassEnabled;
    }

    public void setBypassEnabled(boolean bypassEnabled) {
        this.bypassEnabled = bypassEnabled;
    }

    public String getIsBypassEnabledOption() {
        return isBypassEnabledOption;
    }

    /**
     * Saved as true only when the value equals "on" ignoring case.
     */
    public void setIsBypassEnabledOption(String isBypassEnabledOption) {
        this.isBypassEnabledOption = isBypassEnabledOption;
    }


    /**
     * Reports whether feedback should be dismissed; false unless setDismissFeedback set it.
     */
    public boolean isDismissFeedback() {
        return dismissFeedback;
    }

    public void setDismissFeedback(boolean dismissFeedback) {
        this.dismissFeedback = dismissFeedback;
    }
}
