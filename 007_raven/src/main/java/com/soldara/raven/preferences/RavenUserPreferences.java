package com.soldara.raven.preferences;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.preferences.beans.RequirementCoverageProjectPanelPreferences;
import com.soldara.raven.preferences.beans.RequirementScopePreferences;
import com.soldara.raven.preferences.beans.RequirementTestCoveragePreferences;
import com.soldara.raven.preferences.beans.SimpleProjectPanelPreferences;
import com.soldara.raven.preferences.beans.TestExecProjectPanelPreferences;
import com.soldara.raven.preferences.beans.TestExecutionReportPreferences;
import com.soldara.raven.preferences.beans.TestPlanProjectPanelPreferences;
import com.soldara.raven.preferences.beans.TestPlanReportPreferences;
import com.soldara.raven.preferences.beans.TestRunsReportPreferences;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * What each user last chose in Raven's screens: report scopes and filters, panel filters, issue view filters,
 * columns and display choices. Global values and values per project are kept apart. Reads for an anonymous user
 * give the defaults, writes for one are ignored. Filter pairs are (filter values, JQL).
 */
@RavenComponent
public interface RavenUserPreferences
{
    /**
     * Whether the "how to read" help of a report is shown.
     */
    enum HowToReadMode
    {
        /**
         * getHowToRead answers with these lower-case names, so renaming a constant changes what
         * callers get.
         */
        enabled,
        disabled
    }

    void setHowToRead(ApplicationUser user, HowToReadMode mode);

    /**
     * The name of the mode, enabled when never set.
     */
    String getHowToRead(ApplicationUser user);

    /**
     * Takes the same enum as setHowToRead.
     */
    void setHowToReadMode(ApplicationUser user, HowToReadMode mode);

    /**
     * Answers with a mode name, as getHowToRead does.
     */
    String getHowToReadMode(ApplicationUser user);

    /**
     * (hidden fields, JQL map), both null when never saved.
     */
    Pair<String, String> getDynamicFilterPreferences(ApplicationUser user, String projectId);

    /**
     * The project is named by its id here, unlike the methods that take a Project.
     */
    void saveDynamicFilterPreferences(ApplicationUser user, String projectId, String hiddenFields, String jqlMap);

    /**
     * The methods without a project act on the global filters, and those taking a Project act on
     * that project's filters, which are kept apart.
     */
    String getDynamicFilters(ApplicationUser user);

    String getGlobalDynamicFilters(ApplicationUser user);

    void saveDynamicFilters(ApplicationUser user, String filters);

    void setDynamicFilters(ApplicationUser user, String filters);

    void setGlobalDynamicFilters(ApplicationUser user, String filters);

    String getDynamicFilters(ApplicationUser user, Project project);

    String getProjectDynamicFilters(ApplicationUser user, Project project);

    void saveProjectDynamicFilters(ApplicationUser user, Project project, String filters);

    void setDynamicFilters(ApplicationUser user, Project project, String filters);

    void setProjectDynamicFilters(ApplicationUser user, Project project, String filters);

    /**
     * Without a project these read or write the global scope. With one, they read or write that
     * project's scope.
     */
    RequirementScopePreferences getGlobalRequirementScopePreferences(ApplicationUser user);

    RequirementScopePreferences getRequirementScope(ApplicationUser user);

    RequirementScopePreferences getScopePreferences(ApplicationUser user);

    void setGlobalRequirementScopePreferences(ApplicationUser user, RequirementScopePreferences scope);

    void saveRequirementScope(ApplicationUser user, RequirementScopePreferences scope);

    void setScopePreferences(ApplicationUser user, RequirementScopePreferences scope);

    RequirementScopePreferences getProjectRequirementScope(ApplicationUser user, Project project);

    RequirementScopePreferences getProjectScopePreferences(ApplicationUser user, Project project);

    RequirementScopePreferences getRequirementScopePreferences(ApplicationUser user, Project project);

    void saveProjectRequirementScope(ApplicationUser user, Project project, RequirementScopePreferences scope);

