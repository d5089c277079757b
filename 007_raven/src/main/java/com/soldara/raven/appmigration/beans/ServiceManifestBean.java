/*
 * Holds a service manifest for JSON output: version, platform, label counts, errors, warnings per
 * key and entity counts. Its fields match those of ManifestBean except checksums, timing, projects
 * and reports. Every value is set once in the constructor.
 */
package com.soldara.raven.appmigration.beans;

import com.soldara.analytics.util.AppPlatform;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class ServiceManifestBean {

    @JsonProperty
    private final String version;

    @JsonProperty
    private final AppPlatform appPlatform;

    @JsonProperty
    private final Map<String, Integer> labels;

    @JsonProperty
    private final Map<String, String> errors;

    @JsonProperty
    private final Map<String, List<String>> warnings;

    @JsonProperty
    private final Map<String, Long> entityCounts;

    public ServiceManifestBean(String version, AppPlatform appPlatform, Map<String, Integer> labels, Map<String, String> errors,
                               Map<String, List<String>> warnings, Map<String, Long> entityCounts) {
        // Each map is kept as the caller's reference, without copying, so null is accepted and
        // later changes by the caller show through the getters.
        this.version = version;
        this.appPlatform = appPlatform;
        this.labels = labels;
        this.errors = errors;
        this.warnings = warnings;
        this.entityCounts = entityCounts;
    }

    public String getVersion() {
        return version;
    }

    public AppPlatform getAppPlatform() {
        return appPlatform;
    }

    public Map<String, Integer> getLabels() {
        return labels;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Map<String, List<String>> getWarnings() {
        return warnings;
    }

    public Map<String, Long> getEntityCounts() {
        return entityCounts;
    }
}
