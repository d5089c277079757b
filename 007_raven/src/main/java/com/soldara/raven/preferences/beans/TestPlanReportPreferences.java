package com.soldara.raven.preferences.beans;

import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.rest.internal.SavedFilterResource;
import java.util.List;

/**
 * The filters of the test plans report a user last applied.
 */
public class TestPlanReportPreferences
{
    /**
     * Stored as Gson JSON, with the assignee and the saved filter written as nested objects.
     * Renaming a field here or in those beans loses that part of the stored preferences.
     */
    private UserJsonBean assignee;
    private String contains;
    private SavedFilterResource.FilterSearchBean savedFilter;
    private String filterVersion;
    private String workflowStatusId;
    /**
     * Null when no resolution was chosen. Gson leaves null members out of the stored JSON.
     */
    private Long resolutionId;
    private String components;
    private List<String> projects;
    /**
     * Reads back as false when the stored JSON has no member of this name.
     */
    private boolean includePreviousVersions;

    public TestPlanReportPreferences()
    {
    }

    public UserJsonBean getAssignee()
    {
        return assignee;
    }

    public void setAssignee(UserJsonBean assignee)
    {
        this.assignee = assignee;
    }

    public String getContains()
    {
        return contains;
    }

    public void setContains(String contains)
    {
        this.contains = contains;
    }

    public SavedFilterResource.FilterSearchBean getSavedFilter()
    {
        return savedFilter;
    }

    public void setSavedFilter(SavedFilterResource.FilterSearchBean savedFilter)
    {
        this.savedFilter = savedFilter;
    }

    public String getFilterVersion()
    {
        return filterVersion;
    }

    public void setFilterVersion(String filterVersion)
    {
        this.filterVersion = filterVersion;
    }

    public String getWorkflowStatusId()
    {
        return workflowStatusId;
    }

    public void setWorkflowStatusId(String workflowStatusId)
    {
        this.workflowStatusId = workflowStatusId;
    }

    public Long getResolutionId()
    {
        return resolutionId;
    }

    public void setResolutionId(Long resolutionId)
    {
        this.resolutionId = resolutionId;
    }

    public String getComponents()
    {
        return components;
    }

    public void setComponents(String components)
    {
        this.components = components;
    }

    public List<String> getProjects()
    {
        return projects;
    }

    public void setProjects(List<String> projects)
    {
        this.projects = projects;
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
