/*
 * Pairs a report severity with an error message as a JSON bean; both values are fixed at
 * construction and Jackson serializes the annotated fields.
 */
package com.soldara.raven.appmigration.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.model.ReportSeverity;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationErrorBean {

    @JsonProperty
    private final ReportSeverity severity;

    @JsonProperty
    private final String error;

    public MigrationErrorBean(ReportSeverity severity, String error) {
        this.severity = severity;
        this.error = error;
    }

    public ReportSeverity getSeverity() {
        return severity;
    }

    public String getError() {
        return error;
    }
}
