package com.soldara.raven.configuration;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.activity.ComponentSource;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.configuration.activecontextware.config.ConfigStringValue;
import com.soldara.raven.configuration.activecontextware.config.SubRequirementConfig;
import com.soldara.raven.configuration.activecontextware.settings.ContextAwareSettings;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Raven's settings as the administration pages set them: global values, and values of a context (global or a
 * project) where an {@link ActiveContext} is passed. {@link #loadSettings()} reads them, {@link #initDefaults()}
 * stores the defaults of those never set, {@link #markChanged()} makes the next read see a change made elsewhere.
 */
@RavenComponent
public interface RavenConfiguration
{
    boolean canEditTestRunDates();

    boolean canExecuteTestRunInline();

    boolean canSetFinalTestRunStatus();

    boolean canSetTimeTrackingValue();

    Optional<String> getAlternativeTestsLinkTypeName();

    /**
     * Keyed by the same string that removeChartProgress takes; the Boolean and the Number come
     * back as one pair.
     */
    Pair<Boolean, Number> getChartProgress(String value);

    /**
     * Returns the settings of the given context, global or a project, as one object.
     */
    ContextAwareSettings getContextAwareSettings(ActiveContext context);

    String getCucumberExportFeatureName();

    String getCucumberExportLanguage();

    String getCucumberPreConditionPrefix();

    String getCucumberRequirementPrefix();

    String getCucumberTestPlanPrefix();

    String getCucumberTestPrefix();

    String getCucumberTestSetPrefix();

    String getCustomRelationInward();

    String getCustomRelationName();

    String getCustomRelationOutward();

    int getDailyReportDays();

    String getDefaultAnalysisGroup();

    int getDefaultChartDays();

    int getDefaultHistoricalDays();

    String getDefaultTestAnalysisVersion();

    String getDefaultTestSetAnalysisVersion();

    /**
     * Strategies and sources are returned as String, while their setters take ComponentSource,
     * DefectEnvironmentStrategy or DefectLabelStrategy.
     */
    String getDefectComponentDefaultValueStrategy();

    String getDefectComponentsSource();

    String getDefectEnvironmentDefaultValueStrategy();

    String getDefectEnvironmentSource();

    String getDefectLabelDefaultValueStrategy();

    String getDefectLabelsSource();

    Optional<String> getDefectRelationshipName();

    /**
     * Boxed Integer, unlike the int limits: assigning a null result to an int throws
     * NullPointerException.
     */
    Integer getDocGenBulkExportIssuesLimit();

    String getDynamicTestPlanCronExpression();

    String getGherkinLanguage();

    String getIssueTypeMapping();

    ConfigStringValue getLinkTypeConfig(ActiveContext context);

    Integer getMaxBulkByRequest();

    int getMaxChartDays();

    int getMaxHistoricalDays();

    Integer getMaxParameterValueSize();

    Integer getMaxReportResults();

    int getMaxRequirementCoverageHistoricDays();

    Integer getMaxRequirementsByReport();

    Integer getMaxRequirementsLimit();

    Integer getMaxResultsByRequest();

    int getMaxTestsAddedPerDialog();

    Integer getMaxTestsAddedToRequirement();

    Integer getMaxTestsByTestPlan();

    int getMaxTestsPerTestPlan();

    int getMaximumBulk();

    String getParentRequirementLinkLabel();

    int getRequirementCoverageHistoricDays();

    String getRequirementIssueTypes();

    int getRequirementListMaxResults();

    String getRequirementStatusStrategy();

    String getRequirementStatusVersions();

    String getResolutionOption();

    SubRequirementConfig getSubRequirementConfig(ActiveContext context);

    String getSubRequirementLinkLabel();

    String getSubRequirementLinkTypeName();

    String getSubRequirementsLinkDescription();

    String getSubRequirementsLinkOppositeDescription();

    String getSubRequirementsLinkType();

    Integer getTestEvolutionTestExecsLimit();

    Integer getTestEvolutionTestsLimit();

    Integer getTestExecutionsLimit();

    int getTestPlanTestsLimit();

    String getTestRunStatusVersion();

    Integer getTestRunsListLimit();

    String getTestSetStatusVersion();

    String getTestTagPrefix();

    Integer getTestsLimit();

    Optional<String> getTestsLinkTypeName();

    String getTestsetStatusVersion();

    String getTransitionResolution();

    String getTransitionStatusAfterExecution();

    String getTransitionStatusBeforeExecution();

    String getWorkflowInProgressStatus();

    String getWorkflowResolvedStatus();

    /**
     * Stores defaults only for settings that were never set, so calling it again keeps the values
     * already saved.
     */
    void initDefaults();

    boolean isActiveOnly();

    boolean isAddTestsToTestPlanEnabled();

    boolean isAsSubTasksEnabled(ActiveContext context);

    boolean isAutomatedStepLibraryEnabled();

    boolean isAutomatedStepsEnabled();

    boolean isAutomatedStepsLibraryEnabled();

    boolean isAutomatedTestExecutionDisabled();

    boolean isAutomatedTestsDisabled();

    boolean isAutomatedTestsExecutionDisabled();

    boolean isBeamerNotificationButtonEnabled();

    boolean isBeamerNotificationEnabled();

    boolean isCachedCoverageEnabled();

    boolean isCanEditTimeTrackingValue();

    boolean isChatSupportEnabled();

    boolean isCloneTestPlanLinksEnabled();

    boolean isCloneTestSetLinksEnabled();

    boolean isConsiderOnlyFinalStatuses();

    boolean isCucumberExportConsideringRequirementsEnabled();

    boolean isCucumberExportWithUnderscoresEnabled();

    boolean isDefectAffectedVersionStrategy();

    boolean isDefectAffectedVersionStrategyValue();

    boolean isDefectDescriptionDefaultValue();

    boolean isDeleteOtherDefinitions();

    boolean isDeleteTestDefinitionEnabled();

    boolean isDisplayManualTestStepsTableLimitHeightEnabled();

    boolean isDisplayPreConditionBeforeTestDetailsEnabled();

    boolean isDocumentGeneratorEnabled();

    boolean isEditTestRunDatesEnabled();

    boolean isEpicLinkSupportEnabled();

    boolean isEpicLinkTrackingEnabled();

    boolean isEpicRelationEnabled();

    boolean isEpicRequirementsEnabled();

    boolean isEpicStoryEnabled(ActiveContext context);

    boolean isEpicStoryRelationEnabled();

    boolean isEpicsAsRequirementsEnabled();

    boolean isExamplesLocked();

    boolean isExamplesReadonly();

    boolean isExecutionDateEditable();

    boolean isFailTodoStepsEnabled();

    boolean isFixVersionsAsAffectVersions();

    boolean isFlattenRequirements();

    boolean isGherkinValidationEnabled();

    boolean isIncludePreviousVersions();

    boolean isIncludeStepsTableInDefect();

    boolean isInlineExecutionEnabled();

    boolean isIntercomEnabled();

    boolean isLibraryEnabled();

    boolean isLimitedTestCellHeight();

    boolean isLinkClonedTestToTestPlanDefaultValue();

    boolean isLinkClonedTestToTestSetDefaultValue();

    boolean isLinkDefectsToRequirements();

    boolean isLinkDefectsToRequirementsEnabled();

    boolean isLinkDefectsToTest();

    boolean isLinkDefectsToTestEnabled();

    boolean isLinkDefectsToTestExecution();

    boolean isLinkDefectsToTestExecutionEnabled();

    boolean isLinkDefectsWithRequirement();

    boolean isLinkDefectsWithTest();

    boolean isLinkDefectsWithTestExecution();

    boolean isOnlyFinalStatusesEnabled();

    boolean isPairInSeparateVersions();

    boolean isPreConditionPanelFirst();

    boolean isProjectColumnLayoutEnabled(long projectId);

    boolean isProjectConfigured(long projectId);

    boolean isProjectSettingEnabled(long projectId);

    boolean isRavenAnalyticsEnabled();

    boolean isRequirementStatusLocked();

    boolean isRequirementStatusReadonly();

    boolean isRestrictAutomatedTestRunStatus();

    boolean isRestrictTestExecutionToAssignee();

    boolean isShowCucumberExportPrefixes();

    boolean isShowXEAExecutionLink();

    boolean isSingleResponsibilityPrinciple();

    boolean isStatusEnvironmentDependent();

    boolean isStatusMergingEnabled();

    boolean isStatusRecalculationEnabled();

    boolean isStatusVersionDependent();

    boolean isStepLibraryEnabled();

    boolean isStepStatusSyncEnabled();

    boolean isStepsLibraryEnabled();

    boolean isSubRequirementsAsSubTasksEnabled();

    boolean isSubTaskRelationEnabled();

    boolean isSubTaskRequirementsEnabled();

    boolean isTestCoverageEnabled();

    boolean isTestRepositoryEnabled();

    boolean isTestRunDatesEditable();

    boolean isTestRunTimeTrackingEnabled();

    boolean isTestRunViewRestricted();

    boolean isTestSetCoverageEnabled();

    boolean isTestStepsSavingEnabled();

    boolean isTimeTrackingEnabled();

    boolean isValidateCucumberScenariosEnabled();

    boolean isVersionScoped();

    boolean isXeaExecutionLinkEnabled();

    boolean isXeaExecutionLinkShown();

    boolean isXrayNotificationButtonEnabled();

    boolean isXrayNotificationEnabled();

    /**
     * Reads the stored settings. After a change made elsewhere, call markChanged first or the next
     * read may not see it.
     */
    void loadSettings();

    void markChanged();

    void removeChartProgress(String value);

    void setAddTestsToTestPlanEnabled(boolean enabled);

    /**
     * Set per context; isAsSubTasksEnabled reads the value back for the same context.
     */
    void setAsSubTasksEnabled(ActiveContext context, boolean enabled);

    void setBypassEnabled(ActiveContext context, boolean enabled);

    /**
     * This form sets the global value; the overload with an ActiveContext sets the value of that
     * context instead.
     */
    void setCanEditTestRunDates(boolean enabled);

    void setCanEditTestRunDates(ActiveContext context, boolean enabled);

    void setCanExecuteTestRunInline(boolean enabled);

    void setCanExecuteTestRunInline(ActiveContext context, boolean enabled);

    void setCanSetFinalTestRunStatus(boolean enabled);

    void setCanSetFinalTestRunStatus(ActiveContext context, boolean enabled);

    void setCanSetTimeTrackingValue(boolean enabled);

    void setChatSupportEnabled(boolean enabled);

    void setCucumberExportConsideringRequirementsEnabled(boolean enabled);

    void setCucumberExportFeatureName(String value);

    void setCucumberExportLanguage(String value);

    void setCucumberExportWithUnderscoresEnabled(boolean enabled);

    void setCucumberPreConditionPrefix(String value);

    void setCucumberRequirementPrefix(String value);

    void setCucumberTestPlanPrefix(String value);

    void setCucumberTestPrefix(String value);

    void setCucumberTestSetPrefix(String value);

    void setDefectAffectedVersionStrategy(ActiveContext context, boolean enabled);

    void setDefectAffectedVersionStrategy(Boolean enabled);

    void setDefectComponentStrategy(ComponentSource strategy);

    void setDefectDescriptionDefault(ActiveContext context, boolean enabled);

    void setDefectDescriptionDefaultValue(boolean enabled);

    void setDefectEnvironmentStrategy(DefectEnvironmentStrategy strategy);

    void setDefectLabelStrategy(DefectLabelStrategy strategy);

    void setDeleteTestDefinitionEnabled(boolean enabled);

    void setDisplayManualTestStepsTableLimitHeight(ActiveContext context, boolean enabled);

    void setDisplayManualTestStepsTableLimitHeightEnabled(boolean enabled);

    void setDisplayPreConditionBeforeTestDetails(ActiveContext context, boolean enabled);

    void setDisplayPreConditionBeforeTestDetailsEnabled(boolean enabled);

    void setDocGenBulkExportIssuesLimit(Integer value);

    /**
     * Set per context; isEpicStoryEnabled reads the value back for the same context.
     */
    void setEpicStoryEnabled(ActiveContext context, boolean enabled);

    void setEpicStoryRelationEnabled(boolean enabled);

    void setFlattenRequirements(boolean enabled);

    void setIncludePreviousVersions(boolean enabled);

    void setInwardLinkName(ActiveContext context, String value);

    void setIssueTypeMapping(String value);

    void setLinkClonedTestToTestPlanDefault(ActiveContext context, boolean enabled);

    void setLinkClonedTestToTestPlanDefaultValue(boolean enabled);

    void setLinkClonedTestToTestSetDefault(ActiveContext context, boolean enabled);

    void setLinkClonedTestToTestSetDefaultValue(boolean enabled);

    void setLinkDefectsWithRequirement(boolean enabled);

    void setLinkDefectsWithRequirement(ActiveContext context, boolean enabled);

    void setLinkDefectsWithTest(boolean enabled);

    void setLinkDefectsWithTest(ActiveContext context, boolean enabled);

    void setLinkDefectsWithTestExecution(boolean enabled);

    void setLinkDefectsWithTestExecution(ActiveContext context, boolean enabled);

    /**
     * Context form of the link type setting; getLinkTypeConfig reads it back for the same context.
     */
    void setLinkTypeConfig(ActiveContext context, ConfigStringValue value);

    void setMaxBulkByRequest(Integer value);

    void setMaxParameterValueSize(Integer value);

    void setMaxRequirementsByReport(Integer value);

    void setMaxResultsByRequest(Integer value);

    void setMaxTestsAddedToRequirement(Integer value);

    void setMaxTestsByTestPlan(Integer value);

    void setOutwardLinkName(ActiveContext context, String value);

    boolean setProjectColumnLayoutEnabled(long projectId, boolean enabled);

    boolean setProjectEnabled(long projectId, boolean enabled);

    boolean setProjectSettingEnabled(long projectId, boolean enabled);

    void setRequirementCoverageHistoricDays(int value);

    void setRequirementIssueTypes(String value);

    void setResolution(ActiveContext context, ConfigStringValue value);

    void setResolutionOption(String value);

    void setRestrictAutomatedTestRunStatus(boolean enabled);

    void setRestrictAutomatedTestRunStatus(ActiveContext context, boolean enabled);

    void setRestrictTestExecutionToAssignee(boolean enabled);

    void setRestrictTestExecutionToAssignee(ActiveContext context, boolean enabled);

    void setRestrictToAssignee(boolean enabled);

    void setShouldFailAllSteps(boolean enabled);

    void setShouldFailAllSteps(ActiveContext context, boolean enabled);

    void setShouldLogTestExecutionStatusActivity(boolean enabled);

    void setShouldLogTestExecutionStatusActivity(ActiveContext context, boolean enabled);

    void setShowXEAExecutionLink(boolean enabled);

    void setSubRequirementsAsSubTasksEnabled(boolean enabled);

    void setSubRequirementsLinkDescription(String value);

    void setSubRequirementsLinkOppositeDescription(String value);

    void setSubRequirementsLinkType(String value);

    void setTestEvolutionTestExecsLimit(Integer value);

    void setTestEvolutionTestsLimit(Integer value);

    void setTestRunsListLimit(Integer value);

    void setValidateCucumberScenariosEnabled(boolean enabled);

    /**
     * The context form takes a ConfigStringValue, while the global form below takes a plain
     * String.
     */
    void setWorkflowInProgressStatus(ActiveContext context, ConfigStringValue value);

    void setWorkflowInProgressStatus(String value);

    void setWorkflowResolvedStatus(ActiveContext context, ConfigStringValue value);

    void setWorkflowResolvedStatus(String value);

    void setXrayNotificationButtonEnabled(boolean enabled);

    void setXrayNotificationEnabled(boolean enabled);

    boolean shouldFailAllSteps();

    boolean shouldLogTestExecutionStatusActivity();

    boolean useFinalStatus();

    boolean useFinalStatuses();

    boolean useLatestFinalStatus();

    boolean useLatestStatus();

    boolean useSubTasksAsSubRequirements();

    boolean useTestRunStatusForRequirements();

    /**
     * Context forms of the defect strategy setters, taking the same types as the global forms
     * above.
     */
    void setDefectEnvironmentStrategy(ActiveContext context, DefectEnvironmentStrategy strategy);

    void setDefectLabelStrategy(ActiveContext context, DefectLabelStrategy strategy);

    void setDefectComponentStrategy(ActiveContext context, ComponentSource strategy);

    boolean isEnabledForProject(Long projectId);

    void setDynamicTestPlanCronExpression(String cronExpression);

    Long getMigrationBatchSizeLimit();
}
