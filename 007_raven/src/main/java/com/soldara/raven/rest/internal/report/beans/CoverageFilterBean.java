package com.soldara.raven.rest.internal.report.beans;

import com.atlassian.jira.issue.fields.rest.json.beans.VersionJsonBean;
import com.soldara.raven.reports.traceability.beans.ReportResolutionJsonBean;

import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The values a report's filter dialog offers (resolutions, versions, projects) and the user's
 * saved choices.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CoverageFilterBean {

    /**
     * Jackson reads and writes these private fields directly because field visibility is ANY, so
     * renaming a field renames its JSON key.
     */
    private List<ReportResolutionJsonBean> resolutions;
    /**
     * Stays null when the bean is built for no projects, because ReportServiceImpl sets versions
     * only when there is at least one project.
     */
    private Collection<VersionJsonBean> versions;
    /**
     * Project keys, not ids, in the order the projects were resolved.
     */
    private List<String> projects;
    private boolean requiresExperimentalDialog2;
    private String scope;
    private String prefsJson;
    private String dynamicFilters;

    public List<ReportResolutionJsonBean> getResolutions() {
        return resolutions;
    }

    public void setResolutions(List<ReportResolutionJsonBean> resolutions) {
        this.resolutions = resolutions;
    }

    public Collection<VersionJsonBean> getVersions() {
        return versions;
    }

    public void setVersions(Collection<VersionJsonBean> versions) {
        this.versions = versions;
    }

    public List<String> getProjects() {
        return projects;
    }

    public void setProjects(List<String> projects) {
        this.projects = projects;
    }

    public boolean isRequiresExperimentalDialog2() {
        return requiresExperimentalDialog2;
    }

    public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2) {
        this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getPrefsJson() {
        return prefsJson;
    }

    public void setPrefsJson(String prefsJson) {
        this.prefsJson = prefsJson;
    }

    public String getDynamicFilters() {
        return dynamicFilters;
    }

    public void setDynamicFilters(String dynamicFilters) {
        this.dynamicFilters = dynamicFilters;
    }
}
