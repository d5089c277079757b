package com.soldara.raven.service;

import com.soldara.raven.beans.OverallRequirementCoverageFiltersBean;
import com.soldara.raven.beans.RequirementCoverageFiltersBean;

/**
 * The requirement filters of the coverage charts, taken from either chart's filters bean.
 */
public final class CoverageFilterCriteria {
    /**
     * Every field is final and set once in the constructor, so a criteria object never changes
     * after from(). Values are taken as the bean returns them, nulls included.
     */
    private final String savedFilter;
    private final String fixVersion;
    /**
     * Primitive, so this is never null, unlike the other filters.
     */
    private final boolean includePreviousVersions;
    private final String status;
    /**
     * Boxed and numeric, unlike the string filters, so it may be null.
     */
    private final Long resolution;
    private final String assignee;
    private final String contains;
    private final String components;

    /**
     * Private, so instances come only from the two from() factories.
     */
    private CoverageFilterCriteria(String savedFilter, String fixVersion, boolean includePreviousVersions, String status,
                                   Long resolution, String assignee, String contains, String components) {
        this.savedFilter = savedFilter;
        this.fixVersion = fixVersion;
        this.includePreviousVersions = includePreviousVersions;
        this.status = status;
        this.resolution = resolution;
        this.assignee = assignee;
        this.contains = contains;
        this.components = components;
    }

    /**
     * This bean names the fix version getFixVersionName; the other from() reads getFixVersion.
     * Both land in the same field.
     */
    public static CoverageFilterCriteria from(OverallRequirementCoverageFiltersBean bean) {
        return new CoverageFilterCriteria(bean.getSavedFilter(), bean.getFixVersionName(), bean.isIncludePreviousVersions(),
                bean.getStatus(), bean.getResolution(), bean.getAssignee(), bean.getContains(), bean.getComponents());
    }

    /**
     * Same mapping as the other from(), except the fix version getter.
     */
    public static CoverageFilterCriteria from(RequirementCoverageFiltersBean bean) {
        return new CoverageFilterCriteria(bean.getSavedFilter(), bean.getFixVersion(), bean.isIncludePreviousVersions(),
                bean.getStatus(), bean.getResolution(), bean.getAssignee(), bean.getContains(), bean.getComponents());
    }

    public String getSavedFilter() {
        return savedFilter;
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
}
