package com.soldara.raven.beans;

import com.atlassian.jira.project.Project;

/**
 * Read-only coverage filter values for one Jira project. It has no setters, and every reference
 * argument may be null. RequirementCoverageFiltersBean is the multi-project variant: it takes a
 * list of project strings, not a Project object.
 */
public class OverallRequirementCoverageFiltersBean {
    private String savedFilter;
    private String fixVersionName;
    private boolean includePreviousVersions;
    private String status;
    private Long resolution;
    private String assignee;
    private String contains;
    private String components;
    private Project project;

    public OverallRequirementCoverageFiltersBean(String savedFilter, String fixVersionName, boolean includePreviousVersions, String status, Long resolution, String assignee, String contains, String components, Project project) {
        this.savedFilter = savedFilter;
        this.fixVersionName = fixVersionName;
        this.includePreviousVersions = includePreviousVersions;
        this.status = status;
        this.resolution = resolution;
        this.assignee = assignee;
        this.contains = contains;
        this.components = components;
        this.project = project;
    }

    public String getSavedFilter() {
        return savedFilter;
    }

    public String getFixVersionName() {
        return fixVersionName;
    }

    public boolean isIncludePreviousVersions() {
        return includePreviousVersions;
    }

    public String getStatus() {
        return status;
    }

    public Long getResolution() {
        return resolution;
    }

    public String getAssignee() {
        return assignee;
    }

    public String getContains() {
        return contains;
    }

    public String getComponents() {
        return components;
    }

    public Project getProject() {
        return project;
    }
}
