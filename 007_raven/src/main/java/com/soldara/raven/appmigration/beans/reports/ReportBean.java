package com.soldara.raven.appmigration.beans.reports;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reports carried by the migration manifest.
 */
@DoNotObfuscate
public class ReportBean {

    @JsonProperty
    private final PreMigrationReport preMigrationReport;

    /**
     * This holds only the pre-migration report. The reference is stored without a null check.
     */
    public ReportBean(PreMigrationReport preMigrationReport) {
        this.preMigrationReport = preMigrationReport;
    }

    public PreMigrationReport getPreMigrationReport() {
        return preMigrationReport;
    }
}
