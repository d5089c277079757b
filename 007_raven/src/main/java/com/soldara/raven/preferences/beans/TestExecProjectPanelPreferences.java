package com.soldara.raven.preferences.beans;

/**
 * The filters of a project's test executions panel.
 */
public class TestExecProjectPanelPreferences
{
    /**
     * There are no setters, so the values are fixed once constructed.
     */
    private Long versionId;
    private String revision;
    private String status;
    private String contains;
    private String components;
    private String environments;

    /**
     * Leaves every filter null, versionId included.
     */
    public TestExecProjectPanelPreferences()
    {
    }

    /**
     * Five String arguments follow the Long, so swapping two of them still compiles. Keep this
     * order.
     */
    public TestExecProjectPanelPreferences(Long versionId, String revision, String status, String contains, String components, String environments)
    {
        this.versionId = versionId;
        this.revision = revision;
        this.status = status;
        this.contains = contains;
        this.components = components;
        this.environments = environments;
    }

    public Long getVersionId()
    {
        return versionId;
    }

    public String getRevision()
    {
        return revision;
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

    public String getEnvironments()
    {
        return environments;
    }
}
