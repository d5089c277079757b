package com.soldara.raven.preferences.beans;

/**
 * The filters of a project's requirement coverage panel.
 */
public class RequirementCoverageProjectPanelPreferences
{
    /**
     * All text filters start null, and both booleans start false.
     */
    private String selectedReport;
    private String testPlanKey;
    private String assignee;
    private String components;
    private String savedFilterId;
    private String workflowStatusId;
    /**
     * The dates are kept as text and never parsed here, so their format is whatever the writer
     * chose.
     */
    private String dailyReportFromDate;
    private String dailyReportToDate;
    /**
     * Primitive booleans, so an unset value cannot be told from false, unlike the Boolean fields
     * of RequirementScopePreferences.
     */
    private boolean flattenRequirements;
    private boolean includePreviousVersions;

    /**
     * Extended by the overall coverage gadget's preferences, which add their own filters.
     */
    public RequirementCoverageProjectPanelPreferences()
    {
    }

    public String getSelectedReport()
    {
        return selectedReport;
    }

    public void setSelectedReport(String selectedReport)
    {
        this.selectedReport = selectedReport;
    }

    public String getTestPlanKey()
    {
        return testPlanKey;
    }

    public void setTestPlanKey(String testPlanKey)
    {
        this.testPlanKey = testPlanKey;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public void setAssignee(String assignee)
    {
        this.assignee = assignee;
    }

    public String getComponents()
    {
        return components;
    }

    public void setComponents(String components)
    {
        this.components = components;
    }

    public String getSavedFilterId()
    {
        return savedFilterId;
    }

    public void setSavedFilterId(String savedFilterId)
    {
        this.savedFilterId = savedFilterId;
    }

    public String getWorkflowStatusId()
    {
        return workflowStatusId;
    }

    public void setWorkflowStatusId(String workflowStatusId)
    {
        this.workflowStatusId = workflowStatusId;
    }

    public String getDailyReportFromDate()
    {
        return dailyReportFromDate;
    }

    public void setDailyReportFromDate(String dailyReportFromDate)
    {
        this.dailyReportFromDate = dailyReportFromDate;
    }

    public String getDailyReportToDate()
    {
        return dailyReportToDate;
    }

    public void setDailyReportToDate(String dailyReportToDate)
    {
        this.dailyReportToDate = dailyReportToDate;
    }

    public boolean isFlattenRequirements()
    {
        return flattenRequirements;
    }

    public void setFlattenRequirements(boolean flattenRequirements)
    {
        this.flattenRequirements = flattenRequirements;
    }

    public boolean isIncludePreviousVersions()
    {
        return includePreviousVersions;
    }

    public void setIncludePreviousVersions(boolean includePreviousVersions)
    {
        this.includePreviousVersions = includePreviousVersions;
    }
}
