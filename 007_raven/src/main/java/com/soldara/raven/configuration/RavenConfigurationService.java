package com.soldara.raven.configuration;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestSetAnalysisVersion;
import com.soldara.raven.requirement.RequirementCoverageStrategy;
import com.soldara.raven.requirement.RequirementStatusStrategy;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Raven's settings resolved against the host: link types, statuses, groups, roles and projects the settings
 * name, and the setters the administration pages save through. Values of a context are read and written where
 * an {@link ActiveContext} is passed.
 */
@RavenComponent
public interface RavenConfigurationService
{
    List<Group> getAllowedProjectIssueTypesGroups();

    List<Group> getAllowedProjectIssuesGroups();

    List<Group> getAllowedProjectNotificationGroups();

    List<ProjectRoleBean> getAllowedProjectRoles();

    List<ProjectRoleBean> getAllowedRepositoryRoles();

    Optional<String> getAlternativeTestsLinkTypeName();

    Optional<String> getArchiverUserKey();

    long getArchivingAgeDays();

    Integer getCalculatorThreadPoolSize();

    RavenConfiguration getConfiguration();

    Optional<String> getCoverageLinkTypeName();

    List<String> getDefaultTestPlanTestExecColumns();

    /**
     * The column ids of a default column layout in force in the context, in their order; empty when none is stored.
     */
    List<String> getDefaultColumnIds(RavenConfigurationKey layoutKey, ActiveContext context);

    List<IssueLinkType> getDefectIssueLinkTypes();

    Optional<String> getDefectLinkRelationship();

    Optional<String> getDefectLinkTypeName();

    List<IssueLinkType> getDefectLinkTypes();

    String getDesignWiseUrl();

    List<Status> getDisallowedExecutionStatuses();

    List<Status> getDisallowedExecutionTestStatuses();

    long getDynamicTestPlanSettings();

    List<String> getEnabledProjectIds();

    List<String> getEnabledProjects();

    List<String> getExcludedLabels();

    List<String> getExcludedRequirementLabels();

    List<Status> getExcludedRequirementStatuses();

    List<Status> getExcludedStatuses();

    int getFlatViewMaxIssues();

    List<String> getIgnoredRequirementLabels();

    List<Status> getIgnoredRequirementStatuses();

    List<Status> getIgnoredStatuses();

    List<Status> getIgnoredTestStatuses();

    int getMaxNumberOfExportIssues();

    int getMaxParamValueLength();

    int getMaxParamValueSize();

    List<String> getNotDisplayableLabels();

    List<String> getNotDisplayableStatuses();

    List<TestRunStatus> getNotificationStatuses();

    List<TestRunStatus> getNotifyWithTestStatuses();

    int getParamValueCharLimit();

    List<String> getRequirementLabels();

    Optional<Long> getRequirementLinkTypeId();

    Collection<IssueLinkType> getRequirementLinkTypes();

    List<String> getRequirementProjectIds();

    List<String> getRequirementStatusProjectIds();

    Optional<String> getTestExecutionLinkTypeName();

    List<String> getTestIssueStatuses();

    Optional<String> getTestLinkType();

    Optional<String> getTestLinkTypeName();

    Optional<String> getTestSetLinkType();

    Optional<String> getTestsLinkTypeInward();

    Optional<String> getTestsLinkTypeName();

    Optional<String> getTestsLinkTypeOutward();

    Collection<IssueLinkType> getTestsLinkTypes();

    Collection<IssueLinkType> getAlternativeTestsLinkTypes();

    List<Status> getUnexecutableStatuses();

    boolean isAddTestsToPlanByDefault();

    boolean isAnalyticsEnabled();

    boolean isDocumentGeneratorEnabled();

    boolean isEnabled();

    boolean isTestRepositoryEnabled();

    boolean isTestRepositoryOrderEnabled();

    boolean isTestRunCustomFieldPageDisplayed();

    boolean isTestSetRequirementCoverageStrategyEnabled();

    boolean isTestStepCustomFieldPageDisplayed();

    boolean isTestVersioningEnabled();

    boolean saveAnalysisGroup(AnalysisGroup analysisGroup);

    /**
     * Two forms: with a context the value of that context is saved, without one the global value.
     */
    boolean saveDefectIssueTypeIds(ActiveContext context, String value);

    boolean saveDefectIssueTypeIds(String value);

    void saveDesignWiseUrl(String value);

    void saveIgnoredRequirementLabelIds(String value);

    void saveIgnoredRequirementStatusIds(String value);

    boolean saveIgnoredTestStatusIds(String value);

    boolean saveIssueTypeIds(ActiveContext context, String value);

