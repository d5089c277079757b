package com.soldara.raven.preferences.beans;

/**
 * The filters of a project's test plans panel.
 */
public class TestPlanProjectPanelPreferences
{
    /**
     * Stored as Gson JSON for each project. A null versionId is left out of the JSON and reads
     * back as null.
     */
    private Long versionId;
    private String status;
    private String contains;
    private String components;

    public TestPlanProjectPanelPreferences()
    {
    }

    public TestPlanProjectPanelPreferences(Long versionId, String status, String contains, String components)
    {
        this.versionId = versionId;
        this.status = status;
        this.contains = contains;
        this.components = components;
    }

    public Long getVersionId()
    {
        return versionId;
    }

    public String getStatus()
    {
        return status;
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