    void setProjectScopePreferences(ApplicationUser user, Project project, RequirementScopePreferences scope);

    void setRequirementScopePreferences(ApplicationUser user, Project project, RequirementScopePreferences scope);

    /**
     * The report last viewed in the project, else the one last viewed across projects.
     */
    String getLastReportKey(ApplicationUser user, Project project);

    /**
     * The setters taking a project record the report last viewed in it. Those without one record
     * the report last viewed across projects, which getLastReportKey falls back to.
     */
    void setLastReport(ApplicationUser user, Project project, String reportKey);

    void setLastViewedProjectReport(ApplicationUser user, Project project, String reportKey);

    void setProjectLastViewedReport(ApplicationUser user, Project project, String reportKey);

    void saveLastProjectReport(ApplicationUser user, Project project, String reportKey);

    void setSelectedChartForProject(ApplicationUser user, Project project, String reportKey);

    void setLastGlobalReport(ApplicationUser user, String reportKey);

    void setLastViewedReport(ApplicationUser user, String reportKey);

    void saveLastReport(ApplicationUser user, String reportKey);

    void setSelectedChart(ApplicationUser user, String reportKey);

    /**
     * Remembers the project a report was last shown for.
     */
    void saveReportProject(ApplicationUser user, Project project, String reportKey);

    /**
     * Forgets the project that saveReportProject kept for this report.
     */
    void clearReportProject(ApplicationUser user, String reportKey);

    /**
     * The project is given by its id, as a string.
     */
    RequirementTestCoveragePreferences getTestCoveragePreferences(ApplicationUser user, String projectId);

    void saveTestCoveragePreferences(ApplicationUser user, RequirementTestCoveragePreferences preferences, String projectId);

    /**
     * The column keys the user chose, empty when none.
     */
    List<String> getTestPlanTestExecColumns(ApplicationUser user);

    void setTestPlanTestExecColumns(ApplicationUser user, List<String> columns);

    /**
     * Afterwards the getter answers with an empty list, per its rule.
     */
    void resetTestPlanTestExecColumns(ApplicationUser user);

    /**
     * The column keys the user chose for the named column layout, null when never saved.
     */
    List<String> getColumns(ApplicationUser user, String layout);

    void setColumns(ApplicationUser user, String layout, List<String> columns);

    /**
     * Afterwards getColumns gives null for this layout, as if it was never saved.
     */
    void resetColumns(ApplicationUser user, String layout);

    void saveColumnSortPreferences(ApplicationUser user, ColumnSortPreferences preferences);

    /**
     * An Optional, so callers must handle a user who never saved a sort.
     */
    Optional<ColumnSortPreferences> getColumnSortPreferences(ApplicationUser user);

    /**
     * Of the logged-in user; the first mode when never set.
     */
    ViewMode getViewMode();

    /**
     * Like getViewMode, it has no user argument.
     */
    void setViewMode(ViewMode viewMode);

    /**
     * Has no user argument either.
     */
    boolean isTestStepViewCollapsed();

    void setTestStepViewCollapsed(boolean collapsed);

    /**
     * True until the user dismissed the onboarding.
     */
    boolean isShowOnboarding(ApplicationUser user);

    /**
     * isShowOnboarding stays false for this user afterwards.
     */
    void hideOnboarding(ApplicationUser user);

    /**
     * Whether a test run shows its steps' defects, evidence and embedded evidence; true until the user hid them.
     */
    boolean getShowStepDefects(ApplicationUser user);

    boolean getShowStepEvidence(ApplicationUser user);

    boolean getShowEmbeddedEvidence(ApplicationUser user);

    /**
     * Each hide makes its getter false, and the matching show makes it true again.
     */
    void hideEmbeddedEvidence(ApplicationUser user);

    void showEmbeddedEvidence(ApplicationUser user);

    void hideStepDefects(ApplicationUser user);

    void showStepDefects(ApplicationUser user);

    void hideStepEvidence(ApplicationUser user);