    /**
     * These column savers take the value first and the context second, the reverse of the context
     * setters elsewhere in this interface. Keep that order in new ones.
     */
    void savePlanTestColumnIds(String value, ActiveContext context);

    void savePlanTestExecColumnIds(String value, ActiveContext context);

    void saveProjectTestColumnIds(String value, ActiveContext context);

    void saveProjectTestExecColumnIds(String value, ActiveContext context);

    void saveProjectTestPlanColumnIds(String value, ActiveContext context);

    void saveProjectTestSetColumnIds(String value, ActiveContext context);

    boolean saveRequirementCoverageStrategy(RequirementCoverageStrategy requirementCoverageStrategy, boolean enabled);

    boolean saveRequirementIssueTypeIds(String value);

    boolean saveRequirementStatusStrategy(RequirementStatusStrategy requirementStatusStrategy);

    void saveTestCoverageColumnIds(String value, ActiveContext context);

    void saveTestExecTestColumnIds(String value, ActiveContext context);

    void saveTestPreConditionColumnIds(String value, ActiveContext context);

    void saveTestSetAnalysisVersion(TestSetAnalysisVersion testSetAnalysisVersion);

    void saveTestSetTestColumnIds(String value, ActiveContext context);

    void saveTestTestExecColumnIds(String value, ActiveContext context);

    void saveTestTestPlanColumnIds(String value, ActiveContext context);

    void saveTestTestSetColumnIds(String value, ActiveContext context);

    void setAllowedProjectIssueTypesGroupNames(String value);

    void setAllowedProjectIssueTypesGroups(String value);

    void setAllowedProjectNotificationGroupNames(String value);

    void setAllowedRepositoryRoleIds(String value);

    void setAllowedRepositoryRoles(String value);

    void setAutomatedStepsLibraryEnabled(boolean enabled);

    void setCalculatorThreadPoolSize(Integer value);

    void setCanSetTimeTrackingValue(ActiveContext context, boolean enabled);

    /**
     * The setDefault column setters take no context and write the global layouts; the save column
     * methods write the layout of a context.
     */
    void setDefaultProjectTestColumnIds(String value);

    void setDefaultProjectTestExecColumnIds(String value);

    void setDefaultProjectTestPlanColumnIds(String value);

    void setDefaultProjectTestSetColumnIds(String value);

    void setDefaultTestCoverageColumnIds(String value);

    void setDefaultTestExecTestColumnIds(String value);

    void setDefaultTestExecTestColumns(String value);

    void setDefaultTestPlanTestColumnIds(String value);

    void setDefaultTestPlanTestColumns(String value);

    void setDefaultTestPlanTestExecColumnIds(String value);

    void setDefaultTestPreConditionColumnIds(String value);

    void setDefaultTestSetTestColumnIds(String value);

    void setDefaultTestSetTestColumns(String value);

    void setDefaultTestTestExecColumnIds(String value);

    void setDefaultTestTestExecColumns(String value);

    void setDefaultTestTestPlanColumnIds(String value);

    void setDefaultTestTestSetColumnIds(String value);

    /**
     * String forms of the execution status settings; the context forms at the end take Status
     * objects instead.
     */
    void setDisallowedExecutionStatusIds(String value);

    void setDisallowedExecutionStatuses(String value);

    void setDisallowedExecutionTestStatusIds(String value);

    void setDisallowedExecutionTestStatuses(String value);

    void setDocumentGeneratorEnabled(boolean enabled);

    void setLastRunTime(long projectId);

    void setNotifyWithTestStatusIds(String value);

    void setRavenAnalyticsEnabled(boolean enabled);

    void setShouldDisplayTestRunCustomFieldPage(boolean enabled);

    void setShouldDisplayTestStepCustomFieldPage(boolean enabled);

    void setTestRepositoryEnabled(boolean enabled);

    void setTestRunCustomFieldPageDisplayed(boolean enabled);

    void setTestStepCustomFieldPageDisplayed(boolean enabled);

    void setTimeTrackingEnabled(boolean enabled);

    void setTimeTrackingEnabled(ActiveContext context, boolean enabled);

    boolean shouldDisplayTestRunCustomFieldPage();

    boolean shouldDisplayTestStepCustomFieldPage();

    boolean updateConsiderOnlyFinalStatuses(boolean enabled);

    boolean updateIssueTypeMappingEnabled(long projectId, boolean enabled);

    /**
     * Takes resolved Status objects for one context, where the global setters above take a String.
     */
    void setDisallowedExecutionStatuses(ActiveContext context, List<Status> statuses);

    void setDisallowedExecutionTestStatuses(ActiveContext context, List<Status> statuses);
}
