package com.soldara.raven.preferences.beans;

/**
 * The filters of the overall requirement coverage gadget, as well as those of the panel.
 */
public class OverallRequirementCoverageProjectPanelPreferences extends RequirementCoverageProjectPanelPreferences
{
    /**
     * Adds the gadget's filters, while the panel's filters come from the superclass, so one object
     * carries both.
     */
    private String execScope;
    private String analysisVersionName;
    private String environment;
    private String groupByFieldId;
    private String filterVersionName;
    /**
     * A Long, so it can be null, where a long would be zero.
     */
    private Long resolutionId;
    private String contains;

    /**
     * Every field starts null, so a gadget with nothing set reads nulls, not defaults.
     */
    public OverallRequirementCoverageProjectPanelPreferences()
    {
    }

    public String getExecScope()
    {
        return execScope;
    }

    public void setExecScope(String execScope)
    {
        this.execScope = execScope;
    }

    public String getAnalysisVersionName()
    {
        return analysisVersionName;
    }

    public void setAnalysisVersionName(String analysisVersionName)
    {
        this.analysisVersionName = analysisVersionName;
    }

    public String getEnvironment()
    {
        return environment;
    }

    public void setEnvironment(String environment)
    {
        this.environment = environment;
    }

    public String getGroupByFieldId()
    {
        return groupByFieldId;
    }

    public void setGroupByFieldId(String groupByFieldId)
    {
        this.groupByFieldId = groupByFieldId;
    }

    public String getFilterVersionName()
    {
        return filterVersionName;
    }

    public void setFilterVersionName(String filterVersionName)
    {
        this.filterVersionName = filterVersionName;
    }

    public Long getResolutionId()
    {
        return resolutionId;
    }

    public void setResolutionId(Long resolutionId)
    {
        this.resolutionId = resolutionId;
    }

    public String getContains()
    {
        return contains;
    }

    public void setContains(String contains)
    {
        this.contains = contains;
    }
}
