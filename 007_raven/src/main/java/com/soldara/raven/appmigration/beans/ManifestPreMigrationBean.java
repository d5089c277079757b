/*
 * Carries the pre-migration manifest as a Jackson-serialized bean: version, platform, project set
 * and pre-migration report, all set once in the constructor.
 */
package com.soldara.raven.appmigration.beans;

import com.soldara.analytics.util.AppPlatform;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.reports.PreMigrationReport;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class ManifestPreMigrationBean {

    @JsonProperty
    private final String version;

    @JsonProperty
    private final AppPlatform appPlatform;

    /**
     * Unlike the other fields, this one is not final, though nothing here reassigns it.
     */
    @JsonProperty
    private Set<String> projects;

    @JsonProperty
    private final PreMigrationReport preMigrationReport;

    public ManifestPreMigrationBean(String version, AppPlatform appPlatform, Set<String> projects,
                                    PreMigrationReport preMigrationReport) {
        this.version = version;
        this.appPlatform = appPlatform;
        this.preMigrationReport = preMigrationReport;
        // The set is kept as the caller's reference with no read-only wrapper, so null is accepted
        // and later changes to the set show through getProjects.
        this.projects = projects;
    }

    public String getVersion() {
        return version;
    }

    public AppPlatform getAppPlatform() {
        return appPlatform;
    }

    public PreMigrationReport getPreMigrationReport() {
        return preMigrationReport;
    }

    public Set<String> getProjects() {
        return projects;
    }
}
