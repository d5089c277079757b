package com.soldara.raven.beans;

import java.util.List;

/**
 * Coverage filters across several projects, named as strings. The no-argument constructor leaves
 * every reference null and includePreviousVersions false.
 */
public class RequirementCoverageFiltersBean {
    private String savedFilter;
    private String fixVersion;
    private boolean includePreviousVersions;
    private String status;
    private Long resolution;
    private String assignee;
    private String contains;
    private String components;
    private List<String> projects;

    public RequirementCoverageFiltersBean() {
    }

    public RequirementCoverageFiltersBean(String savedFilter, String fixVersion, boolean includePreviousVersions, String status, Long resolution, String assignee, String contains, String components, List<String> projects) {
        this.savedFilter = savedFilter;
        this.fixVersion = fixVersion;
        this.includePreviousVersions = includePreviousVersions;
        this.status = status;
        this.resolution = resolution;
        this.assignee = assignee;
        this.contains = contains;
        this.components = components;
        // The list is kept by reference, so later changes made by the caller show through
        // getProjects.
        this.projects = projects;
    }

    public String getSavedFilter() {
        return savedFilter;
    }

    /**
     * The only setter; every other field is fixed once constructed.
     */
    public void setSavedFilter(String savedFilter) {
        this.savedFilter = savedFilter;
    }

    public String getFixVersion() {
        return fixVersion;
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

    public List<String> getProjects() {
        return projects;
    }
}
