package com.soldara.raven.preferences.beans;

/**
 * The filters of a project's tests or test sets panel.
 */
public class SimpleProjectPanelPreferences
{
    private Long versionId;
    private String analysisVersionId;
    private String analysisEnvironment;
    private String contains;
    private String components;

    /**
     * Leaves every filter null.
     */
    public SimpleProjectPanelPreferences()
    {
    }

    /**
     * Four String arguments follow the Long, so swapping two of them still compiles. Keep this
     * order.
     */
    public SimpleProjectPanelPreferences(Long versionId, String analysisVersionId, String analysisEnvironment, String contains, String components)
    {
        this.versionId = versionId;
        this.analysisVersionId = analysisVersionId;
        this.analysisEnvironment = analysisEnvironment;
        this.contains = contains;
        this.components = components;
    }

    public Long getVersionId()
    {
        return versionId;
    }

    public String getAnalysisVersionId()
    {
        return analysisVersionId;
    }

    /**
     * The only setter, so the analysis version id alone can change after construction.
     */
    public void setAnalysisVersionId(String analysisVersionId)
    {
        this.analysisVersionId = analysisVersionId;
    }

    public String getAnalysisEnvironment()
    {
        return analysisEnvironment;
    }

    public String getContains()
    {
        return contains;
    }

    public String getComponents()
    {
        return components;
    }
}
