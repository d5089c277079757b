/*
 * Holds one migration manifest for JSON output: version, label counts, errors, warnings, entity
 * counts, checksums, platform, timing, projects and reports. Jackson serializes each field through
 * its @JsonProperty annotation. Every field is final and set only in the constructor. Only the
 * project set gets a read-only wrapper; the maps and the report are kept as the caller's
 * references, so later changes by the caller show up in the bean and in its JSON.
 */
package com.soldara.raven.appmigration.beans;

import com.soldara.analytics.util.AppPlatform;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.reports.ReportBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class ManifestBean {

    @JsonProperty
    private final String version;

    @JsonProperty
    private final Map<String, Integer> labels;

    @JsonProperty
    private final Map<String, String> errors;

    @JsonProperty
    private final Map<String, List<String>> warnings;

    @JsonProperty
    private final Map<String, Long> entityCounts;

    @JsonProperty
    private final Map<String, String> checksum;

    @JsonProperty
    private final AppPlatform appPlatform;

    @JsonProperty
    private final long startTime;

    @JsonProperty
    private final long executionTime;

    @JsonProperty
    private final Set<String> projects;

    @JsonProperty
    private final ReportBean reports;

    public ManifestBean(String version,
                        Map<String, Integer> labels,
                        Map<String, String> errors,
                        Map<String, List<String>> warnings,
                        Map<String, Long> entityCounts, Map<String, String> checksum,
                        AppPlatform appPlatform,
                        long startTime,
                        long executionTime,
                        Set<String> projects,
                        ReportBean reports) {
        // Each map is stored as given, without copying, so a null map is accepted and stays null.
        this.version = version;
        this.labels = labels;
        this.errors = errors;
        this.warnings = warnings;
        this.entityCounts = entityCounts;
        this.checksum = checksum;
        this.appPlatform = appPlatform;
        this.startTime = startTime;
        this.executionTime = executionTime;
        // Collections.unmodifiableSet throws NullPointerException on a null set, so projects must
        // not be null; the wrapper is a view, so changes the caller makes to the original set
        // still show through getProjects.
        this.projects = Collections.unmodifiableSet(projects);
        this.reports = reports;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Integer> getLabels() {
        return labels;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Map<String, Long> getEntityCounts() {
        return entityCounts;
    }

    public Map<String, String> getChecksum() {
        return checksum;
    }

    public AppPlatform getAppPlatform() {
        return appPlatform;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public Map<String, List<String>> getWarnings() {
        return warnings;
    }

    /**
     * Returns the read-only view, so add or remove on it throws UnsupportedOperationException.
     */
    public Set<String> getProjects() {
        return projects;
    }

    public ReportBean getReports() {
        return reports;
    }
}
