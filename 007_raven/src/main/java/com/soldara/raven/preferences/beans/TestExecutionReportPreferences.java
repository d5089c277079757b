package com.soldara.raven.preferences.beans;

import java.util.List;

/**
 * The filters of the test executions report a user last applied.
 */
public class TestExecutionReportPreferences
{
    /**
     * DefaultRavenUserPreferences stores this as JSON through Gson, which names each JSON member
     * after its field. Renaming a field therefore drops that value from preferences already
     * stored.
     */
    private String filterscope;
    private String testPlanKey;
    private String environment;
    private String version;
    private String savedFilter;
    private String status;
    private String resolution;
    private String assignee;
    private String contains;
    private List<String> projects;

    /**
     * Gson builds instances through this constructor when it reads a stored preference.
     */
    public TestExecutionReportPreferences()
    {
    }

    /**
     * The arguments are positional and almost all strings, so swapped arguments still compile.
     * Only filterscope, status and projects can change afterwards; the rest are fixed here.
     */
    public TestExecutionReportPreferences(String filterscope, String testPlanKey, String environment, String version, String savedFilter, String status, String resolution, String assignee, String contains, List<String> projects)
    {
        this.filterscope = filterscope;
        this.testPlanKey = testPlanKey;
        this.environment = environment;
        this.version = version;
        this.savedFilter = savedFilter;
        this.status = status;
        this.resolution = resolution;
        this.assignee = assignee;
        this.contains = contains;
        this.projects = projects;
    }

    public String getFilterscope()
    {
        return filterscope;
    }

    public void setFilterscope(String filterscope)
    {
        this.filterscope = filterscope;
    }

    public String getTestPlanKey()
    {
        return testPlanKey;
    }

    public String getEnvironment()
    {
        return environment;
    }

    public String getVersion()
    {
        return version;
    }

    public String getSavedFilter()
    {
        return savedFilter;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getResolution()
    {
        return resolution;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public String getContains()
    {
        return contains;
    }

    public List<String> getProjects()
    {
        return projects;
    }

    public void setProjects(List<String> projects)
    {
        this.projects = projects;
    }
}