    void showStepEvidence(ApplicationUser user);

    /**
     * The filters of a test's test runs panel.
     */
    void saveFilter(ApplicationUser user, Long issueId, String filters, String jql);

    Pair<String, String> getTestRunsFilterOptions(ApplicationUser user, Long issueId);

    /**
     * The filters of a test execution's tests panel.
     */
    void saveTestExecFilters(ApplicationUser user, Long issueId, String filters, String jql);

    Pair<String, String> getFilterPreference(ApplicationUser user, Long issueId);

    Pair<String, String> getTestRunFilter(ApplicationUser user, Long issueId);

    /**
     * The filters of a test plan's tests panel.
     */
    void saveTestPlanFilters(ApplicationUser user, Long issueId, String filters, String jql);

    Pair<String, String> getTestsFilterOptions(ApplicationUser user, Long issueId);

    /**
     * The global and per-project report choices are separate. The getters return an Optional, so a
     * user with nothing saved must be handled.
     */
    void saveGlobalTestPlanReportPreferences(ApplicationUser user, TestPlanReportPreferences preferences);

    void saveTestPlanReportPreferences(ApplicationUser user, Project project, TestPlanReportPreferences preferences);

    Optional<TestPlanReportPreferences> getGlobalTestPlanReportPreferences(ApplicationUser user);

    Optional<TestPlanReportPreferences> getTestPlanReportPreferences(ApplicationUser user, Project project);

    void saveGlobalTestExecutionReportPreferences(ApplicationUser user, TestExecutionReportPreferences preferences);

    void saveTestExecutionReportPreferences(ApplicationUser user, Project project, TestExecutionReportPreferences preferences);

    Optional<TestExecutionReportPreferences> getGlobalTestExecutionReportPreferences(ApplicationUser user);

    Optional<TestExecutionReportPreferences> getTestExecutionReportPreferences(ApplicationUser user, Project project);

    void setTestRunsReportPreferences(ApplicationUser user, TestRunsReportPreferences preferences);

    void setProjectTestRunsReportPreferences(ApplicationUser user, Project project, TestRunsReportPreferences preferences);

    Optional<TestRunsReportPreferences> getTestRunsReportPreferences(ApplicationUser user);

    Optional<TestRunsReportPreferences> getProjectTestRunsReportPreferences(ApplicationUser user, Project project);

    void setTestPlanProjectPanelPreferences(ApplicationUser user, Project project, TestPlanProjectPanelPreferences preferences);

    /**
     * These panel getters return a bean, not an Optional.
     */
    TestPlanProjectPanelPreferences getTestPlanProjectPanelPreferences(ApplicationUser user, Project project);

    void saveProjectPanelPreferences(ApplicationUser user, Project project, SimpleProjectPanelPreferences preferences);

    SimpleProjectPanelPreferences getTestProjectPanelPreferences(ApplicationUser user, Project project);

    SimpleProjectPanelPreferences getTestSetProjectPanelPreferences(ApplicationUser user, Project project);

    void setTestExecProjectPanelPreferences(ApplicationUser user, Project project, TestExecProjectPanelPreferences preferences);

    TestExecProjectPanelPreferences getTestExecProjectPanelPreferences(ApplicationUser user, Project project);

    void savePreferences(ApplicationUser user, Project project, RequirementCoverageProjectPanelPreferences preferences);

    RequirementCoverageProjectPanelPreferences getRequirementCoveragePreferences(ApplicationUser user, Project project);

    /**
     * getLastTestPlanAccessed answers with the plan's key, not the Issue.
     */
    void setLastAccessedTestPlan(ApplicationUser user, Project project, Issue testPlan);

    void setLastTestPlanAccessed(ApplicationUser user, Project project, Issue testPlan);

    /**
     * The key of the test plan last opened in the project, null when none.
     */
    String getLastTestPlanAccessed(ApplicationUser user, Project project);

    void setAttachScreenshotTip(ApplicationUser user, String state);

    String getAttachLinkTip(ApplicationUser user);
}
