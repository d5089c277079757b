package com.soldara.raven.preferences.beans;

import java.util.List;

/**
 * The filters of the test runs report a user last applied.
 */
public class TestRunsReportPreferences
{
    /**
     * DefaultRavenUserPreferences stores this as Gson JSON under "test-runs-report", either
     * globally or for each project. Each JSON member is named after its field, so a renamed field
     * no longer reads back from stored preferences.
     */
    private String filterScope;
    private String savedFilter;
    private String testPlan;
    private String fixVersion;
    private String revision;
    private String testContains;
    private String testExecutionContains;
    private String testRunAssignee;
    private String testRunStatus;
    private String testPriority;
    private String testComponent;
    private String testEnvironment;
    private String executedBy;
    private List<String> projects;
    /**
     * The two display flags are not in the long constructor and reach the object only through
     * their setters. Both read back as false when the stored JSON lacks them.
     */
    private boolean showCustomFields;
    private boolean showIterationsProgress;

    public TestRunsReportPreferences()
    {
    }

    /**
     * Sets only the scope. Every other filter stays null, and both flags stay false.
     */
    public TestRunsReportPreferences(String filterScope)
    {
        this.filterScope = filterScope;
    }

    /**
     * Only filterScope and projects can change after construction; the other values are fixed
     * here.
     */
    public TestRunsReportPreferences(String filterScope, String savedFilter, String testPlan, String fixVersion, String revision, String testContains, String testExecutionContains, String testRunAssignee, String testRunStatus, String testPriority, String testComponent, String testEnvironment, String executedBy, List<String> projects)
    {
        this.filterScope = filterScope;
        this.savedFilter = savedFilter;
        this.testPlan = testPlan;
        this.fixVersion = fixVersion;
        this.revision = revision;
        this.testContains = testContains;
        this.testExecutionContains = testExecutionContains;
        this.testRunAssignee = testRunAssignee;
        this.testRunStatus = testRunStatus;
        this.testPriority = testPriority;
        this.testComponent = testComponent;
        this.testEnvironment = testEnvironment;
        this.executedBy = executedBy;
        this.projects = projects;
    }

    public String getFilterScope()
    {
        return filterScope;
    }

    public void setFilterScope(String filterScope)
    {
        this.filterScope = filterScope;
    }

    public String getSavedFilter()
    {
        return savedFilter;
    }

    public String getTestPlan()
    {
        return testPlan;
    }

    public String getFixVersion()
    {
        return fixVersion;
    }

    public String getRevision()
    {
        return revision;
    }

    public String getTestContains()
    {
        return testContains;
    }

    public String getTestExecutionContains()
    {
        return testExecutionContains;
    }

    public String getTestRunAssignee()
    {
        return testRunAssignee;
    }

    public String getTestRunStatus()
    {
        return testRunStatus;
    }

    public String getTestPriority()
    {
        return testPriority;
    }

    public String getTestComponent()
    {
        return testComponent;
    }

    public String getTestEnvironment()
    {
        return testEnvironment;
    }

    public String getExecutedBy()
    {
        return executedBy;
    }

    public List<String> getProjects()
    {
        return projects;
    }

    public void setProjects(List<String> projects)
    {
        this.projects = projects;
    }

    public boolean isShowCustomFields()
    {
        return showCustomFields;
    }

    public void setShowCustomFields(boolean showCustomFields)
    {
        this.showCustomFields = showCustomFields;
    }

    public boolean isShowIterationsProgress()
    {
        return showIterationsProgress;
    }

    public void setShowIterationsProgress(boolean showIterationsProgress)
    {
        this.showIterationsProgress = showIterationsProgress;
    }
}
