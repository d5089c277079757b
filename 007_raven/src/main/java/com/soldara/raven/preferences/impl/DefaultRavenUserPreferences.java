package com.soldara.raven.preferences.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.ViewMode;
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
import com.soldara.raven.util.RavenProperties;
import com.soldara.raven.util.UserUtil;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each user's preferences as JSON texts in the plug-in's properties, under keys made of the user's key, the
 * preference's name and, where it applies, the project or issue id.
 */
public class DefaultRavenUserPreferences implements RavenUserPreferences
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultRavenUserPreferences.class);

    /**
     * A key is PREFIX + user key + "." + name. For example, user key "u1" with name
     * "test-plan-report.10000" gives "raven.user-preferences.u1.test-plan-report.10000". Changing
     * this prefix or any name below orphans every value already stored.
     */
    private static final String PREFIX = "raven.user-preferences.";
    /**
     * Column lists are stored as a JSON array of strings.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() { }.getType();
    /**
     * This type reads any JSON string array. readPair then accepts only an array of exactly two
     * elements.
     */
    private static final Type STRING_PAIR = new TypeToken<String[]>() { }.getType();

    /**
     * One Gson instance serves every call. Gson is thread-safe once built.
     */
    private final Gson gson = new Gson();

    /**
     * A null mode throws NullPointerException when it is turned into its name.
     */
    @Override
    public void setHowToRead(ApplicationUser user, HowToReadMode mode)
    {
        write(user, "how-to-read", mode.name());
    }

    /**
     * Falls back to enabled when nothing is stored or the user is null.
     */
    @Override
    public String getHowToRead(ApplicationUser user)
    {
        return Optional.ofNullable(read(user, "how-to-read")).orElse(HowToReadMode.enabled.name());
    }

    @Override
    public void setHowToReadMode(ApplicationUser user, HowToReadMode mode)
    {
        setHowToRead(user, mode);
    }

    @Override
    public String getHowToReadMode(ApplicationUser user)
    {
        return getHowToRead(user);
    }

    /**
     * Never returns null. An absent, unreadable or wrongly sized entry gives a pair of two nulls.
     * The projectId is used as given, so a null id reads "dynamic-filter-preferences.null".
     */
    @Override
    public Pair<String, String> getDynamicFilterPreferences(ApplicationUser user, String projectId)
    {
        return Optional.ofNullable(readPair(user, "dynamic-filter-preferences." + projectId))
                .orElseGet(() -> Pair.of(null, null));
    }

    /**
     * Saving two nulls removes the entry, which then reads back as a pair of nulls.
     */
    @Override
    public void saveDynamicFilterPreferences(ApplicationUser user, String projectId, String hiddenFields, String jqlMap)
    {
        writePair(user, "dynamic-filter-preferences." + projectId, hiddenFields, jqlMap);
    }

    @Override
    public String getDynamicFilters(ApplicationUser user)
    {
        return read(user, "dynamic-filters");
    }

    @Override
    public String getGlobalDynamicFilters(ApplicationUser user)
    {
        return getDynamicFilters(user);
    }

    @Override
    public void saveDynamicFilters(ApplicationUser user, String filters)
    {
        write(user, "dynamic-filters", filters);
    }

    @Override
    public void setDynamicFilters(ApplicationUser user, String filters)
    {
        saveDynamicFilters(user, filters);
    }

    @Override
    public void setGlobalDynamicFilters(ApplicationUser user, String filters)
    {
        saveDynamicFilters(user, filters);
    }

    /**
     * The key is "dynamic-filters." followed by the project id. A null project uses
     * "dynamic-filters.none", which is kept apart from the global "dynamic-filters" entry.
     */
    @Override
    public String getDynamicFilters(ApplicationUser user, Project project)
    {
        return read(user, projectName("dynamic-filters", project));
    }

    @Override
    public String getProjectDynamicFilters(ApplicationUser user, Project project)
    {
        return getDynamicFilters(user, project);
    }

    @Override
    public void saveProjectDynamicFilters(ApplicationUser user, Project project, String filters)
    {
        write(user, projectName("dynamic-filters", project), filters);
    }

    @Override
    public void setDynamicFilters(ApplicationUser user, Project project, String filters)
    {
        saveProjectDynamicFilters(user, project, filters);
    }

    @Override
    public void setProjectDynamicFilters(ApplicationUser user, Project project, String filters)
    {
        saveProjectDynamicFilters(user, project, filters);
    }

    /**
     * Returns null, not an empty bean, when nothing readable is stored.
     */
    @Override
    public RequirementScopePreferences getGlobalRequirementScopePreferences(ApplicationUser user)
    {
        return readBean(user, "requirement-scope", RequirementScopePreferences.class).orElse(null);
    }

    @Override
    public RequirementScopePreferences getRequirementScope(ApplicationUser user)
    {
        return getGlobalRequirementScopePreferences(user);
    }

    @Override
    public RequirementScopePreferences getScopePreferences(ApplicationUser user)
    {
        return getGlobalRequirementScopePreferences(user);
    }

    @Override
    public void setGlobalRequirementScopePreferences(ApplicationUser user, RequirementScopePreferences scope)
    {
        writeBean(user, "requirement-scope", scope);
    }

    @Override
    public void saveRequirementScope(ApplicationUser user, RequirementScopePreferences scope)
    {
        setGlobalRequirementScopePreferences(user, scope);
    }

    @Override
    public void setScopePreferences(ApplicationUser user, RequirementScopePreferences scope)
    {
        setGlobalRequirementScopePreferences(user, scope);
    }

    @Override
    public RequirementScopePreferences getProjectRequirementScope(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("requirement-scope", project), RequirementScopePreferences.class).orElse(null);
    }

    @Override
    public RequirementScopePreferences getProjectScopePreferences(ApplicationUser user, Project project)
    {
        return getProjectRequirementScope(user, project);
    }

    @Override
    public RequirementScopePreferences getRequirementScopePreferences(ApplicationUser user, Project project)
    {
        return getProjectRequirementScope(user, project);
    }

    @Override
    public void saveProjectRequirementScope(ApplicationUser user, Project project, RequirementScopePreferences scope)
    {
        writeBean(user, projectName("requirement-scope", project), scope);
    }

    @Override
    public void setProjectScopePreferences(ApplicationUser user, Project project, RequirementScopePreferences scope)
    {
        saveProjectRequirementScope(user, project, scope);
    }

    @Override
    public void setRequirementScopePreferences(ApplicationUser user, Project project, RequirementScopePreferences scope)
    {
        saveProjectRequirementScope(user, project, scope);
    }

    /**
     * The project's own entry wins. When the project is null or has no entry, the global
     * "last-report" entry is used.
     */
    @Override
    public String getLastReportKey(ApplicationUser user, Project project)
    {
        String projectReport = project == null ? null : read(user, projectName("last-report", project));
        return projectReport != null ? projectReport : read(user, "last-report");
    }

    @Override
    public void setLastReport(ApplicationUser user, Project project, String reportKey)
    {
        write(user, projectName("last-report", project), reportKey);
    }

    @Override
    public void setLastViewedProjectReport(ApplicationUser user, Project project, String reportKey)
    {
        setLastReport(user, project, reportKey);
    }

    @Override
    public void setProjectLastViewedReport(ApplicationUser user, Project project, String reportKey)
    {
        setLastReport(user, project, reportKey);
    }

    @Override
    public void saveLastProjectReport(ApplicationUser user, Project project, String reportKey)
    {
        setLastReport(user, project, reportKey);
    }

    @Override
    public void setSelectedChartForProject(ApplicationUser user, Project project, String reportKey)
    {
        setLastReport(user, project, reportKey);
    }

    @Override
    public void setLastGlobalReport(ApplicationUser user, String reportKey)
    {
        write(user, "last-report", reportKey);
    }

    @Override
    public void setLastViewedReport(ApplicationUser user, String reportKey)
    {
        setLastGlobalReport(user, reportKey);
    }

    @Override
    public void saveLastReport(ApplicationUser user, String reportKey)
    {
        setLastGlobalReport(user, reportKey);
    }

    @Override
    public void setSelectedChart(ApplicationUser user, String reportKey)
    {
        setLastGlobalReport(user, reportKey);
    }

    /**
     * Stores the project id as text under the report key. A null project removes the entry, the
     * same as clearReportProject does.
     */
    @Override
    public void saveReportProject(ApplicationUser user, Project project, String reportKey)
    {
        write(user, "report-project." + reportKey, project == null ? null : String.valueOf(project.getId()));
    }

    @Override
    public void clearReportProject(ApplicationUser user, String reportKey)
    {
        write(user, "report-project." + reportKey, null);
    }

    @Override
    public RequirementTestCoveragePreferences getTestCoveragePreferences(ApplicationUser user, String projectId)
    {
        return readBean(user, "test-coverage." + projectId, RequirementTestCoveragePreferences.class).orElse(null);
    }

    @Override
    public void saveTestCoveragePreferences(ApplicationUser user, RequirementTestCoveragePreferences preferences, String projectId)
    {
        writeBean(user, "test-coverage." + projectId, preferences);
    }

    /**
     * Returns an empty list, never null, when nothing is stored or the JSON is unreadable.
     * getColumns returns null in the same case.
     */
    @Override
    public List<String> getTestPlanTestExecColumns(ApplicationUser user)
    {
        String json = read(user, "test-plan-test-exec-columns");
        List<String> columns = json == null ? null : fromJson(json, STRING_LIST);
        return columns == null ? Collections.emptyList() : columns;
    }

    /**
     * A null list removes the entry, so the getter falls back to the empty list.
     */
    @Override
    public void setTestPlanTestExecColumns(ApplicationUser user, List<String> columns)
    {
        writeBean(user, "test-plan-test-exec-columns", columns);
    }

    @Override
    public void resetTestPlanTestExecColumns(ApplicationUser user)
    {
        write(user, "test-plan-test-exec-columns", null);
    }

    /**
     * The key is the layout plus "-columns": "test-plan" gives "test-plan-columns". The layout
     * "test-plan-test-exec" therefore shares its entry with getTestPlanTestExecColumns.
     */
    @Override
    public List<String> getColumns(ApplicationUser user, String layout)
    {
        String json = read(user, layout + "-columns");
        return json == null ? null : fromJson(json, STRING_LIST);
    }

    @Override
    public void setColumns(ApplicationUser user, String layout, List<String> columns)
    {
        writeBean(user, layout + "-columns", columns);
    }

    @Override
    public void resetColumns(ApplicationUser user, String layout)
    {
        write(user, layout + "-columns", null);
    }

    /**
     * Empty when nothing is stored, the user is null or the JSON is unreadable.
     */
    @Override
    public Optional<ColumnSortPreferences> getColumnSortPreferences(ApplicationUser user)
    {
        return readBean(user, "column-sort", ColumnSortPreferences.class);
    }

    @Override
    public void saveColumnSortPreferences(ApplicationUser user, ColumnSortPreferences preferences)
    {
        writeBean(user, "column-sort", preferences);
    }

    /**
     * Works on the logged-in user. With no such user, no stored value, or a value ViewMode.ofValue
     * does not accept, it returns the first ViewMode constant. Reordering that enum changes the
     * default.
     */
    @Override
    public ViewMode getViewMode()
    {
        String value = read(UserUtil.getLoggedInUser(), "view-mode");
        return value == null ? ViewMode.values()[0] : ViewMode.ofValue(value).orElse(ViewMode.values()[0]);
    }

    /**
     * With no logged-in user nothing is written. A null viewMode throws NullPointerException.
     */
    @Override
    public void setViewMode(ViewMode viewMode)
    {
        write(UserUtil.getLoggedInUser(), "view-mode", viewMode.name());
    }

    /**
     * Boolean.parseBoolean gives false for null, so the view reads as not collapsed until
     * something is stored.
     */
    @Override
    public boolean isTestStepViewCollapsed()
    {
        return Boolean.parseBoolean(read(UserUtil.getLoggedInUser(), "test-step-view-collapsed"));
    }

    @Override
    public void setTestStepViewCollapsed(boolean collapsed)
    {
        write(UserUtil.getLoggedInUser(), "test-step-view-collapsed", String.valueOf(collapsed));
    }

    /**
     * True unless exactly "false" is stored, so a new user or a null user sees onboarding.
     */
    @Override
    public boolean isShowOnboarding(ApplicationUser user)
    {
        return !"false".equals(read(user, "show-onboarding"));
    }

    @Override
    public void hideOnboarding(ApplicationUser user)
    {
        write(user, "show-onboarding", "false");
    }

    /**
     * These flags are stored inverted, as "hide-…" entries. No entry means shown, and the show
     * methods remove the entry rather than writing "false".
     */
    @Override
    public boolean getShowStepDefects(ApplicationUser user)
    {
        return !"true".equals(read(user, "hide-step-defects"));
    }

    @Override
    public boolean getShowStepEvidence(ApplicationUser user)
    {
        return !"true".equals(read(user, "hide-step-evidence"));
    }

    @Override
    public boolean getShowEmbeddedEvidence(ApplicationUser user)
    {
        return !"true".equals(read(user, "hide-embedded-evidence"));
    }

    @Override
    public void hideEmbeddedEvidence(ApplicationUser user)
    {
        write(user, "hide-embedded-evidence", "true");
    }

    @Override
    public void showEmbeddedEvidence(ApplicationUser user)
    {
        write(user, "hide-embedded-evidence", null);
    }

    @Override
    public void hideStepDefects(ApplicationUser user)
    {
        write(user, "hide-step-defects", "true");
    }

    @Override
    public void showStepDefects(ApplicationUser user)
    {
        write(user, "hide-step-defects", null);
    }

    @Override
    public void hideStepEvidence(ApplicationUser user)
    {
        write(user, "hide-step-evidence", "true");
    }

    @Override
    public void showStepEvidence(ApplicationUser user)
    {
        write(user, "hide-step-evidence", null);
    }

    /**
     * Stored as a two-element JSON array [filters, jql] under the issue id. A null issueId gives
     * the key "test-runs-filter.null", and two nulls remove the entry.
     */
    @Override
    public void saveFilter(ApplicationUser user, Long issueId, String filters, String jql)
    {
        writePair(user, "test-runs-filter." + issueId, filters, jql);
    }

    /**
     * Returns null, not a pair of nulls, when nothing usable is stored.
     */
    @Override
    public Pair<String, String> getTestRunsFilterOptions(ApplicationUser user, Long issueId)
    {
        return readPair(user, "test-runs-filter." + issueId);
    }

    @Override
    public void saveTestExecFilters(ApplicationUser user, Long issueId, String filters, String jql)
    {
        writePair(user, "test-exec-filter." + issueId, filters, jql);
    }

    @Override
    public Pair<String, String> getFilterPreference(ApplicationUser user, Long issueId)
    {
        return readPair(user, "test-exec-filter." + issueId);
    }

    @Override
    public Pair<String, String> getTestRunFilter(ApplicationUser user, Long issueId)
    {
        return getFilterPreference(user, issueId);
    }

    @Override
    public void saveTestPlanFilters(ApplicationUser user, Long issueId, String filters, String jql)
    {
        writePair(user, "test-plan-filter." + issueId, filters, jql);
    }

    @Override
    public Pair<String, String> getTestsFilterOptions(ApplicationUser user, Long issueId)
    {
        return readPair(user, "test-plan-filter." + issueId);
    }

    /**
     * Global report preferences are stored apart from each project's, whose keys end in the
     * project id or "none". The readers never fall back from one to the other.
     */
    @Override
    public void saveGlobalTestPlanReportPreferences(ApplicationUser user, TestPlanReportPreferences preferences)
    {
        writeBean(user, "test-plan-report", preferences);
    }

    @Override
    public void saveTestPlanReportPreferences(ApplicationUser user, Project project, TestPlanReportPreferences preferences)
    {
        writeBean(user, projectName("test-plan-report", project), preferences);
    }

    @Override
    public Optional<TestPlanReportPreferences> getGlobalTestPlanReportPreferences(ApplicationUser user)
    {
        return readBean(user, "test-plan-report", TestPlanReportPreferences.class);
    }

    @Override
    public Optional<TestPlanReportPreferences> getTestPlanReportPreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("test-plan-report", project), TestPlanReportPreferences.class);
    }

    @Override
    public void saveGlobalTestExecutionReportPreferences(ApplicationUser user, TestExecutionReportPreferences preferences)
    {
        writeBean(user, "test-execution-report", preferences);
    }

    @Override
    public void saveTestExecutionReportPreferences(ApplicationUser user, Project project, TestExecutionReportPreferences preferences)
    {
        writeBean(user, projectName("test-execution-report", project), preferences);
    }

    @Override
    public Optional<TestExecutionReportPreferences> getGlobalTestExecutionReportPreferences(ApplicationUser user)
    {
        return readBean(user, "test-execution-report", TestExecutionReportPreferences.class);
    }

    @Override
    public Optional<TestExecutionReportPreferences> getTestExecutionReportPreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("test-execution-report", project), TestExecutionReportPreferences.class);
    }

    @Override
    public void setTestRunsReportPreferences(ApplicationUser user, TestRunsReportPreferences preferences)
    {
        writeBean(user, "test-runs-report", preferences);
    }

    @Override
    public void setProjectTestRunsReportPreferences(ApplicationUser user, Project project, TestRunsReportPreferences preferences)
    {
        writeBean(user, projectName("test-runs-report", project), preferences);
    }

    @Override
    public Optional<TestRunsReportPreferences> getTestRunsReportPreferences(ApplicationUser user)
    {
        return readBean(user, "test-runs-report", TestRunsReportPreferences.class);
    }

    @Override
    public Optional<TestRunsReportPreferences> getProjectTestRunsReportPreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("test-runs-report", project), TestRunsReportPreferences.class);
    }

    @Override
    public void setTestPlanProjectPanelPreferences(ApplicationUser user, Project project, TestPlanProjectPanelPreferences preferences)
    {
        writeBean(user, projectName("test-plan-panel", project), preferences);
    }

    @Override
    public TestPlanProjectPanelPreferences getTestPlanProjectPanelPreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("test-plan-panel", project), TestPlanProjectPanelPreferences.class).orElse(null);
    }

    @Override
    public void saveProjectPanelPreferences(ApplicationUser user, Project project, SimpleProjectPanelPreferences preferences)
    {
        writeBean(user, projectName("project-panel", project), preferences);
    }

    @Override
    public SimpleProjectPanelPreferences getTestProjectPanelPreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("project-panel", project), SimpleProjectPanelPreferences.class).orElse(null);
    }

    @Override
    public SimpleProjectPanelPreferences getTestSetProjectPanelPreferences(ApplicationUser user, Project project)
    {
        return getTestProjectPanelPreferences(user, project);
    }

    @Override
    public void setTestExecProjectPanelPreferences(ApplicationUser user, Project project, TestExecProjectPanelPreferences preferences)
    {
        writeBean(user, projectName("test-exec-panel", project), preferences);
    }

    @Override
    public TestExecProjectPanelPreferences getTestExecProjectPanelPreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("test-exec-panel", project), TestExecProjectPanelPreferences.class).orElse(null);
    }

    @Override
    public void savePreferences(ApplicationUser user, Project project, RequirementCoverageProjectPanelPreferences preferences)
    {
        writeBean(user, projectName("requirement-coverage-panel", project), preferences);
    }

    @Override
    public RequirementCoverageProjectPanelPreferences getRequirementCoveragePreferences(ApplicationUser user, Project project)
    {
        return readBean(user, projectName("requirement-coverage-panel", project), RequirementCoverageProjectPanelPreferences.class)
                .orElse(null);
    }

    /**
     * Stores the issue key, not the id. A null test plan removes the entry.
     */
    @Override
    public void setLastAccessedTestPlan(ApplicationUser user, Project project, Issue testPlan)
    {
        write(user, projectName("last-test-plan", project), testPlan == null ? null : testPlan.getKey());
    }

    @Override
    public void setLastTestPlanAccessed(ApplicationUser user, Project project, Issue testPlan)
    {
        setLastAccessedTestPlan(user, project, testPlan);
    }

    @Override
    public String getLastTestPlanAccessed(ApplicationUser user, Project project)
    {
        return read(user, projectName("last-test-plan", project));
    }

    @Override
    public void setAttachScreenshotTip(ApplicationUser user, String state)
    {
        write(user, "attach-tip", state);
    }

    @Override
    public String getAttachLinkTip(ApplicationUser user)
    {
        return read(user, "attach-tip");
    }

    /**
     * A null project maps to "none", so all project-less calls share one entry per name. For
     * example, ("test-plan-panel", null) gives "test-plan-panel.none", and a project with id 10000
     * gives "test-plan-panel.10000".
     */
    private static String projectName(String name, Project project)
    {
        return name + "." + (project == null ? "none" : project.getId());
    }

    /**
     * The user must not be null. read and write check this before calling here.
     */
    private static String key(ApplicationUser user, String name)
    {
        return PREFIX + user.getKey() + "." + name;
    }

    /**
     * A null user reads as nothing stored, so each getter returns its default.
     */
    private static String read(ApplicationUser user, String name)
    {
        if (user == null) {
            return null;
        }
        String key = key(user, name);
        return RavenProperties.exists(key) ? RavenProperties.getText(key) : null;
    }

    /**
     * A null user makes this a no-op. A null value removes the entry instead of storing it, which
     * is how every reset, clear and show method works.
     */
    private static void write(ApplicationUser user, String name, String value)
    {
        if (user == null) {
            return;
        }
        String key = key(user, name);
        if (value == null) {
            if (RavenProperties.exists(key)) {
                RavenProperties.remove(key);
            }
        } else {
            RavenProperties.setText(key, value);
        }
    }

    /**
     * Empty both when nothing is stored and when the stored JSON cannot be read as the type.
     */
    private <T> Optional<T> readBean(ApplicationUser user, String name, Class<T> type)
    {
        String json = read(user, name);
        return json == null ? Optional.empty() : Optional.ofNullable(fromJson(json, type));
    }

    /**
     * A null bean removes the entry. Gson leaves out null fields, so they read back as null and
     * primitives read back at their defaults.
     */
    private void writeBean(ApplicationUser user, String name, Object bean)
    {
        write(user, name, bean == null ? null : gson.toJson(bean));
    }

    /**
     * Accepts only an array of exactly two strings. ["a","b"] gives (a, b); ["a"] or a non-array
     * gives null.
     */
    private Pair<String, String> readPair(ApplicationUser user, String name)
    {
        String json = read(user, name);
        String[] values = json == null ? null : fromJson(json, STRING_PAIR);
        return values == null || values.length != 2 ? null : Pair.of(values[0], values[1]);
    }

    /**
     * Writes [left, right] with nulls kept in place, so (null, "x") gives [null,"x"] and the array
     * always has two elements. Only when both are null is the entry removed.
     */
    private void writePair(ApplicationUser user, String name, String left, String right)
    {
        write(user, name, left == null && right == null ? null : gson.toJson(new String[] {left, right}));
    }

    /**
     * Blank text counts as nothing stored. Malformed JSON, or JSON of the wrong shape for the
     * type, is logged and treated as nothing stored, so a bad stored value does not throw out of
     * the getters.
     */
    private <T> T fromJson(String json, Type type)
    {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            // Only the parser's message is logged, not the stored text.
            LOG.warn("Ignoring an unreadable user preference: {}", e.getMessage());
            return null;
        }
    }
}
