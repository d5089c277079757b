package com.soldara.raven.appmigration.model;

/**
 * How serious a problem reported during a migration is.
 */
public enum ReportSeverity {
    /**
     * Enum compareTo follows declaration order, so MINOR ranks below MAJOR.
     */
    MINOR,
    MAJOR
}
